package it.dorbeno.phone.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.dorbeno.phone.ChiamataUi
import it.dorbeno.phone.Telefono

/**
 * The default actions do nothing, so answer buttons stay inert until a caller provides
 * LocalAzioniChiamata. Rifiuta calls Telefono directly and works either way.
 */
val LocalAzioniChiamata: ProvidableCompositionLocal<AzioniChiamata> = staticCompositionLocalOf {
    object : AzioniChiamata {
        override fun rispondi(c: ChiamataUi, video: Boolean) {}
    }
}

@Composable
fun Squillo(c: ChiamataUi) {
    val azioni = LocalAzioniChiamata.current
    // Both lambdas are built once so that the landscape and portrait layouts show the same
    // content.
    val pulsanti: @Composable () -> Unit = {
        if (c.video) {
            Pulsante("Rispondi in video", Modifier.fillMaxWidth().height(56.dp), C.verde, icona = Icone.video) { azioni.rispondi(c, true) }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Pulsante("Rifiuta", Modifier.weight(1f).height(56.dp), C.rossoTenue, C.rossoTesto) { Telefono.rifiuta(c) }
                Pulsante("Solo voce", Modifier.weight(1f).height(56.dp), C.bluTenue, C.blu, icona = Icone.telefono) { azioni.rispondi(c, false) }
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Pulsante("Rifiuta", Modifier.weight(1f).height(56.dp), C.rossoTenue, C.rossoTesto) { Telefono.rifiuta(c) }
                // Even a voice call can be answered with video through this icon-only button.
                Box(Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)).background(C.bluTenue).clickable { azioni.rispondi(c, true) }, Alignment.Center) {
                    Icon(Icone.video, "Rispondi in video", Modifier.size(24.dp), tint = C.blu)
                }
                Pulsante("Rispondi", Modifier.weight(1f).height(56.dp), C.verde, icona = Icone.telefonoPieno) { azioni.rispondi(c, false) }
            }
        }
    }
    val chi: @Composable () -> Unit = {
        Onda(iniziali(c.titolo))
        Text(c.titolo.ifEmpty { "Sconosciuto" }, Modifier.padding(top = 28.dp), style = testo(28, FontWeight.ExtraBold, Color.White, -0.3f), textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(
            listOfNotNull(c.numero.takeIf { it.isNotEmpty() && it != c.titolo }, "videochiamata".takeIf { c.video }).joinToString(" · "),
            Modifier.padding(top = 6.dp), style = testo(15, color = C.railTenue),
        )
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(C.notte)) {
        // When the screen is wider than tall, the buttons move to a fixed 340 dp column beside the
        // caller.
        if (maxWidth > maxHeight) {
            Row(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Chiamata in arrivo · ${c.nomeAccount}", Modifier.padding(bottom = 16.dp), style = testo(13, FontWeight.SemiBold, C.biancoTenue))
                    chi()
                }
                Spacer(Modifier.width(24.dp))
                Column(Modifier.width(340.dp)) {
                    pulsanti()
                }
            }
        } else {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Chiamata in arrivo · ${c.nomeAccount}", Modifier.padding(top = 24.dp), style = testo(13, FontWeight.SemiBold, C.biancoTenue))
                // The weights 1 and 1.3 split the free height so the caller sits slightly above
                // centre.
                Spacer(Modifier.weight(1f))
                chi()
                Spacer(Modifier.weight(1.3f))
                pulsanti()
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

@Composable
private fun Onda(s: String) {
    val t = rememberInfiniteTransition(label = "onda")
    Box(Modifier.size(120.dp), Alignment.Center) {
        for (x in 0..2) {
            // Scale and alpha share the same 1400 ms duration and offset, so each ring fades out
            // as it grows from 1x to 1.5x. The offsets of 0, 300 and 600 ms stagger the three
            // rings.
            val d = t.animateFloat(1f, 1.5f, infiniteRepeatable(tween(1400), RepeatMode.Restart, StartOffset(x * 300)), label = "d$x")
            val al = t.animateFloat(0.55f, 0f, infiniteRepeatable(tween(1400), RepeatMode.Restart, StartOffset(x * 300)), label = "a$x")
            Box(Modifier.size(80.dp).scale(d.value).border(1.5.dp, C.verde.copy(al.value), CircleShape))
        }
        Box(Modifier.size(80.dp).clip(CircleShape).background(C.verdeTenue), Alignment.Center) {
            Avatar(s, Modifier.size(68.dp), C.verde)
        }
    }
}

// Numbers keep their last two digits; names give up to two upper-case initials.
fun iniziali(nome: String): String {
    // Splitting on single spaces leaves empty pieces for repeated spaces. The filter drops them
    // and any piece starting with a symbol, so "+39 0612" keeps only "0612".
    val p = nome.trim().split(' ').filter { it.firstOrNull()?.isLetterOrDigit() == true }
    return when {
        p.isEmpty() -> "?"
        // p[0][0] cannot fail because the filter keeps only pieces with a first character. A
        // leading digit means a number, so "0612" gives "12".
        p[0][0].isDigit() -> p[0].takeLast(2)
        // A single word gives up to two letters, for example "anna" gives "AN". Two or more words
        // give "Mario Rossi" -> "MR".
        p.size == 1 -> p[0].take(2).uppercase()
        else -> (p[0].take(1) + p[1].take(1)).uppercase()
    }
}
