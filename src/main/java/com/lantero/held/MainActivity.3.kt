package com.lantero.held

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink3 = Color(0xFF9C9486)
private val Line = Color(0xFFE5DFD2)
private val Brass = Color(0xFF8A5F17)

@Composable
private fun HeldButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    RubberButton(text, enabled, onClick)
}

// Dome button: gradient fill + 1dp highlight stroke; shrinks with a springy scale while pressed.
@Composable
fun RubberButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Shared with clickable below, so its press state drives the scale; indication = null leaves
    // scale and shadow as the only press feedback.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // Damping 0.45 is below 1, so release overshoots 1f and settles with a bounce.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.92f else 1f, label = "rubber",
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 1500f),
    )
    val fill = Brush.verticalGradient(listOf(Color(0xFFC99A3C), Brass, Color(0xFF5E4400)))
    // Order matters: graphicsLayer comes first so the shadow, clip and border all shrink together.
    // The shadow precedes the clip and uses clip = false so it draws outside the pill.
    // RoundedCornerShape(50) means 50 percent corners, a full pill at any height.
    Box(
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            // lift for idle, lower shadow for press
            .shadow(if (pressed) 1.dp else 4.dp, RoundedCornerShape(50), clip = false)
            .clip(RoundedCornerShape(50))
            .background(if (enabled) fill else Brush.verticalGradient(listOf(Line, Line)))
            // 1dp white highlight stroke fading out towards the bottom
            .border(
                1.dp, Brush.verticalGradient(
                    listOf(Color(0x8CFFFFFF), Color(0x14FFFFFF), Color(0x00000000))
                ), RoundedCornerShape(50)
            )
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text, color = if (enabled) Color(0xFFFFF8EC) else Ink3, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
