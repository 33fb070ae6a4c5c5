package it.dorbeno.phone

// Una riga della cronologia per l'interfaccia.
data class Recente(
    val nome: String,
    val numero: String,
    val nomeAccount: String,
    val idAccount: String,
    val quando: Long,
    val secondi: Int,
    val video: Boolean,
    val tipo: TipoRecente,
)
