package it.dorbeno.phone.ui

import it.dorbeno.phone.CollegaUi

/** Tipo di contenuto della riga i-esima, ricavato dal suo elemento. */
private class TrasferimentoTipoContenuto(
    private val contentType: (Any) -> Any?,
    private val items: List<CollegaUi>
) : (Int) -> Any? {
    /**
     * Throws if i is outside items; contentType may return null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
