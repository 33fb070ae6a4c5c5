package it.dorbeno.phone

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import centralino.PagineCentralino
import it.dorbeno.phone.motore.StatoAccount
import it.dorbeno.phone.ui.MainActivity
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Il banco di prova comune: il centralino sostituto, i permessi, l'attesa dei due thread. */
object Banco {
    val esempio = File("stubs/esempio.efphone")
    private var centralino: PagineCentralino? = null

    /** Le pagine del centralino su 127.0.0.1:80, una volta per processo. */
    fun centralino(): PagineCentralino = centralino ?: PagineCentralino().avvia().also { centralino = it }

    fun concediPermessi() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS)

    /** Fa girare il thread principale finché la condizione è vera (al più [secondi]). */
    fun aspetta(secondi: Int = 10, condizione: () -> Boolean) {
        val fine = System.currentTimeMillis() + secondi * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condizione()) return
            check(System.currentTimeMillis() < fine) { "condizione non raggiunta in $secondi s" }
            Thread.sleep(20)
        }
    }

    /** Apre MainActivity con il file di configurazione, come lo apre il telefono. */
    fun apri(file: File = esempio): ActivityController<MainActivity> {
        centralino()
        concediPermessi()
        val i = Intent(Intent.ACTION_VIEW, Uri.fromFile(file.absoluteFile))
        return Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }

    /** Apre l'esempio e aspetta i due account connessi. */
    fun connessi(): ActivityController<MainActivity> = apri().also {
        aspetta { Telefono.account.size == 2 && Telefono.account.all { a -> a.stato == StatoAccount.Connesso } }
    }

    fun account(interno: String) = Telefono.account.first { it.interno == interno }
}
