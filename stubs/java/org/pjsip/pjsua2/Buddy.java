/*
 * Sostituto di pjsua2, che qui non si può avere. Buddy: un interno osservato da un
 * account. Con la sottoscrizione ai dialoghi (BLF) il centralino dell'Endpoint avvisa
 * con onBuddyDlgEventState, dal thread del motore, ogni volta che le chiamate o la
 * registrazione di quell'interno cambiano quello che ne dice.
 */
package org.pjsip.pjsua2;

public class Buddy {
  Account conto;
  String uri = "";
  boolean dialoghi;
  BuddyDlgEventInfo ultimo = new BuddyDlgEventInfo();

  public void create(Account acc, BuddyConfig cfg) throws Exception {
    Endpoint e = Endpoint.motore();
    synchronized (e.blocco) {
      if (conto != null) throw new Exception("Object already exists (PJ_EEXISTS)");
      if (!acc.valido) throw new Exception("Invalid account (PJ_EINVAL)");
      conto = acc;
      uri = cfg.uri;
      dialoghi = cfg.subscribe_dlg_event;
      e.osservatori.add(this);
    }
    if (dialoghi) {
      e.scrivi("SUBSCRIBE dialog " + uri + " da " + acc.interno);
      // Il primo NOTIFY arriva dopo, dal thread del motore.
      e.esegui(() -> { });
    }
  }

  public BuddyDlgEventInfo getDlgEventInfo() throws Exception {
    Endpoint e = Endpoint.motore();
    synchronized (e.blocco) {
      return ultimo;
    }
  }

  /** Come in pjsua2, togliere l'oggetto toglie l'osservato e la sottoscrizione. */
  public void delete() {
    Endpoint e = Endpoint.istanza;
    if (e == null) return;
    synchronized (e.blocco) {
      if (!e.osservatori.remove(this)) return;
    }
    e.scrivi("SUBSCRIBE dialog " + uri + " scadenza 0");
  }

  public void onBuddyDlgEventState() {
  }
}
