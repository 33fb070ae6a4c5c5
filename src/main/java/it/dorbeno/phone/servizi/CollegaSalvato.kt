/*
 * Holds one saved colleague and converts it to and from a JSONObject; json and da use the same
 * three keys, so a saved entry reads back unchanged.
 */
package it.dorbeno.phone.servizi

import org.json.JSONObject

/** Un collega salvato: account, nome e interno. */
data class CollegaSalvato(
    var idAccount: String = "",
    var nome: String = "",
    var interno: String = ""
) {
    fun json() = JSONObject()
        .put("idAccount", idAccount).put("nome", nome).put("interno", interno)

    companion object {
        // Missing keys come back as empty strings through optString.
        fun da(o: JSONObject) = CollegaSalvato(
            idAccount = o.optString("idAccount"),
            nome = o.optString("nome"),
            interno = o.optString("interno")
        )
    }
}
