/*
 * Runs a full call from the keypad. 201 dials 202; the incoming side rings and is answered from
 * ChiamataActivity. Mute, audio output, hold, DTMF and hangup are then exercised in turn. Both
 * accounts live in the same app, so Telefono.chiamate holds both ends, and entrata picks the
 * incoming one. Notifications and started activities are read through Robolectric shadows.
 */
package it.dorbeno.phone

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.motore.StatoBlf
import it.dorbeno.phone.servizio.UscitaAudio
import it.dorbeno.phone.ui.ChiamataActivity
import it.dorbeno.phone.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class ChiamataProva {

    private fun entrata() = Telefono.chiamate.first { it.inEntrata }

    @Test
    fun dalTastierinoSquillaSiRispondeESiChiude() {
        val main = Banco.connessi().get()
        Banco.tocca(main, "Tastiera")
        for (k in "202") Banco.tocca(main, "$k")
        Banco.tocca(main, "Chiama")
        // Two calls: 201's outgoing call and 202's incoming call, still ringing.
        Banco.aspetta { Telefono.chiamate.size == 2 && Telefono.chiamate.any { it.inEntrata && it.fase == FaseChiamata.Squilla } }
        assertEquals("Anna Rossi", entrata().titolo)
        // Dal 201 la scheda di Bruno squilla.
        Banco.aspetta { Telefono.colleghi.any { it.idAccount == Banco.account("201").id && it.interno == "202" && it.stato == StatoBlf.Squilla } }

        // La notifica in arrivo con rispondi e rifiuta, e la schermata che squilla.
        val nm = Telefono.ctx.getSystemService(NotificationManager::class.java)
        // first throws if nothing was posted on the arrivo channel.
        val arrivo = shadowOf(nm).allNotifications.first { it.channelId == "arrivo" }
        assertEquals(listOf("Decline", "Answer"), arrivo.actions.map { it.title.toString() })
        assertEquals(ChiamataActivity::class.java.name,
            shadowOf(Telefono.ctx as Application).nextStartedActivity.component!!.className)
        val ch = Robolectric.buildActivity(ChiamataActivity::class.java).setup().get()
        Banco.vedi(ch, "Chiamata in arrivo")
        Banco.tocca(ch, "Rispondi")
        Banco.aspetta { Telefono.chiamate.all { it.fase == FaseChiamata.InCorso } }
        // Answering must remove the incoming-call notification.
        assertTrue(shadowOf(nm).allNotifications.none { it.channelId == "arrivo" })

        // In chiamata: muto, uscita audio, attesa e ripresa, toni, la fascia verde, poi si chiude.
        Banco.tocca(ch, "Muto")
        assertTrue(entrata().muto)
        // The button currently reads as the earpiece; one tap is expected to switch the output to
        // the speaker.
        Banco.tocca(ch, UscitaAudio.Auricolare.nome)
        assertEquals(UscitaAudio.Altoparlante, Telefono.audio.uscita)
        Banco.tocca(ch, "Attesa")
        Banco.aspetta { entrata().fase == FaseChiamata.InAttesa }
        Banco.tocca(ch, "Riprendi")
        Banco.aspetta { entrata().fase == FaseChiamata.InCorso }
        Banco.tocca(ch, "Tastiera")
        Banco.tocca(ch, "5")
        Banco.aspetta { "DTMF \"5\"" in Banco.logMotore() }
        // After this first Chiudi the call is still up, because the main screen offers to return
        // to it. The second Chiudi ends every call.
        Banco.tocca(ch, "Chiudi")
        Banco.vedi(main, "Torna alla chiamata")
        Banco.tocca(ch, "Chiudi")
        Banco.aspetta { Telefono.chiamate.isEmpty() }
        // The two newest recent entries must be one incoming and one outgoing, in either order.
        assertEquals(setOf(TipoRecente.Entrata, TipoRecente.Uscita), Telefono.recenti.take(2).map { it.tipo }.toSet())
    }
}
