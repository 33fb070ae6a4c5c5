/*
 * Routes call audio to the earpiece, speaker, wired headset or Bluetooth, and plays the ringtone,
 * vibration or call-waiting tone for incoming calls. inizioChiamata takes transient audio focus,
 * switches to communication mode and picks an output from uscite(). scegli applies the output with
 * setCommunicationDevice on API 31+ or with the speakerphone and SCO switches on older versions,
 * then publishes it in the Compose state uscita. fineChiamate reverses routing, mode and focus,
 * and the focus field doubles as the marker that call audio is active. squilla owns the ringing
 * resources until ferma releases them, and squilla always calls ferma first.
 */
package it.dorbeno.phone.servizio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.dorbeno.phone.servizi.Registro

/** Instradamento dell'audio della chiamata, suoneria e vibrazione.
 *  Da Android 12 l'uscita si sceglie con setCommunicationDevice(). */
class Audio(private val ctx: Context) {
    private val am = ctx.getSystemService(AudioManager::class.java)

    /**
     * Non-null while call audio is set up: inizioChiamata returns early while it is set and
     * fineChiamate clears it.
     */
    private var focus: AudioFocusRequest? = null
    /**
     * The three fields below hold whatever squilla started, so ferma can stop exactly those.
     */
    private var suoneria: Ringtone? = null
    private var vibrazione: Vibrator? = null
    private var avvisoAttesa: ToneGenerator? = null

    /** Uscita corrente, come stato Compose. */
    var uscita by mutableStateOf(UscitaAudio.Auricolare)
        /**
         * The UI can only observe the output; it changes through scegli, or is reset by
         * fineChiamate.
         */
        private set

