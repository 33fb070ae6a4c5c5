/*
 * Keeps the app's saved settings and reads and writes them as indented JSON in config.json under
 * the app's files directory. carica starts from an instance with defaults, replaces each field
 * found in the file, and stores the file path in the companion. salva serializes every field but
 * writes only once that path is set, so carica must run first. The account and colleague lists are
 * copy-on-write, so one thread can iterate them while another changes them.
 */
package it.dorbeno.phone.servizi

import android.content.Context
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/** Configurazione salvata dell'app, in JSON leggibile. */
class Configurazione {
    // Il thread dei comandi le scorre mentre il principale le cambia.
    var account: MutableList<AccountSalvato> = CopyOnWriteArrayList()
    var colleghi: MutableList<CollegaSalvato> = CopyOnWriteArrayList()
    /**
     * These are the defaults. carica replaces the whole list when the file has the key, so they
     * are never merged.
     */
    var codecAudio: MutableList<String> = mutableListOf("opus", "g729", "pcma", "pcmu")
    var codecVideo: MutableList<String> = mutableListOf("h264", "vp8", "vp9")
    var video = QualitaVideo()

    var sempreSveglio = false

    var avvioAutomatico = true

    var rubricaTelefono = true

    fun salva() {
        val dati = JSONObject()
            .put("formato", 1)
            .put("account", JSONArray(account.map { it.json() }))
            .put("colleghi", JSONArray(colleghi.map { it.json() }))
            .put("codecAudio", JSONArray(codecAudio))
            .put("codecVideo", JSONArray(codecVideo))
            .put("video", JSONObject()
                .put("larghezza", video.larghezza).put("altezza", video.altezza)
                .put("fotogrammi", video.fotogrammi).put("kbps", video.kbps))
            .put("sempreSveglio", sempreSveglio)
            .put("avvioAutomatico", avvioAutomatico)
            .put("rubricaTelefono", rubricaTelefono)
        // Before any carica the path is null and nothing is written.
        val file = file ?: return
        // Scrive prima su un file temporaneo, poi lo sostituisce all'originale
        val tmp = File(file.path + ".tmp")
        // The text is indented by two spaces. If writing fails partway, only the temporary file is
        // affected.
        tmp.writeText(dati.toString(2))
        tmp.renameTo(file)
    }

    companion object {
        /**
         * This single path is shared by every instance, and each carica call sets it again.
         */
        private var file: File? = null

        fun carica(ctx: Context): Configurazione {
            val file = File(ctx.filesDir, "config.json").also { Companion.file = it }
            val c = Configurazione()
            // On first run the defaults are returned and nothing is read.
            if (!file.exists()) return c
            try {
                val d = JSONObject(file.readText())
                d.optJSONArray("account")?.let { a ->
                    c.account = (0 until a.length()).mapTo(CopyOnWriteArrayList()) { AccountSalvato.da(a.getJSONObject(it)) }
                }
                d.optJSONArray("colleghi")?.let { a ->
                    c.colleghi = (0 until a.length()).mapTo(CopyOnWriteArrayList()) { CollegaSalvato.da(a.getJSONObject(it)) }
                }
                d.optJSONArray("codecAudio")?.let { a ->
                    c.codecAudio = (0 until a.length()).map { a.getString(it) }.toMutableList()
                }
                d.optJSONArray("codecVideo")?.let { a ->
                    c.codecVideo = (0 until a.length()).map { a.getString(it) }.toMutableList()
                }
                // Any missing sub-key falls back on its own value: 640x480, 25 frames, 768 kbps.
                d.optJSONObject("video")?.let { v ->
                    c.video = QualitaVideo(
                        v.optInt("larghezza", 640), v.optInt("altezza", 480),
                        v.optInt("fotogrammi", 25), v.optInt("kbps", 768))
                }
                c.sempreSveglio = d.optBoolean("sempreSveglio", false)
                c.avvioAutomatico = d.optBoolean("avvioAutomatico", true)
                c.rubricaTelefono = d.optBoolean("rubricaTelefono", true)
            } catch (e: Exception) {
                // On a parse error, the fields read before the failure keep their loaded values
                // and the later ones keep their defaults.
                Registro.scrivi("config", e)
                // Conserva una copia del file illeggibile
                try { file.copyTo(File(file.path + ".rovinato"), overwrite = true) } catch (_: Exception) {}
            }
            return c
        }
    }
}
