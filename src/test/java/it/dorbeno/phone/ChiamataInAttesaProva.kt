/*
 * Checks call waiting. While 201 talks to 202, 203 calls 201. Answering from ChiamataActivity must
 * put the first call on hold at both ends, and Riprendi then swaps which call is held.
 */
package it.dorbeno.phone

import it.dorbeno.phone.motore.FaseChiamata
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
class ChiamataInAttesaProva {

    @Test
    fun rispondereAllaSecondaMetteInAttesaLaPrima() {
        Banco.connessi()
        Banco.terzo()
        Banco.parlano("201", "202")
        // The test keeps this call object and polls its fase later, expecting the same object to
        // change.
        val conBruno = Banco.chiamateDi("201").single()

        // 203 chiama 201, che risponde dalla schermata che squilla.
        Telefono.chiama("201", false, idAccount = Banco.account("203").id)
        Banco.aspetta { Banco.chiamateDi("201").any { it.inEntrata && it.fase == FaseChiamata.Squilla } }
        // Robolectric does not start activities from intents by itself, so the ringing screen is
        // built here by hand.
        val ch = Robolectric.buildActivity(ChiamataActivity::class.java).setup().get()
        Banco.tocca(ch, "Rispondi")
        // Bruno va in attesa, anche dalla sua parte, prima che si parli con Carla.
        val conCarla = Banco.chiamateDi("201").single { it.inEntrata }
        Banco.aspetta { conCarla.fase == FaseChiamata.InCorso && conBruno.fase == FaseChiamata.InAttesa }
        // 202's own call must also be InAttesa, which shows that the hold reached the other side.
        assertEquals(FaseChiamata.InAttesa, Banco.chiamateDi("202").single().fase)
        Banco.vedi(ch, "Bruno Verdi · in attesa")
        // Riprendi le scambia.
        Banco.tocca(ch, "Riprendi")
        Banco.aspetta { conBruno.fase == FaseChiamata.InCorso && conCarla.fase == FaseChiamata.InAttesa }
        Banco.chiudiTutto()
    }
}
