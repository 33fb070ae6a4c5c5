package it.dorbeno.phone

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import it.dorbeno.phone.servizi.Registro
import it.dorbeno.phone.servizio.Notifiche

// Versione scritta nel registro all'avvio.
private const val VERSIONE_APP = "0.2.8"

// Classe dell'applicazione: avvia il registro, i canali delle notifiche e il
// telefono, e tiene conto di quando l'app è in primo piano.
class App : Application() {

    // Quante Activity sono avviate e non ancora fermate: serve a sapere se
    // l'app è in primo piano.
    private var visibili = 0

    override fun onCreate() {
        super.onCreate()
        // Il registro prima di tutto il resto: così anche l'avvio finisce nel file.
        Registro.avvia(this)
        // Versione dell'app e dispositivo su cui gira.
        Registro.scrivi(
            "avvio Emme Effe Phone Android $VERSIONE_APP (Android ${Build.VERSION.RELEASE}, " +
                "${Build.MANUFACTURER} ${Build.MODEL})"
        )

        // Una chiusura improvvisa viene scritta nel registro, poi passa al
        // gestore di default che chiude il processo come prima.
        val gestoreDiDefault = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured first so the crash is logged and then handed on,
        // keeping the default process shutdown.
        Thread.setDefaultUncaughtExceptionHandler { thread, errore ->
            Registro.scrivi("CHIUSURA IMPROVVISA (thread ${thread.name})", errore)
            // If there was no previous handler, nothing is called after logging.
            gestoreDiDefault?.uncaughtException(thread, errore)
        }

        // I canali delle notifiche vanno creati prima di usarli.
        Notifiche.creaCanali(this)

        // Tiene aggiornato Telefono.inPrimoPiano in base alle Activity visibili.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) {
                visibili++
                Telefono.inPrimoPiano = true
            }

            override fun onActivityStopped(a: Activity) {
                // A count rather than a flag because, when moving between activities, the new one
                // starts before the old one stops, so visibili stays above zero.
                visibili--
                Telefono.inPrimoPiano = visibili > 0
            }

            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })

        // Started last, once logging, notification channels and the foreground tracking are
        // already in place.
        Telefono.avvia(this)
    }
}
