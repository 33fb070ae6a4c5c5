package it.dorbeno.phone

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Surface
import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.ui.ChiamataActivity
import java.nio.ByteBuffer
import org.junit.Assert.assertFalse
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
class VideoProva {

    // I colori dei fotogrammi del sostituto (stubs/native/pjsua2.c), byte R, G, B, A.
    private val remoto = comeBitmap(0x1e, 0x5a, 0xc8)
    private val davanti = comeBitmap(0x2e, 0x9d, 0x4f)
    private val dietro = comeBitmap(0xef, 0x8a, 0x1c)

    /**
     * Il colore che Bitmap dà a quei byte, come in RiquadroVideo: su un telefono è 0xFFRRGGBB,
     * lo Skia dell'host può scambiare rosso e blu.
     */
    private fun comeBitmap(r: Int, g: Int, b: Int): Int {
        val bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // -1 is the alpha byte 0xFF, so the pixel is opaque; the bytes are read in memory order.
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(byteArrayOf(r.toByte(), g.toByte(), b.toByte(), -1)))
        // Reading the pixel back gives exactly the value colore will return for that colour on
        // this host.
        return bmp.getPixel(0, 0)
    }

    /** Il colore di un punto della finestra, disegnata come la vede chi guarda. */
    private fun colore(a: Activity, x: Int, y: Int): Int {
        val v = a.window.decorView
        // Draws the whole window into an offscreen bitmap of the same size, so window coordinates
        // can be used directly.
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        return b.getPixel(x, y)
    }

    @Test
    fun videochiamataMostraIFotogrammiCambiaFotocameraERuota() {
        Banco.connessi()
        Telefono.chiama("202", true)
        Banco.aspetta { Telefono.chiamate.any { it.inEntrata && it.fase == FaseChiamata.Squilla } }
        val ch = Robolectric.buildActivity(ChiamataActivity::class.java).setup().get()
        Banco.tocca(ch, "Rispondi in video")
        // Both legs must be in progress with video before any frame is checked.
        Banco.aspetta { Telefono.chiamate.size == 2 && Telefono.chiamate.all { it.fase == FaseChiamata.InCorso && it.video } }

        // Il video in arrivo a tutto schermo: al centro il colore del flusso remoto.
        val v = ch.window.decorView
        Banco.aspetta { colore(ch, v.width / 2, v.height / 2) == remoto }

        // La propria anteprima è la fotocamera davanti; toccandola si passa a quella dietro.
        val anteprima = Banco.nodi(ch).first { Banco.testoDi(it) == "Cambia fotocamera" }.parent!!.boundsInWindow
        val (x, y) = anteprima.center.x.toInt() to anteprima.center.y.toInt()
        Banco.aspetta { colore(ch, x, y) == davanti }
        Banco.tocca(ch, "Cambia fotocamera")
        // The switch flag changes at once, while the new frames arrive later, hence the wait.
        assertFalse(Telefono.motore!!.fotocameraDavantiAttiva)
        val id = Telefono.chiamataPrincipale!!.id
        Banco.aspetta { "chiamata $id: fotocamera Back camera" in Banco.logMotore() && colore(ch, x, y) == dietro }

        // La rotazione dello schermo arriva alle fotocamere del motore.
        assertTrue("Front camera: orientamento 270 gradi" in Banco.logMotore())
        shadowOf(ch.display).setRotation(Surface.ROTATION_180)
        // Rotating the display by 180 degrees moves the front camera's orientation from 270 to 90.
        Banco.aspetta { "Front camera: orientamento 90 gradi" in Banco.logMotore() }
    }
}
