/*
 * Handles a tap on a list cell: launches a grey-to-transparent flash animation and, without
 * waiting for it, enters the cell's table on the map.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Listacella kattintás: vizuális villanás + asztalbelép hívás.
class ListacellaClick(
    private val scope: CoroutineScope,
    private val terkep: asztalterkep,
    private val listaasztal: asztalterkep.listaasztal,
    private val villanas: Animatable<Color, AnimationVector4D>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Szürke → átlátszó
            villanas.snapTo(Color(0xFF969696))
            villanas.animateTo(Color.Transparent, animationSpec = tween(300))
        }
        // This runs right after launch returns, so entering the table is not delayed by the 300 ms
        // flash.
        terkep.asztalbelep(listaasztal.asztalid, listaasztal.asztalrendelesid)
    }
}
