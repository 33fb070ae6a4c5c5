package it.dorbeno.phone.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import it.dorbeno.phone.motore.Nativo
import java.nio.ByteBuffer
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Mostra un flusso video del motore nativo: a ogni fotogramma pronto (~25 fps) copia il buffer
 * decodificato in una Bitmap che viene disegnata con Canvas in Compose. Riutilizza la stessa
 * Bitmap finche' non cambiano le dimensioni, per evitare allocazioni continue.
 *
 * @param specchia se true specchia orizzontalmente l'immagine.
 * @param riempi se true scala per riempire il riquadro (puo' ritagliare), altrimenti contiene
 *               l'intera immagine senza ritagli. L'immagine si scala sempre in modo uniforme.
 * @param haImmagine callback invocato quando arriva/sparisce un fotogramma (p.es. per mostrare
 *                   un segnaposto quando non c'e' ancora nessun video).
 */
@Composable
fun RiquadroVideo(
    flusso: Int,
    modifier: Modifier = Modifier,
    specchia: Boolean = false,
    riempi: Boolean = false,
    haImmagine: (Boolean) -> Unit = {}
) {
    val immagine = remember { mutableStateOf<Bitmap?>(null) }
    // Contatore: incrementarlo ridisegna il Canvas quando arriva un fotogramma nuovo (la Bitmap
    // e' mutabile e riusata, quindi la sola assegnazione non basta a far ridisegnare).
    val versione = remember { mutableIntStateOf(0) }

    // A change of flusso cancels this loop and restarts it from an empty image. A flusso of zero
    // or less shows nothing.
    LaunchedEffect(flusso) {
        immagine.value = null
        haImmagine(false)
        if (flusso <= 0) return@LaunchedEffect
        val info = IntArray(3)
        var buffer: ByteBuffer? = null
        var bitmap: Bitmap? = null
        while (true) {
            var r = Nativo.fotogramma(flusso, buffer, info)
            // -2 segnala le dimensioni del fotogramma: si riallocano i buffer e si ripesca
            // un fotogramma subito, senza attendere il giro successivo.
            if (r == -2 && info[0] > 0 && info[1] > 0) {
                // The buffer holds 4 bytes per pixel, matching ARGB_8888. A 640x480 frame needs
                // 1,228,800 bytes.
                buffer = ByteBuffer.allocateDirect(info[0] * info[1] * 4)
                bitmap = Bitmap.createBitmap(info[0], info[1], Bitmap.Config.ARGB_8888)
                info[2] = 0
                r = Nativo.fotogramma(flusso, buffer, info)
            }
            // A frame that arrives before any -2 has sized the buffers is dropped.
            if (r == 1 && bitmap != null && buffer != null) {
                if (bitmap.width != info[0] || bitmap.height != info[1]) {
                    // La risoluzione e' cambiata ma il buffer e' dimensionato per la vecchia:
                    // si rinuncia a questo fotogramma e si riallocano i buffer al giro
                    // successivo, invece di far fallire copyPixelsFromBuffer.
                    buffer = null
                    bitmap = null
                    // The continue skips the delay, so the next call comes at once.
                    continue
                }
                // copyPixelsFromBuffer reads from the buffer's current position, so rewinding
                // makes every frame start from byte 0.
                buffer.rewind()
                bitmap.copyPixelsFromBuffer(buffer)
                // This is an identity check, so haImmagine(true) fires only when a new Bitmap is
                // shown, not on every frame.
                if (immagine.value !== bitmap) {
                    immagine.value = bitmap
                    haImmagine(true)
                }
                versione.intValue++
            } else if (r == -1) {
                if (immagine.value != null) {
                    immagine.value = null
                    haImmagine(false)
                }
                info[2] = 0
            }
            // delay is also the suspension point where cancellation ends the loop.
            delay(40) // ~25 fps
        }
    }

    Canvas(
        modifier = modifier.clipToBounds()
    ) {
        @Suppress("UNUSED_EXPRESSION")
        versione.intValue // forza il ridisegno sui fotogrammi nuovi
        val bmp = immagine.value ?: return@Canvas

        // Inquadratura: Fit (contieni tutta l'immagine) oppure Fill (ricopri il riquadro,
        // ritagliando). Niente deformazione in nessun caso.
        val scalaX = size.width / bmp.width
        val scalaY = size.height / bmp.height
        // Example: a 1000x500 box and a 640x480 frame give scales 1.5625 and 1.0417. Fit takes
        // 1.0417 and draws 667x500. Fill takes 1.5625 and draws 1000x750, cropping rows.
        val scala = if (riempi) max(scalaX, scalaY) else min(scalaX, scalaY)
        val wDisegnata = bmp.width * scala
        val hDisegnata = bmp.height * scala

        // Posizione centrata nel riquadro.
        val x = ((size.width - wDisegnata.roundToInt()) / 2f).roundToInt()
        val y = ((size.height - hDisegnata.roundToInt()) / 2f).roundToInt()

        // Specchio: scalatura X a -1 rispetto al centro del riquadro.
        val scalaSpecchioX = if (specchia) -1f else 1f
        val centro = Offset(size.width / 2f, size.height / 2f)
        val contesto = drawContext
        val dimensioneSalvata = contesto.size
        contesto.canvas.save()
        try {
            // Mirroring around the centre keeps the image centred. The restore in finally stops
            // the flip from leaking even if drawing throws.
            contesto.transform.scale(scalaSpecchioX, 1f, centro)
            // Disegna l'intera bitmap nel rettangolo calcolato; la parte fuori dal riquadro
            // viene tagliata da clipToBounds.
            drawImage(
                image = bmp.asImageBitmap(),
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(bmp.width, bmp.height),
                dstOffset = IntOffset(x, y),
                dstSize = IntSize(wDisegnata.roundToInt(), hDisegnata.roundToInt()),
                filterQuality = FilterQuality.Low
            )
        } finally {
            // Ripristina il canvas e la dimensione salvata.
            contesto.canvas.restore()
            contesto.size = dimensioneSalvata
        }
    }
}