    fun inizioChiamata(video: Boolean) {
        // A second call start while focus is held does nothing, so the current routing is kept.
        if (focus != null) return
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        ).build().also { am.requestAudioFocus(it) }
        // Communication mode is set after the focus request and before routing; fineChiamate
        // restores MODE_NORMAL.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        // Priority is Bluetooth, then wired headset, then speaker for video calls, then earpiece;
        // a video call with a headset plugged in and no Bluetooth goes to Cuffia, not
        // Altoparlante.
        val disponibili = uscite()
        scegli(
            when {
                UscitaAudio.Bluetooth in disponibili -> UscitaAudio.Bluetooth
                UscitaAudio.Cuffia in disponibili -> UscitaAudio.Cuffia
                video -> UscitaAudio.Altoparlante
                else -> UscitaAudio.Auricolare
            }
        )
    }

    fun fineChiamate() {
        // On API 31+ clearing the communication device hands routing back to the system; older
        // versions turn off speaker and SCO instead.
        if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
        else {
            @Suppress("DEPRECATION") run {
                am.isSpeakerphoneOn = false
                if (am.isBluetoothScoOn) {
                    am.stopBluetoothSco(); am.isBluetoothScoOn = false
                }
            }
        }
        am.mode = AudioManager.MODE_NORMAL
        // Focus is abandoned and nulled so the next inizioChiamata runs in full.
        focus?.let { am.abandonAudioFocusRequest(it) }; focus = null
        uscita = UscitaAudio.Auricolare
    }

    /** Canali che il sistema dichiara attualmente disponibili. */
    fun uscite(): List<UscitaAudio> {
        // Earpiece and speaker start in every list; Cuffia and Bluetooth are added only when a
        // matching output device is present.
        val out = mutableListOf(UscitaAudio.Auricolare, UscitaAudio.Altoparlante)
        val dispositivi = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        if (dispositivi.any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_USB_HEADSET
            }
        ) out += UscitaAudio.Cuffia
        if (dispositivi.any {
                // BLE headsets count only on API 31+, where that device type exists.
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        (Build.VERSION.SDK_INT >= 31 && it.type == AudioDeviceInfo.TYPE_BLE_HEADSET)
            }
        ) out += UscitaAudio.Bluetooth
        // Con le cuffie collegate l'auricolare non si offre.
        if (UscitaAudio.Cuffia in out) out -= UscitaAudio.Auricolare
        // Example: wired headset plugged in with no Bluetooth gives [Altoparlante, Cuffia].
        return out
    }

    fun scegli(u: UscitaAudio) {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                // Each output maps to the device types that satisfy it; the first available
                // communication device of one of those types is used.
                val tipi = when (u) {
                    UscitaAudio.Auricolare -> listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                    UscitaAudio.Altoparlante -> listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    UscitaAudio.Cuffia -> listOf(
                        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET,
                        AudioDeviceInfo.TYPE_WIRED_HEADSET
                    )

                    UscitaAudio.Bluetooth -> listOf(
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET
                    )
                }
                val dispositivo = am.availableCommunicationDevices.firstOrNull { it.type in tipi }
                // With no matching device, for example Bluetooth chosen after it disconnected, the
                // communication device is cleared and the system picks the route.
                if (dispositivo != null) am.setCommunicationDevice(dispositivo)
                else am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION") run {
                    // Bluetooth starts SCO; any other choice stops SCO if it is on, and only
                    // Altoparlante turns the speaker on, so earpiece and headset both rely on
                    // speaker off.
                    if (u == UscitaAudio.Bluetooth) {
                        am.startBluetoothSco(); am.isBluetoothScoOn = true
                    } else if (am.isBluetoothScoOn) {
                        am.stopBluetoothSco(); am.isBluetoothScoOn = false
                    }
                    am.isSpeakerphoneOn = u == UscitaAudio.Altoparlante
                }
            }
            // Reached only when routing threw nothing; on failure the error is logged and the
            // previous value stays.
            uscita = u
        } catch (e: Exception) {
            Registro.scrivi("uscita audio $u", e)
        }
    }

    /**
     * Suoneria e vibrazione secondo la modalità del telefono, fino a ferma().
     * Con un'altra chiamata in corso si sente solo il tono di avviso di chiamata,
     * sul flusso della chiamata.
     */
    fun squilla(altraChiamataInCorso: Boolean) {
        // Stops earlier ringing so repeated squilla calls never stack sounds or vibrations.
        ferma()
        if (altraChiamataInCorso) {
            try {
                // Call-waiting tone on the voice call stream at volume 70 (ToneGenerator range
                // 0–100), lasting 3000 ms and played once.
                avvisoAttesa = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70).apply {
                    startTone(ToneGenerator.TONE_SUP_CALL_WAITING, 3000)
                }
            } catch (e: Exception) {
                Registro.scrivi("avviso di chiamata", e)
            }
            // With another call active, ringtone and vibration are skipped entirely.
            return
        }
        // NORMAL gives ringtone and vibration, VIBRATE gives vibration only, SILENT gives neither.
        val modo = am.ringerMode
        if (modo == AudioManager.RINGER_MODE_NORMAL) try {
            // Falls back to the system default ringtone when no user ringtone is set.
            val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            RingtoneManager.getRingtone(ctx, uri)?.let { r ->
                r.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                // Looping is available only from API 28; earlier versions play the ringtone once.
                if (Build.VERSION.SDK_INT >= 28) r.isLooping = true
                r.play(); suoneria = r
            }
        } catch (e: Exception) {
            Registro.scrivi("suoneria", e)
        }
        if (modo != AudioManager.RINGER_MODE_SILENT) try {
            // VibratorManager exists from API 31; older versions fetch Vibrator directly.
            val v = if (Build.VERSION.SDK_INT >= 31) ctx.getSystemService(VibratorManager::class.java).defaultVibrator
            else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
            // Pattern: 0 ms delay, 800 ms on, 1200 ms off, repeating from index 0 until cancel()
            // in ferma.
            v.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 800, 1200), 0),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
            )
            vibrazione = v
        } catch (e: Exception) {
            Registro.scrivi("vibrazione", e)
        }
    }

    /** Ferma tutto quanto sopra (lasciando il focus della chiamata). */
    fun ferma() {
        // Each release is wrapped separately so one failure cannot block the others, and each
        // field is nulled regardless; audio focus is left untouched.
        runCatching { suoneria?.stop() }; suoneria = null
        runCatching { vibrazione?.cancel() }; vibrazione = null
        runCatching { avvisoAttesa?.release() }; avvisoAttesa = null
    }
}
