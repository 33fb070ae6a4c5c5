/*
 * Builds the app's notifications from the calls in Telefono.chiamate: creaCanali sets up the
 * channels, servizio returns the fixed notification (showing the active call if any), arrivo posts
 * or cancels the incoming-call notification, and chiamataPersa reports missed calls. Each
 * PendingIntent gets its own request code, since with FLAG_UPDATE_CURRENT an Intent matching an
 * existing one by code and filter would have its extras replaced. Incoming notifications route
 * answers through Azioni when the device is locked and through ChiamataActivity otherwise.
 */
package it.dorbeno.phone.servizio

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import it.dorbeno.phone.ChiamataUi
import it.dorbeno.phone.R
import it.dorbeno.phone.Recente
import it.dorbeno.phone.Telefono
import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.servizi.Registro
import it.dorbeno.phone.ui.ChiamataActivity
import it.dorbeno.phone.ui.MainActivity

/** Notifiche del servizio: connessione, chiamate in arrivo, in corso e perse. */
object Notifiche {
    /**
     * Fixed ids: reposting with the same id replaces a notification, and cancel uses it to remove
     * it.
     */
    const val ID_SERVIZIO = 1
    private const val ID_PERSE = 2
    private const val ID_ARRIVO = 3

    /**
     * Channel ids; once a channel exists, Android keeps its user-visible settings such as sound
     * and importance on later creation calls.
     */
    private const val CANALE_SERVIZIO = "servizio"
    private const val CANALE_ARRIVO = "arrivo"
    private const val CANALE_CORSO = "corso"
    private const val CANALE_PERSE = "perse"

    // Colore d'accento delle notifiche.
    private const val BLU = 0xFF0071BC.toInt()

