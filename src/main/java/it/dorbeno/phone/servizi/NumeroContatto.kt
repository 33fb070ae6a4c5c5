package it.dorbeno.phone.servizi

/** Un numero della rubrica con il suo tipo. */
data class NumeroContatto(val tipo: String, val numero: String)
