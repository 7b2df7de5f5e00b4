package hu.ixsavan.fruitmobil

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Click handler without the ripple indication
fun Modifier.nemvillanokatt(katt: () -> Unit = {}): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    // Keying the wrapper on katt keeps the same onClick instance across recompositions until katt
    // changes.
    this.clickable(interactionSource = source, indication = null, onClick = remember(katt) { { katt() } })
}
fun egykatt(munka: () -> Unit) { if (kattintasvedo.mehet()) { vedett(munka) } }

fun vedett(munka: () -> Unit) {
    // Only Exception is caught; Errors still propagate.
    try { munka() } catch (e: Exception) { globals.hiba(e.message + globals.stacktrace(e)) }
}

/**
 * The click handler does nothing but consume taps, so the UI underneath cannot be clicked while
 * this about 50% black layer is visible.
 */
@Composable
fun keremvarjon(lathato: Boolean) { popupanim(lathato) { Box(Modifier.fillMaxSize().background(Color(0x7F000000)).nemvillanokatt()) {} } }

@Composable
fun popupanim(lathato: Boolean, tartalom: @Composable () -> Unit) {
    AnimatedVisibility(
        visible = lathato,
        enter = fadeIn(animationSpec = tween(100)),
        exit = fadeOut(animationSpec = tween(100)),
    ) {tartalom () }
}

@Composable
fun felugro(szelesseg: Int, magassag: Int, tartalom: @Composable BoxScope.() -> Unit) {
    // The scrim swallows taps outside the popup; the inner box is sized in dp.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0x7F000000)).nemvillanokatt(),
        contentAlignment = Alignment.Center,
    ) { Box( modifier = Modifier.size(szelesseg.dp, magassag.dp).FruitHatter(3),
        contentAlignment = Alignment.TopStart,
    ) { tartalom() } }
}
