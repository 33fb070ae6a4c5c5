/*
 * Runs the app once against a chosen configuration so a person can look at the result; it asserts
 * nothing. Banco.apri hands over the file as a VIEW intent. A fixed delay lets accounts settle.
 * The decor view is then drawn into a bitmap and written as a PNG, and the app log is printed.
 */
package it.dorbeno.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * L'avvio di esempio (non fa parte delle prove): fa la parte del telefono. Avvia il centralino
 * sostituto, crea l'app e MainActivity, le passa il file di configurazione dato con
 * -Dconfigurazione come un VIEW, lascia che si assesti, salva lo schermo in target/avvio.png
 * e stampa il registro dell'app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class Avvio {
    @Test
    fun avvia() {
        val file = File(System.getProperty("configurazione") ?: Banco.esempio.path)
        val attivita = Banco.apri(file)
        // Qualche secondo perché gli account si registrino e la rubrica arrivi.
        val fine = System.currentTimeMillis() + 4000
        // The condition turns true only after four seconds, so this works as a timed idle of the
        // main looper. The 10-second limit stays above that delay, so the wait does not throw.
        Banco.aspetta(10) { System.currentTimeMillis() > fine }
        val v = attivita.get().window.decorView
        val immagine = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(immagine))
        File("target/avvio.png").outputStream().use { immagine.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(File(attivita.get().filesDir, "log/app.log").readText())
        println("schermo salvato in target/avvio.png")
    }
}
