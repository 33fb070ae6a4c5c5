package it.dorbeno.phone.servizi

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Le pagine web del centralino: un POST con interno e password dell'account. */
object Centralino {

    /**
     * Manda i campi a http://<server dell'account>/<pagina> e restituisce codice e testo
     * della risposta. Lancia un'eccezione se il centralino non si raggiunge.
     */
    fun post(a: AccountSalvato, pagina: String, campi: Map<String, String> = emptyMap()): Pair<Int, String> {
        val tutti = mapOf("interno" to a.interno, "password" to a.password) + campi
        val corpo = tutti.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.toByteArray()
        val c = URL("http://${a.server}/$pagina").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 8000
            c.readTimeout = 15000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(corpo) }
            val codice = c.responseCode
            // Con un errore il testo sta nell'errorStream, che può mancare.
            val testo = (if (codice < 400) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            return codice to testo
        } finally {
            c.disconnect()
        }
    }
}
