/*
 * Handles broadcasts from the call notification buttons: it looks up the call by its id extra in
 * Telefono.chiamate, then answers, rejects or hangs up. A broadcast whose id matches no call is
 * ignored. Answering from here needs the microphone permission; without it only the call screen is
 * opened.
 */
package it.dorbeno.phone.servizio

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import it.dorbeno.phone.Telefono
import it.dorbeno.phone.servizi.Registro
import it.dorbeno.phone.ui.ChiamataActivity

/** Pulsanti della notifica: rispondi, rifiuta, riaggancia. */
class Azioni : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing extra yields -1; if no call has the id, the broadcast is dropped silently.
        val id = intent.getIntExtra(ID, -1)
        val c = Telefono.chiamate.firstOrNull { it.id == id } ?: return
        Registro.scrivi("notifica: ${intent.action} chiamata $id")
        when (intent.action) {
            ChiamataActivity.RISPONDI, ChiamataActivity.RISPONDI_VOCE -> {
                // Senza il microfono non si risponde da qui: si apre la schermata della chiamata.
                // Il video solo con RISPONDI e con il permesso della fotocamera.
                if (!ctx.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    Telefono.apriChiamata(); return
                }
                // Example: a video call answered with RISPONDI_VOCE, or without camera permission,
                // is answered audio only.
                val conVideo = c.video && intent.action == ChiamataActivity.RISPONDI &&
                        ctx.hasPermission(Manifest.permission.CAMERA)
                Telefono.rispondi(c, conVideo)
                // The call screen opens after answering, not before.
                Telefono.apriChiamata()
            }

            // Any other action matches no branch and does nothing.
            RIFIUTA -> Telefono.rifiuta(c)
            RIAGGANCIA -> Telefono.riaggancia(c)
        }
    }

    private fun Context.hasPermission(permesso: String) =
        checkSelfPermission(permesso) == android.content.pm.PackageManager.PERMISSION_GRANTED

    companion object {
        const val ID = "id"
        const val RIFIUTA = "it.dorbeno.phone.RIFIUTA"
        const val RIAGGANCIA = "it.dorbeno.phone.RIAGGANCIA"

    }
}
