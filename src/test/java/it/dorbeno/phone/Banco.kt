package it.dorbeno.phone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import centralino.PagineCentralino
import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.motore.StatoAccount
import it.dorbeno.phone.servizi.AccountSalvato
import it.dorbeno.phone.servizi.Registro
import it.dorbeno.phone.ui.MainActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** Il banco di prova comune: il centralino sostituto, i permessi, l'attesa dei due thread. */
object Banco {
    /**
     * The path is relative to the working directory; apri uses this file when none is given.
     */
    val esempio = File("stubs/esempio.efphone")
    /**
     * Cached so that every test in the process reuses the same running exchange.
     */
    private var centralino: PagineCentralino? = null

    /** Le pagine del centralino su 127.0.0.1:80, una volta per processo. */
    fun centralino(): PagineCentralino = centralino ?: PagineCentralino().avvia().also { centralino = it }

    /**
     * I fotogrammi solo quando il banco fa avanzare l'orologio: le animazioni infinite (chi
     * squilla) non bloccano così il thread principale.
     */
    fun fotogrammiAPasso() = ShadowChoreographer.setPaused(true)

    fun concediPermessi() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS)

    /** Fa girare il thread principale finché la condizione è vera (al più [secondi]). */
    fun aspetta(secondi: Int = 20, condizione: () -> Boolean) {
        // The deadline uses wall-clock time, not looper time: with secondi = 20 it is 20,000 ms
        // from now.
        val fine = System.currentTimeMillis() + secondi * 1000L
        while (true) {
            // Advances the paused main looper by 50 ms of virtual time, so posted work runs before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condizione()) return
            // This check comes after the condition, so a condition that turns true on the last
            // pass still passes. A timeout throws IllegalStateException.
            check(System.currentTimeMillis() < fine) { "condizione non raggiunta in $secondi s" }
            // A short real sleep lets the engine's other threads post their results.
            Thread.sleep(20)
        }
    }

    /** Apre MainActivity con il file di configurazione, come lo apre il telefono. */
    fun apri(file: File = esempio): ActivityController<MainActivity> {
        // Frames must be paused before the activity is built, otherwise endless animations could
        // keep idling busy.
        fotogrammiAPasso()
        centralino()
        concediPermessi()
        val i = Intent(Intent.ACTION_VIEW, Uri.fromFile(file.absoluteFile))
        return Robolectric.buildActivity(MainActivity::class.java, i).setup()
    }

    /** Apre l'esempio e aspetta i due account connessi. */
    fun connessi(): ActivityController<MainActivity> = apri().also {
        // Exactly two accounts, both connected: the two accounts of the example file.
        aspetta { Telefono.account.size == 2 && Telefono.account.all { a -> a.stato == StatoAccount.Connesso } }
    }

    /**
     * Throws NoSuchElementException when no account has that extension.
     */
    fun account(interno: String) = Telefono.account.first { it.interno == interno }

    /** Aggiunge l'account 203 del centralino sostituto e aspetta che si connetta. */
    fun terzo(codicePickup: String = "*8") {
        Telefono.salvaAccount(AccountSalvato(nome = "Carla Bianchi", interno = "203", password = "carla-203",
            server = "127.0.0.1", codicePickup = codicePickup))
        aspetta { Telefono.account.any { it.interno == "203" && it.stato == StatoAccount.Connesso } }
    }

    /** [da] chiama [a], che risponde. */
    fun parlano(da: String, a: String) {
        Telefono.chiama(a, false, idAccount = account(da).id)
        aspetta { chiamateDi(a).any { it.fase == FaseChiamata.Squilla } }
        // single() expects exactly one call on the answering account at this point.
        Telefono.rispondi(chiamateDi(a).single(), false)
        // Two calls mean one per side: the caller's outgoing call and the callee's incoming one,
        // both InCorso.
        aspetta { Telefono.chiamate.size == 2 && Telefono.chiamate.all { it.fase == FaseChiamata.InCorso } }
    }

    /** Le chiamate di un account. */
    fun chiamateDi(interno: String) = Telefono.chiamate.filter { it.idAccount == account(interno).id }

    /** Chiude tutto e aspetta che le chiamate spariscano. */
    fun chiudiTutto() {
        // Copies the list first, so hanging up does not disturb the iteration over the live list.
        Telefono.chiamate.toList().forEach { Telefono.riaggancia(it) }
        aspetta { Telefono.chiamate.isEmpty() }
    }

    /** Il registro del motore sostituto, accanto a quello dell'app. */
    fun logMotore() = Registro.file("pjsip.log")!!.readText()

    // ---- lo schermo, letto e toccato attraverso la semantica di Compose ----

    private fun compose(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { compose(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** I nodi della finestra e dei dialoghi aperti, nell'ordine in cui si disegnano. */
    fun nodi(a: Activity): List<SemanticsNode> {
        // Shown dialogs are separate windows, so their decor views are added after the activity's
        // own.
        val radici = listOf(a.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        val tutti = mutableListOf<SemanticsNode>()
        // Depth-first with each parent before its children, so the list follows tree order.
        fun giro(n: SemanticsNode) { tutti += n; n.children.forEach { giro(it) } }
        // Compose ridispone il contenuto al disegno, che qui non arriva da solo: le liste pigre
        // compongono le righe solo dopo questa misura.
        for (r in radici.flatMap { compose(it) }) {
            r.measureAndLayoutForTest()
            giro(r.semanticsOwner.unmergedRootSemanticsNode)
        }
        return tutti
    }

    /**
     * Joins text, editable text and content description, each empty when absent. For example, Text
     * values "A" and "B" give "A, B", because of joinToString's default separator.
     */
    fun testoDi(n: SemanticsNode) =
        (n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } ?: "") +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "") +
            (n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString() ?: "")

    /** Tutto il testo a schermo, una riga per nodo. */
    fun testi(a: Activity): String = nodi(a).map { testoDi(it) }.filter { it.isNotEmpty() }.joinToString("\n")

    /** Aspetta che ogni testo sia a schermo. */
    fun vedi(a: Activity, vararg testo: String) {
        try {
            // Each string only has to appear somewhere in the joined text, not as the whole text
            // of one node.
            aspetta { testi(a).let { s -> testo.all { it in s } } }
        } catch (e: IllegalStateException) {
            // The timeout becomes an AssertionError that carries the whole screen text, so a
            // failure shows what was visible.
            throw AssertionError("${testo.toList()} non a schermo:\n${testi(a)}")
        }
    }

    /** Tocca (o tiene premuto) il primo elemento che mostra il testo. */
    fun tocca(a: Activity, testo: String, lungo: Boolean = false) {
        vedi(a, testo)
        val azione = if (lungo) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val tutti = nodi(a)
        // An exact match wins; otherwise the first node, in tree order, that contains the text.
        var n: SemanticsNode? = tutti.firstOrNull { testoDi(it) == testo }
            ?: tutti.firstOrNull { testoDi(it).contains(testo) }
            ?: error("'$testo' non è a schermo:\n${testi(a)}")
        // Sale fino a chi si tocca; l'interruttore che segue l'etichetta vale come lei.
        while (n != null && n.config.getOrNull(azione) == null) {
            val figlio: SemanticsNode = n
            val padre = figlio.parent
            // A following sibling is chosen only if it is toggleable and the parent has no action
            // of its own; otherwise the search moves up to the parent. For example, a label whose
            // switch comes right after it gets the switch's click.
            n = padre?.children?.dropWhile { it.id != figlio.id }?.drop(1)
                ?.firstOrNull { padre.config.getOrNull(azione) == null && it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
                ?: padre
        }
        // n is null only if the climb passed the root without finding the action.
        checkNotNull(n) { "'$testo' non si tocca" }.config[azione].action!!.invoke()
        // A single idle pass lets the effects of the click run before the caller continues.
        aspetta { true }
    }

    /** Scrive nel primo campo che segue l'etichetta. */
    fun scrivi(a: Activity, etichetta: String, testo: String) {
        val tutti = nodi(a)
        // The label must equal a node's whole text; the first match in tree order is used.
        val da = tutti.indexOfFirst { testoDi(it) == etichetta }
        check(da >= 0) { "manca l'etichetta '$etichetta'" }
        // The field is the first node at or after the label that accepts SetText, which may be the
        // label node itself.
        tutti.drop(da).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(testo))
        aspetta { true }
    }
}
