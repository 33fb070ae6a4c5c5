/*
 * Covers the colleague list: presence states, the Liberi and Tutti filters, search, which card
 * comes first while ringing, and adding and removing a colleague. Each account has its own cards,
 * so collega finds a card by the viewing account and the colleague's extension. Only the two
 * example accounts are registered here, so 203 stays offline throughout.
 */
package it.dorbeno.phone

import it.dorbeno.phone.motore.StatoBlf
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class ColleghiProva {

    private fun collega(account: String, interno: String) =
        Telefono.colleghi.first { it.idAccount == Banco.account(account).id && it.interno == interno }

    @Test
    fun statiFiltroRicercaEChiSquillaInCima() {
        val main = Banco.connessi().get()
        // 203 counts as not connected because no account with that extension has registered.
        Banco.aspetta { collega("201", "202").stato == StatoBlf.Libero && collega("201", "203").stato == StatoBlf.NonConnesso }
        Banco.vedi(main, "Bruno Verdi", "Carla Bianchi", "Non connesso")
        Banco.tocca(main, "Liberi")
        Banco.aspetta { "Carla Bianchi" !in Banco.testi(main) }
        Banco.tocca(main, "Tutti")
        Banco.scrivi(main, "Cerca per nome o interno", "carla")
        Banco.aspetta { "Bruno Verdi" !in Banco.testi(main) && "Carla Bianchi" in Banco.testi(main) }
        // The search field is now found by its current content, carla, because scrivi matches a
        // node's whole text. Writing an empty string clears the filter.
        Banco.scrivi(main, "carla", "")

        // 202 chiama 201: sul 202 Anna squilla ed è la prima scheda; sul 201 Bruno è al telefono.
        Telefono.chiama("201", false, idAccount = Banco.account("202").id)
        Banco.aspetta { collega("202", "201").stato == StatoBlf.Squilla && collega("201", "202").stato == StatoBlf.Occupato }
        Banco.vedi(main, "Squilla con Bruno Verdi", "Al telefono con Anna Rossi")
        val righe = Banco.testi(main).lines()
        // Lines follow tree order, so a smaller index means higher on screen: the ringing card
        // must come before the busy one.
        assertTrue(righe.indexOf("Squilla con Bruno Verdi") < righe.indexOf("Al telefono con Anna Rossi"))
        Banco.chiudiTutto()

        // Un collega aggiunto nelle impostazioni compare con il suo stato; tolto, sparisce.
        Banco.tocca(main, "Impostaz.")
        Banco.tocca(main, "Aggiungi collega")
        Banco.scrivi(main, "Nome", "Ugo")
        Banco.scrivi(main, "Interno", "301")
        Banco.tocca(main, "Aggiungi")
        Banco.aspetta { Telefono.colleghi.any { it.nome == "Ugo" && it.stato == StatoBlf.NonConnesso } }
        Telefono.togliCollega(Telefono.colleghi.first { it.nome == "Ugo" })
        // Removal must also reach the saved configuration, not only the live list.
        assertFalse(Telefono.config.colleghi.any { it.interno == "301" })
    }
}
