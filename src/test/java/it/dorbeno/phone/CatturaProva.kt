/*
 * Checks that 201 can take a call ringing on 202: first with the group pickup button, then with
 * Rispondi on Bruno's card. The helpers fix the order: 203 calls 202 and the test waits for
 * ringing, the UI action is taken, then the test waits until 202 has no calls and 201 is talking
 * to 203.
 */
package it.dorbeno.phone

import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.motore.StatoAccount
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class CatturaProva {

    /** Carla chiama Bruno; chi risponde è Anna. */
    private fun carlaChiamaBruno() {
        Telefono.chiama("202", false, idAccount = Banco.account("203").id)
        Banco.aspetta { Banco.chiamateDi("202").any { it.fase == FaseChiamata.Squilla } }
    }

    private fun annaParlaConCarla(titolo: String) {
        // Pickup has worked only when 202 has no call left and exactly two calls remain, both in
        // progress.
        Banco.aspetta { Banco.chiamateDi("202").isEmpty() && Telefono.chiamate.size == 2 && Telefono.chiamate.all { it.fase == FaseChiamata.InCorso } }
        assertEquals(titolo, Banco.chiamateDi("201").single().titolo)
        Banco.chiudiTutto()
    }

    @Test
    fun catturaDalGruppoERispostaAlPostoDiUnCollega() {
        val main = Banco.connessi().get()
        Banco.terzo()
        // Anna senza codice di cattura: vale quello predefinito, *8.
        Telefono.salvaAccount(Telefono.config.account.first { it.interno == "201" }.copy(codicePickup = ""))
        Banco.aspetta { Banco.account("201").stato == StatoAccount.Connesso }
        carlaChiamaBruno()
        Banco.tocca(main, "Cattura telefonata")
        annaParlaConCarla("Cattura telefonata")

        // Sulla scheda di Bruno che squilla, "Rispondi" risponde al suo posto (**202).
        carlaChiamaBruno()
        Banco.tocca(main, "Rispondi")
        annaParlaConCarla("Risposta per Bruno Verdi")
    }
}
