/*
 * Drives two unanswered calls between the phone's own accounts and checks what they leave behind:
 * the missed-call counter, its notification, the saved history file and the badge on the Recenti
 * tab. The nonRisposta helper places a call from the default account to 202 and lets the caller
 * end it while it rings. It then waits until both legs are gone, so each scenario starts from an
 * empty call list. After that the test opens Recenti, which resets the counter, calls back from a
 * history entry, and clears the history.
 */
package it.dorbeno.phone

import android.app.NotificationManager
import it.dorbeno.phone.motore.FaseChiamata
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class RecentiProva {

    /** Anna chiama Bruno; mentre squilla, [fine] chiude la chiamata. */
    private fun nonRisposta(fine: (ChiamataUi) -> Unit) {
        // Both the outgoing and the incoming leg end up in Telefono.chiamate, because 202 is also
        // an account of this phone.
        Telefono.chiama("202", false)
        Banco.aspetta { Banco.chiamateDi("202").any { it.fase == FaseChiamata.Squilla } }
        // fine receives the ringing incoming leg; a caller may ignore it and act on the outgoing
        // leg instead.
        fine(Telefono.chiamate.first { it.fase == FaseChiamata.Squilla && it.inEntrata })
        Banco.aspetta { Telefono.chiamate.isEmpty() }
    }

    @Test
    fun perseContateRichiamaECancella() {
        val main = Banco.connessi().get()
        val nm = shadowOf(Telefono.ctx.getSystemService(NotificationManager::class.java))
        // The caller hangs up before anyone answers, so the incoming leg counts as missed and
        // raises the missed-call notification.
        nonRisposta { Telefono.riaggancia(Telefono.chiamate.first { !it.inEntrata }) }
        assertEquals(1, Telefono.chiamatePerse)
        assertTrue(nm.allNotifications.any { it.extras.getString("android.title") == "Chiamata persa" })
        // Una chiamata rifiutata finisce fra le perse ma non si conta.
        nonRisposta { Telefono.rifiuta(it) }
        assertEquals(1, Telefono.chiamatePerse)
        Banco.vedi(main, "Recenti", "1")

        Banco.tocca(main, "Recenti")
        Banco.aspetta { Telefono.chiamatePerse == 0 }
        assertTrue(nm.allNotifications.none { it.extras.getString("android.title") == "Chiamata persa" })
        val salvati = JSONArray(File(Telefono.ctx.filesDir, "recenti.json").readText())
        // Two calls with two legs each give 4 entries, and the two incoming legs (one missed, one
        // refused) are the 2 of type Persa.
        assertEquals(4, salvati.length())
        assertEquals(2, (0 until salvati.length()).count { salvati.getJSONObject(it).getString("tipo") == "Persa" })

        // Si richiama dallo stesso account: la persa di Bruno richiama Anna dal 202.
        Banco.tocca(main, "Richiama Anna Rossi")
        // The callback rings Anna's account 201.
        Banco.aspetta { Banco.chiamateDi("201").any { it.inEntrata && it.fase == FaseChiamata.Squilla } }
        // The single call on 202 is the callback itself, which shows it was placed from 202.
        assertEquals(1, Banco.chiamateDi("202").size)
        Banco.chiudiTutto()
        Banco.tocca(main, "Cancella")
        assertTrue(Telefono.recenti.isEmpty())
        // Cancella empties both the in-memory list and recenti.json.
        assertEquals(0, JSONArray(File(Telefono.ctx.filesDir, "recenti.json").readText()).length())
    }
}
