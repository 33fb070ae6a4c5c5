package it.dorbeno.phone.ui

import androidx.compose.animation.core.RepeatMode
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Pulsante pieno con testo e, se c'è, un'icona davanti. Senza altezza data
 * prende quella del suo contenuto più il margine.
 */
@Composable
fun Pulsante(
    testo: String,
    modifier: Modifier = Modifier,
    colore: Color = C.blu,
    coloreTesto: Color = Color.White,
    icona: ImageVector? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(colore)
            .clickable(onClick = onClick)
            // Con l'icona i lati sono stretti: a 360 dp "Rispondi" sta intero accanto a "Rifiuta".
            .padding(horizontal = if (icona != null) 6.dp else 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icona != null) {
            Icon(icona, null, Modifier.size(20.dp), tint = coloreTesto)
            Spacer(Modifier.width(8.dp))
        }
        Text(testo, maxLines = 1, overflow = TextOverflow.Ellipsis, style = stilePulsante(coloreTesto))
    }
}

// Fuori da Pulsante, dove il parametro `testo` coprirebbe la funzione testo().
private fun stilePulsante(colore: Color) = testo(15, FontWeight.Bold, colore)

/**
 * Le iniziali in un cerchio colorato. Con [anello] il cerchio ha intorno
 * l'anello dello stato (BLF); con [ondeAttive] dall'anello partono le onde
 * di chi squilla. Senza dimensione data è largo 48 dp.
 */
@Composable
fun Avatar(
    iniziali: String,
    modifier: Modifier = Modifier,
    colorePieno: Color = C.blu,
    anello: Color? = null,
    ondeAttive: Boolean = false,
) {
    // Le onde si disegnano dietro, fuori dal cerchio: due cerchi che si
    // allargano e spariscono, sfalsati di mezzo giro.
    val onde = if (ondeAttive && anello != null) {
        val t = rememberInfiniteTransition(label = "onde")
        val p = t.animateFloat(0f, 1f, infiniteRepeatable(tween(1400), RepeatMode.Restart), label = "p")
        Modifier.drawBehind {
            for (k in 0..1) {
                val f = (p.value + k * 0.5f) % 1f
                drawCircle(
                    anello.copy(alpha = 0.55f * (1f - f)),
                    radius = size.minDimension / 2f * (1f + 0.45f * f),
                    style = Stroke(2.dp.toPx()),
                )
            }
        }
    } else Modifier

    BoxWithConstraints(modifier.size(48.dp).then(onde), contentAlignment = Alignment.Center) {
        // Le iniziali crescono con il cerchio: 17 sp a 48 dp, 24 sp a 68 dp.
        val dim = maxWidth.value * 0.36f
        val cerchio = if (anello != null) {
            Modifier.border(2.dp, anello, CircleShape).padding(4.dp)
        } else Modifier
        Box(
            Modifier.fillMaxSize().then(cerchio).clip(CircleShape).background(colorePieno),
            contentAlignment = Alignment.Center,
        ) {
            Text(iniziali, maxLines = 1, style = testo(dim, FontWeight.ExtraBold, Color.White))
        }
    }
}

/** Una scheda: superficie bianca con gli angoli arrotondati e il bordo sottile. */
@Composable
fun Scheda(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val forma = RoundedCornerShape(18.dp)
    Column(
        modifier
            .fillMaxWidth()
            .clip(forma)
            .background(C.superficie)
            .border(1.dp, C.linea, forma)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content,
    )
}

/** Pulsante tondo con una sola icona, azzurro chiaro con l'icona blu. */
@Composable
fun PulsanteAzione(
    icona: ImageVector,
    descrizione: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(C.bluTenue)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icona, descrizione, Modifier.size(20.dp), tint = C.blu)
    }
}

/**
 * Campo di testo su una riga, nel riquadro chiaro delle schede; il
 * segnaposto si vede finché il campo è vuoto.
 */
@Composable
internal fun CampoTesto(
    valore: String,
    onValore: (String) -> Unit,
    segnaposto: String,
    modifier: Modifier = Modifier,
    tastiera: KeyboardType = KeyboardType.Text,
    segreto: Boolean = false,
) {
    Box(
        modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(C.tastoChiaro)
            .border(1.dp, C.bordo, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (valore.isEmpty()) Text(segnaposto, maxLines = 1, style = testo(14, colore = C.grigio))
        BasicTextField(
            value = valore,
            onValueChange = onValore,
            modifier = Modifier.fillMaxWidth(),
            textStyle = testo(14.5f, FontWeight.SemiBold),
            keyboardOptions = KeyboardOptions(keyboardType = tastiera),
            visualTransformation = if (segreto) PasswordVisualTransformation() else VisualTransformation.None,
            singleLine = true,
            cursorBrush = SolidColor(C.blu),
        )
    }
}

/** Titolo di una scheda con il conteggio sotto e, a destra, le sue azioni. */
@Composable
internal fun TestataScheda(titolo: String, conteggio: String, azioni: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(titolo, style = testo(26, FontWeight.ExtraBold, spaziatura = -0.3f))
            Text(conteggio, Modifier.padding(top = 2.dp), style = testo(13, FontWeight.SemiBold, C.testoTenue))
        }
        azioni()
    }
}

/** Un avviso centrato al posto di una lista vuota. */
@Composable
internal fun Avviso(testo: String) {
    Text(
        testo,
        Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 8.dp),
        textAlign = TextAlign.Center,
        style = testo(14, colore = C.testoTenue),
    )
}
