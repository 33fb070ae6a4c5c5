package it.dorbeno.phone.servizi

import it.dorbeno.phone.motore.DatiAccount
import java.util.UUID
import org.json.JSONObject

/** Un account SIP salvato nella configurazione, con i codici di servizio del centralino. */
data class AccountSalvato(
    var id: String = UUID.randomUUID().toString(),
    var nome: String = "",
    var interno: String = "",
    var utenteAuth: String = "",
    var password: String = "",
    var server: String = "",
    var porta: Int = 5060,
    var trasporto: String = "udp",
    var proxy: String = "",
    var srtp: Boolean = false,
    var registrazioneSec: Int = 300,
    var codicePickup: String = "*8",
    var codiceSegreteria: String = "*97",
    var codicePickupDiretto: String = "**",
    var attivo: Boolean = true,
    var predefinito: Boolean = false,
) {
    /** Come AccountUi.etichetta: "Interno 201" senza nome, sennò "Ufficio · 201". */
    val etichetta: String
        get() = if (nome.isBlank()) "Interno $interno" else "$nome · $interno"

    /** L'account come lo vuole il motore; senza utente di autenticazione vale l'interno. */
    fun perMotore() = DatiAccount(
        id, nome, interno, utenteAuth.ifEmpty { interno }, password, server, porta,
        trasporto, proxy, srtp, registrazioneSec)

    fun json(): JSONObject = JSONObject()
        .put("id", id).put("nome", nome).put("interno", interno)
        .put("utenteAuth", utenteAuth).put("password", password)
        .put("server", server).put("porta", porta).put("trasporto", trasporto)
        .put("proxy", proxy).put("srtp", srtp).put("registrazioneSec", registrazioneSec)
        .put("codicePickup", codicePickup).put("codiceSegreteria", codiceSegreteria)
        .put("codicePickupDiretto", codicePickupDiretto)
        .put("attivo", attivo).put("predefinito", predefinito)

    companion object {
        fun da(o: JSONObject) = AccountSalvato(
            id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
            nome = o.optString("nome"), interno = o.optString("interno"),
            utenteAuth = o.optString("utenteAuth"), password = o.optString("password"),
            server = o.optString("server"), porta = o.optInt("porta", 5060),
            trasporto = o.optString("trasporto", "udp"), proxy = o.optString("proxy"),
            srtp = o.optBoolean("srtp", false),
            registrazioneSec = o.optInt("registrazioneSec", 300),
            codicePickup = o.optString("codicePickup", "*8"),
            codiceSegreteria = o.optString("codiceSegreteria", "*97"),
            codicePickupDiretto = o.optString("codicePickupDiretto", "**"),
            attivo = o.optBoolean("attivo", true),
            predefinito = o.optBoolean("predefinito", false),
        )
    }
}
