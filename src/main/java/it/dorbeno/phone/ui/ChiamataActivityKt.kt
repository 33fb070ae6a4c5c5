package it.dorbeno.phone.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Label inside a circle, with a ring behind it that grows and fades out in a loop.
@Composable private fun Onda(s: String) {
    // Restart jumps t from 1 back to 0 every 1300 ms. The reset ring sits under the filled circle,
    // so the jump does not show.
    val t by rememberInfiniteTransition(label = "onda").animateFloat(0f, 1f, infiniteRepeatable(tween(1300), RepeatMode.Restart), label = "onda")
    Box(
        Modifier.size(120.dp).drawBehind {
            // Drawn before clip, so the ring can spread past the clipped circle and the 120dp box.
            // Radius grows from 60dp to 88dp while alpha drops from 0.5 to 0; at t = 0.5 it is
            // 74dp at 0.25.
            drawCircle(C.blu.copy(alpha = 0.5f * (1 - t)), size.minDimension / 2 + 28.dp.toPx() * t)
        }.clip(CircleShape).background(C.blu), contentAlignment = Alignment.Center
    ) { Text(s, style = testo(36, FontWeight.ExtraBold, Color.White)) }
}
