package it.dorbeno.phone.servizi

/**
 * The codec lists are null when the file has no such key.
 */
data class ImportEfphone(
    val pbx: String,
    val account: List<AccountSalvato>,
    val colleghi: List<Pair<String, String>>,   // nome, interno: dalla sezione "blf"
    val codecAudio: List<String>?,
    val codecVideo: List<String>?,
    val rubrica: List<Contatto>? = null,        // solo se il file porta la rubrica
)
