/*
 * Runs both kinds of transfer across three extensions that all belong to this phone. After 201 and
 * 202 are talking, 202 transfers Anna straight to Carla (203) from the colleague panel, whose
 * entry must first show as free. Carla then puts Anna on hold, calls Bruno and completes the
 * transfer. The final check is that only the legs of 201 and 202 remain, both in progress.
 */
package it.dorbeno.phone

import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.motore.StatoBlf
import it.dorbeno.phone.ui.ChiamataActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class TrasferimentoProva {

    @Test
    fun direttoDalPannelloEConConsultazione() {
        Banco.connessi()
        Banco.terzo()
        Banco.parlano("201", "202")
        // The panel entry for 203 must be known and free on 202's account before the test taps it.
        Banco.aspetta { Telefono.colleghi.any { it.idAccount == Banco.account("202").id && it.interno == "203" && it.stato == StatoBlf.Libero } }

        // Dal 202: tocca Carla nel pannello, trasferimento diretto. Ad Anna squilla Carla.
        val ch = Robolectric.buildActivity(ChiamataActivity::class.java).setup().get()
        // The call screen opened from 202 shows Anna as the main call.
        assertEquals("Anna Rossi", Telefono.chiamataPrincipale?.titolo)
        Banco.tocca(ch, "Trasferisci")
        Banco.tocca(ch, "Carla Bianchi")
        // A direct transfer drops 202's leg at once, and Carla's phone starts ringing for Anna.
        Banco.aspetta { Banco.chiamateDi("202").isEmpty() && Banco.chiamateDi("203").any { it.fase == FaseChiamata.Squilla } }
        Telefono.rispondi(Banco.chiamateDi("203").single(), false)
        // Two legs remain after the answer: Anna's on 201 and Carla's on 203.
        Banco.aspetta { Telefono.chiamate.size == 2 && Telefono.chiamate.all { it.fase == FaseChiamata.InCorso } }

        // Carla consulta Bruno, poi completa: Anna e Bruno restano a parlare.
        val conAnna = Banco.chiamateDi("203").single()
        Telefono.consulta(conAnna, "202")
        // Consulting puts the call with Anna on hold while 202 rings.
        Banco.aspetta { Banco.chiamateDi("202").any { it.fase == FaseChiamata.Squilla } && conAnna.fase == FaseChiamata.InAttesa }
        Telefono.rispondi(Banco.chiamateDi("202").single(), false)
        val conBruno = Banco.chiamateDi("203").first { it.id != conAnna.id }
        // collegata ties the consultation to the held call, which completaTrasferimento needs.
        Banco.aspetta { conBruno.fase == FaseChiamata.InCorso && conBruno.collegata == conAnna.id }
        Telefono.completaTrasferimento(conBruno)
        Banco.aspetta { Banco.chiamateDi("203").isEmpty() && Telefono.chiamate.size == 2 && Telefono.chiamate.all { it.fase == FaseChiamata.InCorso } }
        // Maps each remaining call to its account's extension.
        assertEquals(setOf("201", "202"), Telefono.chiamate.map { c -> Telefono.account.first { it.id == c.idAccount }.interno }.toSet())
        Banco.chiudiTutto()
    }
}
