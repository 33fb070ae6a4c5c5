/*
 * Adds a third account through the settings screen, then checks its status, a login error, the
 * default choice, an edit and a deletion. Each action is followed by a wait, because the account
 * registers in the background while Banco idles the main looper. The last checks load the
 * configuration again from storage, so they test what was saved to the file and not what is held
 * in memory.
 */
package it.dorbeno.phone

import it.dorbeno.phone.motore.StatoAccount
import it.dorbeno.phone.servizi.Configurazione
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class AccountProva {

    @Test
    fun unAccountAggiuntoAManoSiRegistraESiTieneDopoIlRiavvio() {
        val main = Banco.connessi().get()
        assertEquals("2 account connessi", Telefono.riepilogoAccount())
        Banco.tocca(main, "Impostaz.")
        Banco.vedi(main, "Anna Rossi · 201", "Connesso")
        Banco.tocca(main, "Aggiungi account")
        Banco.scrivi(main, "Nome (facoltativo)", "Carla Bianchi")
        Banco.scrivi(main, "Interno", "203")
        Banco.scrivi(main, "Password", "carla-203")
        Banco.scrivi(main, "Server", "127.0.0.1")
        Banco.tocca(main, "Salva")
        // Saving only starts the registration, so this polls until 203 reports Connesso, for up to
        // the default 20 seconds.
        Banco.aspetta { Telefono.account.any { it.interno == "203" && it.stato == StatoAccount.Connesso } }

        // Con la password sbagliata il centralino risponde 401, e lo si vede sulla riga dell'account.
        val carla = Telefono.config.account.first { it.interno == "203" }
        // carla is the saved entry and copy keeps its id, so the summary below expects three
        // accounts, not four.
        Telefono.salvaAccount(carla.copy(password = "sbagliata"))
        Banco.aspetta { Banco.account("203").stato == StatoAccount.Errore }
        Banco.vedi(main, "Errore · 401 Unauthorized")
        // There are three accounts and two connected: 203 fails registration, so it still counts
        // as an account but not as connected.
        assertEquals("3 account · 2 connessi", Telefono.riepilogoAccount())

        // Predefinito, modifica ed eliminazione restano nel file.
        Telefono.predefinito(carla.id)
        Telefono.salvaAccount(Telefono.config.account.first { it.interno == "202" }.copy(nome = "Bruno V."))
        val id201 = Banco.account("201").id
        Telefono.eliminaAccount(id201)
        // With 201 deleted, outgoing calls are expected to use 203, which was made the default
        // above.
        assertEquals("203", Telefono.accountChiamata?.interno)
        val riletta = Configurazione.carica(Telefono.ctx)
        assertEquals(listOf("202" to "Bruno V.", "203" to "Carla Bianchi"), riletta.account.map { it.interno to it.nome })
        assertEquals("203", riletta.account.single { it.predefinito }.interno)
        // Colleague entries that belonged to the deleted account must also be gone from the saved
        // file.
        assertFalse(riletta.colleghi.any { it.idAccount == id201 })
    }
}
