package it.dorbeno.phone.servizio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import it.dorbeno.phone.Telefono

/** All'accensione del telefono, con avvioAutomatico e almeno un account, parte il servizio. */
class Accensione : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        Telefono.avvia(ctx)
        if (Telefono.config.avvioAutomatico && Telefono.config.account.isNotEmpty()) {
            ServizioTelefono.avvia(ctx)
        }
    }
}
