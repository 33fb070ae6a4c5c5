/*
 * Checks the phonebook fetched from the PBX and the matching rules behind it. The first test loads
 * the PBX contacts, shows them under Rubrica, and dials their numbers and extensions. It then
 * filters by name and by digits and resolves a number to a name. Finally it refreshes with a wrong
 * password and checks that the old list survives. The second test calls Contatto.trova and
 * Rubrica.nomeDi directly to pin the edge cases of search and caller-name lookup.
 */
package it.dorbeno.phone

import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.servizi.Contatto
import it.dorbeno.phone.servizi.NumeroContatto
import it.dorbeno.phone.servizi.Rubrica
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class RubricaProva {

    @Test
    fun laRubricaDelCentralinoCercaEDaINomi() {
        val main = Banco.connessi().get()
        // Contacts arrive asynchronously after the accounts connect, so the test waits for a known
        // name before opening the tab.
        Banco.aspetta { Telefono.contattiCentralino.any { it.nome == "Dario Neri" } }
        Banco.tocca(main, "Rubrica")
        Banco.vedi(main, "Dario Neri", "Carla Bianchi")
        // Un numero si chiama con le sole cifre; un interno squilla sul suo account.
        Banco.tocca(main, "333 765 4321")
        Banco.tocca(main, "+39 02 1234 5678")
        // Only the digits and a leading plus reach the INVITE: "333 765 4321" becomes 3337654321
        // and "+39 02 1234 5678" becomes +390212345678.
        Banco.aspetta { "INVITE sip:3337654321@" in Banco.logMotore() && "INVITE sip:+390212345678@" in Banco.logMotore() }
        Banco.chiudiTutto()
        Banco.tocca(main, "202")
        Banco.aspetta { Banco.chiamateDi("202").any { it.inEntrata && it.fase == FaseChiamata.Squilla } }
        Banco.chiudiTutto()
        Banco.scrivi(main, "Cerca per nome, azienda o numero", "neri")
        Banco.aspetta { "Dario Neri" in Banco.testi(main) && "Carla Bianchi" !in Banco.testi(main) }
        // The query "765 43" finds Dario through the digits 76543 inside 333 765 4321, even though
        // the query has a space.
        Banco.scrivi(main, "neri", "765 43")
        Banco.vedi(main, "Dario Neri")
        // The national form 0212345678 matches the stored +39 02 1234 5678.
        assertEquals("Dario Neri", Telefono.nomeDi("0212345678"))

        // Con la password sbagliata il centralino risponde 403: resta la rubrica di prima.
        Telefono.salvaAccount(Telefono.config.account.first { it.interno == "201" }.copy(password = "sbagliata"))
        // The wrong password makes the PBX page answer 403, so the refresh fails with a message.
        Banco.tocca(main, "Aggiorna")
        Banco.vedi(main, "Rubrica del centralino non raggiungibile")
        assertTrue(Telefono.contattiCentralino.any { it.nome == "Dario Neri" })
    }

    @Test
    fun leRegoleDiRicercaENomi() {
        val dario = Contatto("Dario Neri", "Neri Forniture", "centralino", "",
            listOf(NumeroContatto("ufficio", "+39 02 1234 5678"), NumeroContatto("interno", "204")))
        // The company name matches, and a blank query matches every contact.
        assertTrue(dario.trova("forniture") && dario.trova("  "))
        // The single digit 2 matches nothing, although both of Dario's numbers contain it.
        assertFalse(dario.trova("2") || dario.trova("Bianchi"))
        assertEquals("Dario Neri", Rubrica.nomeDi(listOf(dario), "204"))
        // Un interno breve vale solo uguale, e una cifra sola non basta.
        assertEquals("", Rubrica.nomeDi(listOf(dario), "1204"))
        assertEquals("", Rubrica.nomeDi(listOf(dario), "4"))
        // With an empty name, the company name is returned instead.
        assertEquals("Neri Forniture", Rubrica.nomeDi(listOf(dario.copy(nome = "")), "204"))
    }
}
