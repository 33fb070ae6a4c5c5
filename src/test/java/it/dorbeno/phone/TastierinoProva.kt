/*
 * Covers the dial pad and the checks made before a call is placed. A tel: intent fills the number
 * field. An unknown number fails with the server's reason. Pressing Chiama on an empty field
 * recalls the last number. Long presses clear the field, type a plus, or call voicemail. The last
 * part checks that calls are refused without the microphone permission or from an account that is
 * not connected.
 */
package it.dorbeno.phone

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.motore.StatoAccount
import it.dorbeno.phone.ui.MainActivity
import org.junit.Assert.assertEquals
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
class TastierinoProva {

    @Test
    fun iControlliPrimaDiChiamareEIlTastierino() {
        val main = Banco.connessi().get()
        // Un numero tel: va nel tastierino.
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:999"))).setup()
        // An ACTION_DIAL intent only fills the number field and places no call.
        assertEquals("999", Telefono.numero)
        Banco.tocca(main, "Tastiera")
        Banco.tocca(main, "Chiama")
        // 999 does not exist on the PBX, and its 404 is shown as "999: Not Found".
        Banco.vedi(main, "999: Not Found")
        // Con il campo vuoto il verde ripropone l'ultimo numero chiamato. Il campo si vuota qui:
        // una chiamata chiusa (404) prima che Telefono.chiama la ritrovi non lo vuota.
        Telefono.numero = ""
        Banco.tocca(main, "Chiama")
        assertEquals("999", Telefono.numero)
        // A long press on Cancella empties the field and a long press on 0 types a plus, so "999"
        // becomes "" and then "+".
        Banco.tocca(main, "Cancella", lungo = true)
        Banco.tocca(main, "0", lungo = true)
        assertEquals("+", Telefono.numero)
        Telefono.numero = ""
        // Tieni premuto 1: la segreteria risponde.
        Banco.tocca(main, "1", lungo = true)
        // Voicemail is not one of this phone's accounts, so the voicemail call is the only leg.
        Banco.aspetta { Telefono.chiamate.singleOrNull()?.fase == FaseChiamata.InCorso }
        assertEquals("Segreteria", Telefono.chiamate.single().titolo)
        Telefono.riaggancia(Telefono.chiamate.single())
        Banco.aspetta { Telefono.chiamate.isEmpty() }
        // Senza microfono non si chiama.
        shadowOf(Telefono.ctx as Application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        Telefono.chiama("202", false)
        Banco.vedi(main, "Manca il permesso del microfono")
        // Un account non connesso.
        Banco.account("202").stato = StatoAccount.Errore
        // idAccount chooses the originating account instead of the default one.
        Telefono.chiama("201", false, idAccount = Banco.account("202").id)
        Banco.vedi(main, "non è connesso")
    }
}
