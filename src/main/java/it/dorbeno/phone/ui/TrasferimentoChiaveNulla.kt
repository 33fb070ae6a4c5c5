package it.dorbeno.phone.ui

/** Restituisce sempre null, per qualunque elemento. */
private object TrasferimentoChiaveNulla : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
