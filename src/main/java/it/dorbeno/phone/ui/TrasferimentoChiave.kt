package it.dorbeno.phone.ui

import it.dorbeno.phone.CollegaUi

/** Chiave della riga i-esima, ricavata dal suo elemento. */
private class TrasferimentoChiave(
    private val key: (Any) -> Any,
    private val items: List<CollegaUi>
) : (Int) -> Any? {
    /**
     * The key follows the item, not its position in items.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
