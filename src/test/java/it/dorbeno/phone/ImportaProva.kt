/*
 * Checks how .efphone files are imported. The example file goes through MainActivity and must
 * produce accounts, colleagues and codecs. A broken file must be refused with a message. The last
 * test applies FileEfphone.leggi directly to the file rules: version, missing accounts, missing
 * extension or address, and defaults.
 */
package it.dorbeno.phone

import it.dorbeno.phone.servizi.FileEfphone
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class ImportaProva {

    @Test
    fun ilFileDiEsempioPortaAccountColleghiECodec() {
        val a = Banco.apri().get()
        Banco.vedi(a, "Configurazione importata", "Configurati 2 account")
        // Reads config.json straight from app storage, so the check covers what was actually
        // written.
        val config = JSONObject(File(Telefono.ctx.filesDir, "config.json").readText())
        val account = config.getJSONArray("account")
        assertEquals(listOf("201", "202"), (0 until account.length()).map { account.getJSONObject(it).getString("interno") })
        assertEquals("[\"opus\",\"pcma\",\"pcmu\"]", config.getJSONArray("codecAudio").toString())
        // Ogni account vede gli altri due interni del blf, non sé stesso.
        assertEquals(4, config.getJSONArray("colleghi").length())
    }

    @Test
    fun unFileRovinatoNonSiImporta() {
        val f = File.createTempFile("rovinato", ".efphone").apply { writeText("non sono json") }
        val a = Banco.apri(f).get()
        Banco.vedi(a, "File non importato", "non è una configurazione")
    }

    @Test
    fun leRegoleDelFile() {
        // Returns the exception message, or an empty string when parsing succeeds, so the contains
        // checks fail if the input is wrongly accepted.
        fun errore(testo: String) = runCatching { FileEfphone.leggi(testo) }.exceptionOrNull()?.message ?: ""
        assertTrue(errore("""{"formato": 2, "account": []}""").contains("versione più nuova"))
        assertTrue(errore("""{"pbx": "pbx.lan"}""").contains("non ci sono account"))
        // This account has an extension but no server, and there is no pbx to fall back on, so it
        // must be refused.
        assertTrue(errore("""{"account": [{"interno": "201"}]}""").contains("manca l'interno o l'indirizzo"))
        // BOM, numeri come testo, server dal pbx, nome e codici di servizio predefiniti.
        val f = FileEfphone.leggi("\uFEFF" + """{"pbx": "pbx.lan", "account": [{"interno": 201, "trasporto": "TLS"}]}""")
        val acc = f.account.single()
        // The expected order is extension, server, name, transport, pickup code, voicemail code;
        // the transport given as TLS comes back lowercase.
        assertEquals(listOf("201", "pbx.lan", "Interno 201", "tls", "*8", "*97"),
            listOf(acc.interno, acc.server, acc.nome, acc.trasporto, acc.codicePickup, acc.codiceSegreteria))
        // With no codec list in the file, codecAudio stays null rather than becoming an empty
        // list.
        assertEquals(null, f.codecAudio)
    }
}
