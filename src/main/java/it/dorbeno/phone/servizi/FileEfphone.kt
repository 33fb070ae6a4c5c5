/*
 * Turns the plain-text JSON of an .efphone configuration into an ImportEfphone. The text is
 * trimmed and a leading BOM removed before parsing, and any parse failure becomes an
 * IllegalArgumentException with a message for the user. Each "account" entry becomes an
 * AccountSalvato that falls back to the top-level pbx as its server and shares the file's pickup
 * and voicemail codes. The optional "blf", "rubrica" and codec sections are read last.
 */
package it.dorbeno.phone.servizi

import org.json.JSONException
import org.json.JSONObject

/**
 * Lettura del file di configurazione .efphone, in chiaro.
 */
object FileEfphone {

    @Throws(JSONException::class)
    fun leggi(testo: String): ImportEfphone {
        val o = try {
            JSONObject(testo.trim().removePrefix("\uFEFF"))   // tollera il BOM di Windows
        } catch (e: Exception) {
            throw IllegalArgumentException("Il file non è una configurazione di Emme Effe Phone.")
        }
        // A missing "formato" counts as 1, so older files pass; 2 or higher is refused.
        if (o.optInt("formato", 1) > 1)
            throw IllegalArgumentException(
                "Questo file è per una versione più nuova di Emme Effe Phone: aggiorna l'app.")

        val pbx = o.testo("pbx")
        val pickup = o.testo("pickup", "*8")
        val segreteria = o.testo("segreteria", "*97")
        val arr = o.optJSONArray("account")
            ?: throw IllegalArgumentException("Nel file non ci sono account.")

        val account = (0 until arr.length()).map { idx ->
            val x = arr.getJSONObject(idx)
            AccountSalvato(
                nome = x.testo("nome"),
                interno = x.testo("interno"),
                utenteAuth = x.testo("utente_auth"),
                server = x.testo("server", pbx),
                porta = x.optInt("porta", 5060),
                trasporto = x.testo("trasporto", "udp").lowercase(),
                proxy = x.testo("proxy"),
                srtp = x.optBoolean("srtp", false),
                registrazioneSec = x.optInt("registrazione_sec", 300),
                codicePickup = pickup,
                codiceSegreteria = segreteria,
            ).apply {
                password = x.testo("password")
                // Runs after the defaults are applied, so an entry without "server" passes only
                // when the top-level pbx is set.
                if (interno.isEmpty() || server.isEmpty())
                    throw IllegalArgumentException("Nel file manca l'interno o l'indirizzo del centralino.")
                // For example, extension 201 with no name becomes "Interno 201".
                if (nome.isEmpty()) nome = "Interno $interno"
            }
        }

        val blf = o.optJSONArray("blf")?.let { b ->
            (0 until b.length()).map { Pair(b.getJSONObject(it).testo("nome"), b.getJSONObject(it).testo("interno")) }
        } ?: emptyList()

        // Rubrica (facoltativa): il file può portare la sezione "rubrica"
        val rubrica = o.optJSONObject("rubrica")?.optJSONArray("contatti")
            ?.let { Rubrica.daJson(it, "") }

        return ImportEfphone(
            pbx = pbx,
            account = account,
            colleghi = blf,
            codecAudio = o.lista("codec_audio"),
            codecVideo = o.lista("codec_video"),
            rubrica = rubrica,
        )
    }

    /**
     * A missing key or a JSON null gives def; a number becomes text, so "interno": 201 reads as
     * "201"; any other type also gives def.
     */
    private fun JSONObject.testo(k: String, def: String = ""): String =
        if (!has(k) || isNull(k)) def else when (val v = get(k)) {
            is String -> v
            is Number -> v.toString()
            else -> def
        }

    /**
     * Returns null when the key is absent, which is different from an empty list.
     */
    private fun JSONObject.lista(k: String): List<String>? =
        optJSONArray(k)?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } }
}
