/*
 * Exercises the foreground service and the two receivers tied to it. Creating ServizioTelefono
 * posts the persistent notification with the account summary and, when sempreSveglio is set, holds
 * a wake lock. The network callback and the idle-mode broadcast both lead to fresh REGISTERs.
 * Notification buttons are simulated by calling Azioni.onReceive with the call id, and the test
 * checks that the persistent notification switches to the call and back. Accensione starts the
 * service at boot only when avvioAutomatico allows it.
 */
package it.dorbeno.phone

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.PowerManager
import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.motore.StatoAccount
import it.dorbeno.phone.servizio.Accensione
import it.dorbeno.phone.servizio.Azioni
import it.dorbeno.phone.servizio.Notifiche
import it.dorbeno.phone.servizio.ServizioTelefono
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class ServizioProva {

    private val nm get() = Telefono.ctx.getSystemService(NotificationManager::class.java)
    /**
     * Reads the persistent notification of the service; the !! fails the test if it has not been
     * posted.
     */
    private fun fissa() = shadowOf(nm).getNotification(Notifiche.ID_SERVIZIO)!!
    private fun Notification.testo() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * Works as a running total, so the test can check how many new registrations appear after an
     * event.
     */
    private fun registrazioni() = Banco.logMotore().lines().count { "REGISTER" in it && "(contatto" in it }
    private fun entrata() = Telefono.chiamate.first { it.inEntrata }

    /** Il tasto di una notifica, come lo manda Android ad Azioni. */
    private fun premi(azione: String, id: Int) =
        Azioni().onReceive(Telefono.ctx, Intent(Telefono.ctx, Azioni::class.java).setAction(azione).putExtra("id", id))

    /** 201 chiama 202 e aspetta che squilli. */
    private fun squilla() {
        Telefono.chiama("202", false)
        // Waiting for size 2 makes sure both legs exist before a button acts on the incoming one.
        Banco.aspetta { Telefono.chiamate.size == 2 && Telefono.chiamate.any { it.inEntrata && it.fase == FaseChiamata.Squilla } }
    }

    @Test
    fun notificaFissaReteSvegliaChiamateEAccensione() {
        Banco.connessi()
        val app = Telefono.ctx as Application

        // Il servizio: riepilogo degli account e, con sempreSveglio, il processore acceso.
        Telefono.config.sempreSveglio = true
        // create() runs the service's start-up, which reads sempreSveglio at that moment.
        val servizio = Robolectric.buildService(ServizioTelefono::class.java).create().get()
        assertEquals("2 account connessi", shadowOf(servizio).lastForegroundNotification.testo())
        // The latest wake lock is the one the service just took.
        val sveglio = ShadowPowerManager.getLatestWakeLock()
        assertTrue(sveglio.isHeld)
        Telefono.config.sempreSveglio = false
        // aggiorna applies the changed setting to the running service, which releases the lock.
        ServizioTelefono.aggiorna(Telefono.ctx)
        assertFalse(sveglio.isHeld)

        // La prima rete è quella dell'avvio; la seconda è un cambio e gli account si registrano di nuovo.
        val cm = servizio.getSystemService(ConnectivityManager::class.java)
        // single() also asserts that the service registered exactly one network callback.
        val rete = shadowOf(cm).networkCallbacks.single()
        // The first onAvailable is treated as the network present at start-up and triggers no
        // re-registration.
        rete.onAvailable(cm.activeNetwork!!)
        assertFalse("cambio di rete" in Banco.logMotore())
        // The same network reported a second time counts as a change.
        rete.onAvailable(cm.activeNetwork!!)
        Banco.aspetta {
            // The empty default makes the condition false until "cambio di rete" appears in the
            // log, so only REGISTERs after the change count.
            Banco.logMotore().substringAfter("cambio di rete", "").let { "REGISTER sip:201@" in it && "REGISTER sip:202@" in it } &&
                Telefono.account.all { it.stato == StatoAccount.Connesso }
        }
        // Il telefono esce dal riposo: di nuovo tutte e due.
        val prima = registrazioni()
        // Leaving idle mode re-registers both accounts, hence the expected delta of 2.
        app.sendBroadcast(Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
        Banco.aspetta { registrazioni() == prima + 2 }

        // Squilla: risposta dal tasto della notifica in arrivo, la fissa mostra la chiamata.
        squilla()
        premi("it.dorbeno.phone.RISPONDI", entrata().id)
        Banco.aspetta { Telefono.chiamate.all { it.fase == FaseChiamata.InCorso } }
        // While a call is in progress, the persistent notification moves to the "corso" channel
        // and carries the call title.
        assertEquals("corso", fissa().channelId)
        assertEquals(entrata().titolo, fissa().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        premi(Azioni.RIAGGANCIA, entrata().id)
        Banco.aspetta { Telefono.chiamate.isEmpty() }
        // After the hang-up, the notification returns to the account summary.
        assertEquals("2 account connessi", fissa().testo())

        // Rifiutata dal tasto della notifica: si chiude.
        squilla()
        premi(Azioni.RIFIUTA, entrata().id)
        Banco.aspetta { Telefono.chiamate.isEmpty() }

        // All'accensione il servizio parte solo con avvioAutomatico.
        while (shadowOf(app).nextStartedService != null) Unit
        // avvioAutomatico is on at this point, so a boot event starts the service.
        Accensione().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(ServizioTelefono::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        Telefono.config.avvioAutomatico = false
        Accensione().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With avvioAutomatico off, the same broadcast starts nothing.
        assertNull(shadowOf(app).nextStartedService)
    }
}
