package it.dorbeno.phone.servizio

/** Dove suona la chiamata; [nome] è l'etichetta della schermata di chiamata. */
enum class UscitaAudio(val nome: String) {
    Auricolare("Auricolare"),
    Altoparlante("Altoparlante"),
    Cuffia("Cuffia"),
    Bluetooth("Bluetooth"),
}
