package it.dorbeno.phone.servizi

/** Un contatto: nome, azienda, origine, account e numeri. */
data class Contatto(
    val nome: String,
    val azienda: String,
    val origine: String,
    val idAccount: String,
    val numeri: List<NumeroContatto>
) {
    /** Vero se il testo compare nel nome o nell'azienda, o se le sue cifre (almeno due) compaiono in un numero. */
    fun trova(testo: String): Boolean {
        val n = testo.trim()
        // Blank search text matches every contact.
        if (n.isEmpty()) return true
        // Separators are ignored on both sides: "333 12" gives "33312", which is found in "+39
        // 33312".
        val cifre = n.filter { it.isDigit() }
        return nome.contains(n, ignoreCase = true) || azienda.contains(n, ignoreCase = true) ||
            (cifre.length >= 2 && numeri.any { it.numero.filter(Char::isDigit).contains(cifre) })
    }
}