    /** Crea i quattro canali; quello delle chiamate in arrivo non ha suono né vibrazione propri. */
    fun creaCanali(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CANALE_SERVIZIO, "Connessione al centralino", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Notifica fissa: serve ad Android per tenere l'app pronta a ricevere le chiamate"
                setShowBadge(false)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CANALE_ARRIVO, "Chiamate in arrivo", NotificationManager.IMPORTANCE_HIGH).apply {
                // The notification itself stays silent and does not vibrate, so it adds no sound
                // of its own to ringing played separately.
                setSound(null, null)
                enableVibration(false)
                @Suppress("DEPRECATION")
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CANALE_CORSO, "Chiamata in corso", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CANALE_PERSE, "Chiamate perse", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /**
     * Immutable, and updating extras when an identical PendingIntent already exists.
     */
    private fun attivita(ctx: Context, codice: Int, i: Intent) =
        PendingIntent.getActivity(ctx, codice, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Broadcast to Azioni carrying the action and call id; the action is part of Intent matching,
     * so different actions never collide.
     */
    private fun azione(ctx: Context, codice: Int, azione: String, id: Int) =
        PendingIntent.getBroadcast(
            ctx, codice,
            Intent(ctx, Azioni::class.java).setAction(azione).putExtra(Azioni.ID, id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    // Apre la schermata principale.
    private fun apriApp(ctx: Context): PendingIntent {
        return attivita(
            ctx, 10,
            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
    }

    /** Notifica fissa del servizio: la chiamata in corso se c'è, altrimenti il riepilogo degli account. */
    fun servizio(ctx: Context): Notification {
        // Tra le chiamate che non squillano, preferisce l'ultima non in attesa.
        val attive = Telefono.chiamate.filter { !squilla(it) }
        // Example: [A active, B on hold, C incoming ringing] leaves attive [A, B] and picks A;
        // with only B on hold, B is shown.
        val corso = attive.lastOrNull { it.fase != FaseChiamata.InAttesa } ?: attive.lastOrNull()
        // When a call is active, that call's notification is returned in place of the summary.
        if (corso != null) return inCorso(ctx, corso)
        return NotificationCompat.Builder(ctx, CANALE_SERVIZIO)
            .setSmallIcon(R.drawable.ic_notifica)
            .setColor(BLU)
            .setContentTitle("Emme Effe Phone")
            .setContentText(Telefono.riepilogoAccount())
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(apriApp(ctx))
            .build()
    }

    // Il chiamante per CallStyle; senza titolo è "Sconosciuto".
    private fun persona(c: ChiamataUi): Person {
        val titolo = c.titolo.ifEmpty { "Sconosciuto" }
        return Person.Builder()
            .setName(titolo).setImportant(true).build()
    }

    /**
     * Only incoming ringing calls count; outgoing calls in any phase do not.
     */
    private fun squilla(c: ChiamataUi) = c.inEntrata && c.fase == FaseChiamata.Squilla

    /** Mostra la notifica dell'ultima chiamata in arrivo che squilla, o la toglie se non ce ne sono. */
    fun arrivo(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // With nothing ringing, the incoming notification is cancelled and nothing is posted.
        val arrivo = Telefono.chiamate.lastOrNull { squilla(it) } ?: run {
            nm.cancel(ID_ARRIVO); return
        }
        // Lock state is read at posting time and fixes how the answer buttons are routed until
        // arrivo runs again.
        val bloccato = ctx.getSystemService(KeyguardManager::class.java).isKeyguardLocked
        try {
            // Posting errors are logged and not rethrown.
            nm.notify(ID_ARRIVO, inArrivo(ctx, arrivo, bloccato))
        } catch (e: Exception) {
            Registro.scrivi("notifica chiamata in arrivo", e)
        }
    }

    private fun inArrivo(ctx: Context, c: ChiamataUi, bloccato: Boolean): Notification {
        // Request codes: 20 open, 21 answer, 22 reject, 23 voice only; when locked, answers use 31
        // and 33, distinct from inCorso's 31 because their actions differ.
        val apri = attivita(
            ctx, 20, Intent(ctx, ChiamataActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
            )
        )
        val risposta = inArrivoRisposta(bloccato, ctx, c, 21, ChiamataActivity.RISPONDI)
        val rifiuto = azione(ctx, 22, Azioni.RIFIUTA, c.id)
        // Example: nome "Ufficio", numero "100" gives "100 · <account>"; empty nome or nome equal
        // to numero gives just the account name.
        val riga2 = buildString {
            // Il numero si aggiunge solo se il nome è diverso dal numero.
            if (c.nome.isNotEmpty() && c.nome != c.numero) append("${c.numero} · ")
            append(c.nomeAccount)
        }
        val b = NotificationCompat.Builder(ctx, CANALE_ARRIVO)
            .setSmallIcon(R.drawable.ic_notifica)
            .setColor(BLU)
            .setContentTitle(if (c.video) "Videochiamata da ${c.titolo}" else c.titolo)
            .setContentText(riga2)
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setFullScreenIntent(apri, true)
            .setContentIntent(apri)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(persona(c), rifiuto, risposta))

        // Per le videochiamate, un pulsante in più per rispondere solo con la voce.
        if (c.video) b.addAction(
            R.drawable.ic_notifica, "Solo voce",
            inArrivoRisposta(bloccato, ctx, c, 23, ChiamataActivity.RISPONDI_VOCE)
        )
        return b.build()
    }

    /** Con lo schermo bloccato la risposta passa da Azioni; altrimenti apre ChiamataActivity con l'azione. */
    private fun inArrivoRisposta(bloccato: Boolean, context: Context, ui: ChiamataUi, codice: Int, action: String):
            PendingIntent {
        // Locked: a broadcast to Azioni with code 10+codice; unlocked: ChiamataActivity receives
        // the action and call id.
        return if (bloccato) azione(context, 10 + codice, action, ui.id)
        else attivita(
            context, codice, Intent(context, ChiamataActivity::class.java)
                .setAction(action).putExtra(Azioni.ID, ui.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun inCorso(ctx: Context, c: ChiamataUi): Notification {
        val apri = attivita(
            ctx, 30, Intent(ctx, ChiamataActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        val chiudi = azione(ctx, 31, Azioni.RIAGGANCIA, c.id)
        val b = NotificationCompat.Builder(ctx, CANALE_CORSO)
            .setSmallIcon(R.drawable.ic_notifica)
            .setColor(BLU)
            .setContentTitle(c.titolo)
            .setContentText(
                when (c.fase) {
                    FaseChiamata.InAttesa -> "In attesa"
                    FaseChiamata.InUscita -> "Sto chiamando…"
                    else -> c.nomeAccount
                }
            )
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(apri)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(persona(c), chiudi))

        // Cronometro dal momento della risposta, convertito da elapsedRealtime all'ora di sistema.
        val connesso = c.risposta
        // risposta is on the elapsedRealtime clock; answered at 100000 with elapsedRealtime now
        // 160000 gives when = now − 60000 ms, so the chronometer reads 1:00.
        if (connesso != null) b.setUsesChronometer(true).setWhen(
            System.currentTimeMillis() - (SystemClock.elapsedRealtime() - connesso)
        )
        return b.build()
    }

    /** Notifica di chiamata persa; il tocco apre la scheda dei recenti. */
    fun chiamataPersa(ctx: Context, r: Recente) {
        // Example: "Ufficio" and "100" give "Ufficio (100)"; an empty nome gives "100"; nome equal
        // to numero gives the number once.
        val nomi = r.nome.ifEmpty { r.numero } +
                if (r.nome.isNotEmpty() && r.nome != r.numero) " (${r.numero})" else ""
        val notifica = NotificationCompat.Builder(ctx, CANALE_PERSE)
            .setSmallIcon(R.drawable.ic_notifica)
            .setColor(BLU)
            .setContentTitle("Chiamata persa")
            .setContentText("${nomi} · ${r.nomeAccount}")
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setContentIntent(
                attivita(
                    ctx, 40,
                    Intent(ctx, MainActivity::class.java)
                        .putExtra(MainActivity.SCHEDA, "recenti").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                )
            )
            .setNumber(Telefono.chiamatePerse)
            .build()
        // Only SecurityException is caught; other posting errors propagate to the caller.
        try {
            ctx.getSystemService(NotificationManager::class.java).notify(ID_PERSE, notifica)
        } catch (e: SecurityException) {
            // Senza permesso la notifica non si mostra.
        }
    }

    fun togliPerse(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).cancel(ID_PERSE)
    }

    fun togliArrivo(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).cancel(ID_ARRIVO)
    }
}
