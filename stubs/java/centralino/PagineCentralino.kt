// Sostituto delle pagine web del centralino (push.php e rubrica.php), che qui non si possono
// avere: un piccolo server HTTP su 127.0.0.1, usato dall'avvio di esempio e dalle prove.
// Interni, password e rubriche vengono dal file di dati stubs/centralino/dati.json.
package centralino

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Il centralino di dati.json che ha l'interno, o null; lo usa anche il sostituto di pjsua2. */
fun centralinoDi(dati: File, interno: String): JSONObject? {
    val elenco = JSONObject(dati.readText()).getJSONArray("centralini")
    return (0 until elenco.length()).map { elenco.getJSONObject(it) }
        .firstOrNull { it.getJSONObject("interni").has(interno) }
}

class PagineCentralino(private val dati: File = File("stubs/centralino/dati.json"), private val porta: Int = 80) {

    /** Gli indirizzi dei push registrati, per interno. */
    val token = ConcurrentHashMap<String, String>()

    private var server: HttpServer? = null

    fun avvia(): PagineCentralino {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
        s.createContext("/push.php") { rispondi(it, push(campi(it))) }
        s.createContext("/rubrica.php") { rispondi(it, rubrica(campi(it))) }
        s.start()
        server = s
        return this
    }

    fun ferma() {
        server?.stop(0)
        server = null
    }

    /** Il centralino dell'interno, se la password è giusta. */
    private fun centralino(c: Map<String, String>): JSONObject? {
        val interno = c["interno"] ?: ""
        return centralinoDi(dati, interno)?.takeIf { it.getJSONObject("interni").getString(interno) == c["password"] }
    }

    private fun push(c: Map<String, String>): Pair<Int, String> {
        centralino(c) ?: return 403 to "interno o password sbagliati"
        val interno = c.getValue("interno")
        if (c["togli"] == "1") token.remove(interno)
        else token[interno] = c["token"] ?: return 400 to "manca il token"
        return 200 to "ok"
    }

    private fun rubrica(c: Map<String, String>): Pair<Int, String> {
        val pbx = centralino(c) ?: return 403 to "interno o password sbagliati"
        val contatti = pbx.optJSONArray("rubrica") ?: return 404 to "nessuna rubrica"
        return 200 to JSONObject().put("contatti", contatti).toString()
    }

    private fun campi(e: HttpExchange): Map<String, String> {
        val corpo = e.requestBody.readBytes().toString(Charsets.UTF_8)
        return corpo.split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }

    private fun rispondi(e: HttpExchange, r: Pair<Int, String>) {
        val b = r.second.toByteArray()
        e.sendResponseHeaders(r.first, b.size.toLong())
        e.responseBody.use { it.write(b) }
    }
}
