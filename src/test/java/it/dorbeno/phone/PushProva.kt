package it.dorbeno.phone

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import it.dorbeno.phone.motore.StatoAccount
import it.dorbeno.phone.servizi.AccountSalvato
import it.dorbeno.phone.servizi.Registro
import it.dorbeno.phone.servizio.Push
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class PushProva {

    private val pbx: Map<String, String> get() = Banco.centralino().token

    /** Le registrazioni del motore che portano il token nel contatto. */
    private fun conToken(t: String) = Banco.logMotore().lines().count { "REGISTER" in it && "pn-prid=$t," in it }

    @Test
    fun ilTokenVaAlCentralinoDiOgniAccountESiTogliePoiIlPushRisveglia() {
        val main = Banco.connessi().get()
        // Senza FirebaseApp il telefono lo dice, e nessun token è partito.
        assertEquals("non presenti in questa versione", Telefono.statoPush)
        assertTrue(pbx.isEmpty())
        val a201 = Banco.account("201").id
        val a202 = Banco.account("202").id

        // Il token dal servizio dei push: a push.php di ciascun account connesso e nel contatto SIP.
        val push = Robolectric.buildService(Push::class.java).create().get()
        push.onNewToken("tok-1")
        Banco.aspetta { Telefono.pushAccount[a201] == "attive" && Telefono.pushAccount[a202] == "attive" }
        // Both accounts register the same token under their own extension.
        assertEquals(mapOf("201" to "tok-1", "202" to "tok-1"), pbx.toMap())
        assertEquals("attive", Telefono.statoPush)
        // Two REGISTER lines carry the token, one per account.
        Banco.aspetta { conToken("tok-1") == 2 }

        // Un push risveglia il motore: ogni account si registra di nuovo, col token.
        push.onMessageReceived(RemoteMessage(Bundle().apply { putString("interno", "201") }))
        assertTrue("push: chiamata per l'interno 201" in Registro.file("app.log")!!.readText())
        // Four: the two earlier registrations plus one more per account after the push.
        Banco.aspetta { conToken("tok-1") == 4 }

        // Disattivato 202 il suo token se ne va dal centralino, eliminato 201 anche il suo.
        Telefono.salvaAccount(Telefono.config.account.first { it.id == a202 }.copy(attivo = false))
        Banco.aspetta { "202" !in pbx }
        // La scheda dell'account spento non parla più di push.
        Banco.tocca(main, "Impostaz.")
        assertEquals(1, Banco.testi(main).lines().count { it == "Notifiche push: attive" })
        // Disabling 202 leaves 201's token in place.
        assertEquals("tok-1", pbx["201"])
        Telefono.eliminaAccount(a201)
        Banco.aspetta { pbx.isEmpty() }

        // Un account che si connette dopo il token lo manda allora.
        val nuovo = AccountSalvato(interno = "203", password = "carla-203", server = "127.0.0.1")
        Telefono.salvaAccount(nuovo)
        Banco.aspetta { Telefono.pushAccount[nuovo.id] != null }
        // Once its push status is set, 203 is expected to be connected already.
        assertEquals(StatoAccount.Connesso, Banco.account("203").stato)
        assertEquals("attive", Telefono.pushAccount[nuovo.id])
        assertEquals(mapOf("203" to "tok-1"), pbx.toMap())
    }
}
