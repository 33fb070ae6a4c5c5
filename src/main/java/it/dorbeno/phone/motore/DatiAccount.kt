package it.dorbeno.phone.motore

/** Un account SIP come il motore lo vuole. */
data class DatiAccount(
    val id: String,
    val nome: String,
    val interno: String,
    val utenteAuth: String,
    val password: String,
    val server: String,
    val porta: Int,
    val trasporto: String,
    val proxy: String,
    val srtp: Boolean,
    val scadenzaRegistrazione: Int,
)
