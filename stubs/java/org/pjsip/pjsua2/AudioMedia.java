/*
 * Sostituto di pjsua2, che qui non si può avere. AudioMedia: una porta della conferenza
 * audio dell'Endpoint (la 0 è il suono del telefono, le altre sono le chiamate). Qui il
 * "puntatore" è il numero della porta; i collegamenti finiscono nel registro.
 */
package org.pjsip.pjsua2;

public class AudioMedia {
  final long porta;

  protected AudioMedia(long cPtr, boolean cMemoryOwn) {
    porta = cPtr;
  }

  public void startTransmit(AudioMedia sink) throws Exception {
    Endpoint e = Endpoint.motore();
    synchronized (e.blocco) {
      esiste(e, porta);
      esiste(e, sink.porta);
      if (!e.conferenza.add(porta + ">" + sink.porta)) return;
    }
    e.scrivi("conferenza: " + porta + " -> " + sink.porta);
  }

  public void stopTransmit(AudioMedia sink) throws Exception {
    Endpoint e = Endpoint.motore();
    synchronized (e.blocco) {
      if (!e.conferenza.remove(porta + ">" + sink.porta)) return;
    }
    e.scrivi("conferenza: " + porta + " -/-> " + sink.porta);
  }

  private static void esiste(Endpoint e, long porta) throws Exception {
    Endpoint.Gamba g = porta == 0 ? null : e.gamba((int) porta - 1);
    if (porta != 0 && (g == null || !g.inCorso())) throw new Exception("Invalid conference port (PJ_EINVAL)");
  }
}
