package it.dorbeno.phone.servizi

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Diario dell'app: scrive in logcat e nel file log/app.log dentro la cartella
 * dati interna dell'app. Un file solo, con rotazione a 2 MB (tiene il
 * precedente come app.log.1). Finché non è avviato scrive solo in logcat.
 */
object Registro {
    private const val MAX = 2_000_000L
    private var cartella: File? = null
    private val formato = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ITALY)

    fun avvia(ctx: Context) {
        cartella = File(ctx.filesDir, "log").apply { mkdirs() }
    }

    val cartellaLog: File?
        get() = cartella

    /** Percorso di un file dentro la cartella dei log, o null se il registro non è avviato. */
    fun file(nome: String): File? = cartella?.let { File(it, nome) }

    /**
     * This also serialises use of formato, since SimpleDateFormat is not thread-safe.
     */
    @Synchronized
    fun scrivi(testo: String) {
        Log.i("DorbeNoPhone", testo)
        // Before avvia, only logcat receives the line.
        val f = file("app.log") ?: return
        try {
            // Size is checked before appending, so app.log can exceed MAX by one line; rotation
            // overwrites any earlier app.log.1.
            if (f.length() > MAX) f.renameTo(File(f.parentFile, "app.log.1"))
            f.appendText("${formato.format(Date())} [${Thread.currentThread().name}] $testo\n")
        } catch (e: Exception) { /* il registro non fa mai cadere l'app */ }
    }

    /**
     * The stack trace is capped at 3000 characters.
     */
    fun scrivi(dove: String, e: Throwable) =
        scrivi("ERRORE $dove: ${e.javaClass.simpleName}: ${e.message}\n${e.stackTraceToString().take(3000)}")
}
