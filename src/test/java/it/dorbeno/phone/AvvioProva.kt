/*
 * Covers two things: first launch with no configuration, and the app log's rotation and crash
 * record. NAME_ASCENDING runs the tests in alphabetical order, so the first-launch test goes
 * first. The log is read through Registro.file, which returns the file or null.
 */
package it.dorbeno.phone

import android.app.NotificationManager
import it.dorbeno.phone.servizi.Registro
import it.dorbeno.phone.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AvvioProva {

    @Test
    fun primoAvvioSenzaAccountApreImpostazioni() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The screen texts are checked only after the engine exists.
        Banco.aspetta { Telefono.motore != null }
        Banco.vedi(a, "Colleghi", "Recenti", "Tastiera", "Rubrica", "Impostaz.", "Importa file di configurazione")
        val canali = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
            .notificationChannels.map { it.id }.toSet()
        // The app must create exactly these four notification channels; an extra or a missing one
        // fails the set comparison.
        assertEquals(setOf("servizio", "arrivo", "corso", "perse"), canali)
        Banco.aspetta { "motore avviato" in Registro.file("app.log")!!.readText() }
        assertTrue("avvio Emme Effe Phone" in Registro.file("app.log")!!.readText())
    }

    @Test
    fun registroRuotaEScriveLeChiusure() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val log = Registro.file("app.log")!!
        // 2,000,001 bytes puts the log just past 2,000,000, so the next write is expected to move
        // it to app.log.1 and start a fresh app.log.
        log.writeText("x".repeat(2_000_001))
        Registro.scrivi("dopo la rotazione")
        assertTrue(Registro.file("app.log.1")!!.length() > 2_000_000)
        assertFalse(log.readText().startsWith("xxx"))
        // Calling the installed default handler directly simulates an uncaught exception without
        // killing the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("guasto di prova"))
        assertTrue("CHIUSURA IMPROVVISA" in log.readText() && "guasto di prova" in log.readText())
    }
}
