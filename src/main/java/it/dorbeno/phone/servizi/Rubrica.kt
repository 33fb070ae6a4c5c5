package it.dorbeno.phone.servizi

import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * La rubrica: affianca i contatti (di interni e centralino) che leggiamo dal
 * centralino a quelli già presenti nel telefono.
 *
 * Il flusso è:
 *   1. Centralino → scarichiamo la rubrica e la salviamo nel file privato
 *      dell'app.
 *   2. Telefono → leggiamo la rubrica del telefono (servono i permessi
 *      di lettura).
 *   3. Lookup: dato un numero, restituiamo il nome del primo contatto
 *      che ce l'ha.
 */
object Rubrica {

    private fun file(ctx: Context) = File(ctx.filesDir, "rubrica-centralino.json")

    /** Carica la rubrica del centralino così come l'abbiamo scaricata. */
    fun caricaCentralino(ctx: Context): List<Contatto> {
        return try {
            // A missing file reads as an empty list; a corrupt one is logged and also yields an
            // empty list.
            val txt = file(ctx).takeIf { it.exists() }?.readText() ?: "[]"
            val arr = JSONArray(txt)
            (0 until arr.length()).map { da(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            Registro.scrivi("rubrica centralino", e)
            emptyList()
        }
    }

    /** Salva la rubrica del centralino nel file privato dell'app. */
    fun salvaCentralino(ctx: Context, contatti: List<Contatto>) {
        val arr = JSONArray(contatti.map { json(it) })
        file(ctx).writeText(arr.toString())
    }

    /**
     * Vai al centralino e scarica la rubrica.
     * Ritorna la lista o `null` se il centralino risponde 404.
     * Lancia un'eccezione se fallisce la rete o il centralino risponde con un errore.
     */
    @Throws(IOException::class, JSONException::class)
    fun scaricaDalCentralino(a: AccountSalvato): List<Contatto>? {
        val (codice, testo) = Centralino.post(a, "rubrica.php")
        if (codice == 404) return null
        if (codice == 403) error("il centralino non accetta interno e password")
        if (codice !in 200..299) error("risposta $codice dal centralino")
        // A reply without "contatti" gives an empty list, not an error.
        val json = JSONObject(testo).optJSONArray("contatti") ?: JSONArray()
        return daJson(json, a.id)
    }

    /**
     * Estrae la lista dei Contatto dal JSON ricevuto dal centralino,
     * tenendo solo i contatti con almeno un numero non vuoto.
     */
    @Throws(JSONException::class)
    fun daJson(elenco: JSONArray, idAccount: String): List<Contatto> =
        (0 until elenco.length()).map {
            val o = elenco.getJSONObject(it)
            val a = o.optJSONArray("numeri") ?: JSONArray()
            Contatto(
                nome = o.optString("nome"),
                azienda = o.optString("azienda"),
                origine = if (o.optString("tipo") == "interno") "interno" else "centralino",
                idAccount = idAccount,
                numeri = (0 until a.length()).map { k ->
                    NumeroContatto(a.getJSONObject(k).optString("tipo"),
                                   a.getJSONObject(k).optString("numero").trim())
                }.filter { it.numero.isNotBlank() })
        }.filter { it.numeri.isNotEmpty() }

    /** Legge i contatti presenti nella rubrica del telefono. */
    fun contattiTelefono(ctx: Context): List<Contatto> {
        // Without READ_CONTACTS this returns an empty list instead of throwing.
        if (ctx.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) return emptyList()
        // Keyed by CONTACT_ID so the several Phone rows of one contact merge; the name comes from
        // its first row.
        val byId = mutableMapOf<Long, Pair<String, MutableList<NumeroContatto>>>()
        try {
            ctx.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL),
                null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val nome = c.getString(1) ?: ""
                    // A row without a number is skipped before getOrPut, so contacts with no
                    // numbers never reach the result.
                    val num = c.getString(2)?.trim() ?: continue
                    val tipo = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        ctx.resources, c.getInt(3), c.getString(4) ?: "").toString()
                    val entry = byId.getOrPut(id) { nome to mutableListOf() }
                    // Evita duplicati dello stesso numero scritto in modo diverso
                    if (entry.second.none { it.numero.filter { ch -> ch.isDigit() || ch == '+' } ==
                                            num.filter { ch -> ch.isDigit() || ch == '+' } })
                        entry.second.add(NumeroContatto(tipo, num))
                }
            }
        } catch (e: Exception) { Registro.scrivi("contatti del telefono", e) }
        return byId.values.map { Contatto(it.first, "", "telefono", "", it.second) }
    }

    /**
     * Cerca il nome di un numero nella rubrica (centralino + interni + telefono).
     * Confronta le ultime cifre per accettare numeri in formati diversi
     * e interni brevi.
     */
    fun nomeDi(contatti: List<Contatto>, numero: String): String {
        val cifre = numero.filter { it.isDigit() }
        // Returns "" for fewer than 2 digits, so the caller gets the same value as for no match.
        if (cifre.length < 2) return ""                  // niente numeri spuri
        val ultime = cifre.takeLast(9)                   // confronto sui 9 finali
        // The first contact in list order wins, so the order of contatti decides priority when two
        // share a number. A missing nome falls back to azienda.
        return contatti.firstOrNull { c ->
            c.numeri.any { n ->
                val d = n.numero.filter { it.isDigit() }
                // Match on the full digit string, or by suffix once at least 6 digits are left.
                // "+39 02 1234 5678" gives "390212345678" and tail "212345678", so a stored "02
                // 12345678" ("0212345678") matches. A short extension like "204" matches only
                // exactly.
                d == cifre || (ultime.length >= 6 && d.endsWith(ultime))
            }
        }?.let { if (it.nome.isNotEmpty()) it.nome else it.azienda } ?: ""
    }

    private fun json(c: Contatto) = JSONObject()
        .put("nome", c.nome).put("azienda", c.azienda)
        .put("origine", c.origine).put("idAccount", c.idAccount)
        .put("numeri", JSONArray(c.numeri.map {
            JSONObject().put("tipo", it.tipo).put("numero", it.numero) }))

    /**
     * Must read the same keys json() writes; numbers are taken as stored, without trim or
     * filtering.
     */
    private fun da(o: JSONObject): Contatto {
        val a = o.optJSONArray("numeri") ?: JSONArray()
        return Contatto(
            nome = o.optString("nome"), azienda = o.optString("azienda"),
            origine = o.optString("origine"), idAccount = o.optString("idAccount"),
            numeri = (0 until a.length()).map { NumeroContatto(
                a.getJSONObject(it).optString("tipo"),
                a.getJSONObject(it).optString("numero")) })
    }
}
