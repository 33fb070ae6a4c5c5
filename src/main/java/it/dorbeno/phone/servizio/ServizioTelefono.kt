package it.dorbeno.phone.servizio

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import android.os.PowerManager
import androidx.core.content.ContextCompat
import it.dorbeno.phone.Telefono
import it.dorbeno.phone.servizi.Registro

/**
 * Il servizio in primo piano che tiene l'app pronta a ricevere le chiamate: mostra la
 * notifica fissa, segue i cambi di rete e il risveglio del telefono.
 */
class ServizioTelefono : Service() {

    private var primaRete = true
    private var sveglio: PowerManager.WakeLock? = null

    // Ogni rete nuova dopo la prima: le registrazioni ripartono dal nuovo indirizzo.
    private val rete = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (primaRete) primaRete = false
            else {
                Registro.scrivi("rete cambiata")
                Telefono.reteCambiata()
            }
        }
    }

    // Il telefono esce dal riposo (Doze): si rinnovano le registrazioni.
    private val riposo = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, i: Intent) {
            if (!getSystemService(PowerManager::class.java).isDeviceIdleMode) Telefono.sveglia()
        }
    }

    override fun onCreate() {
        super.onCreate()
        Telefono.avvia(this)
        startForeground(Notifiche.ID_SERVIZIO, Notifiche.servizio(this))
        istanza = this
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(rete)
        ContextCompat.registerReceiver(this, riposo,
            IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        tieniSveglio()
        Registro.scrivi("servizio avviato")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        istanza = null
        runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(rete) }
        runCatching { unregisterReceiver(riposo) }
        sveglio?.let { if (it.isHeld) it.release() }
        sveglio = null
        super.onDestroy()
    }

    /** Con sempreSveglio il processore resta acceso finché il servizio gira. */
    private fun tieniSveglio() {
        if (Telefono.config.sempreSveglio && sveglio == null) {
            sveglio = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DorbeNoPhone:sveglio")
                .also { it.acquire() }
        } else if (!Telefono.config.sempreSveglio) {
            sveglio?.let { if (it.isHeld) it.release() }
            sveglio = null
        }
    }

    companion object {
        private var istanza: ServizioTelefono? = null

        fun avvia(ctx: Context) {
            try {
                ctx.startForegroundService(Intent(ctx, ServizioTelefono::class.java))
            } catch (e: Exception) {
                Registro.scrivi("avvio servizio", e)
            }
        }

        /** Rinfresca la notifica fissa e quella della chiamata in arrivo. */
        fun aggiorna(ctx: Context) {
            istanza?.let { s ->
                s.tieniSveglio()
                try {
                    ctx.getSystemService(NotificationManager::class.java)
                        .notify(Notifiche.ID_SERVIZIO, Notifiche.servizio(ctx))
                } catch (e: SecurityException) {
                    // Senza permesso la notifica non si mostra.
                }
            }
            Notifiche.arrivo(ctx)
        }
    }
}
