package it.dorbeno.phone.motore

/** Un evento di chiamata. */
data class EventoChiamata(
    val idChiamata: Int,
    val idAccount: String,
    val fase: FaseChiamata,
    val numero: String = "",
    val nomeRemoto: String = "",
    val inEntrata: Boolean = false,
    val video: Boolean = false,
    val fotocamera: Boolean = false,
    val codec: String = "",
    val motivo: String = "",
)
