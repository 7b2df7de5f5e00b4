/*
 * Draws one floor of a table map as a background image sized to fit the available space, with each
 * visible table of that floor drawn on top through the map's own drawing call at a shared scale.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

internal class AsztalterkepEmeletContent(
    private val asztalterkep: asztalterkep,
    private val emelet: Int,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Fit the map into the available space at a fixed aspect ratio
        var sizex = this.maxHeight * 1.1819673f
        // Clamps to the width, so height then follows from width: maxHeight 500dp gives 591dp, and
        // with maxWidth 400dp sizex becomes 400dp and sizey about 338dp.
        if (sizex > this.maxWidth)
            sizex = this.maxWidth
        val sizey = sizex * 0.84604716f
        // For a 400dp width the scale is about 0.555.
        val scale = sizex.value / 721

        Box(
            modifier = Modifier.size(sizex, sizey),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(id = R.drawable.order_asztalhatter),
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
                modifier = Modifier.fillMaxSize()
            )
            // Only tables on this floor that are marked visible are drawn.
            asztalterkep.asztalok.forEach {
                if (it.emelet == emelet && it.lathato)
                    asztalterkep.terkepasztal(it, scale)
            }
        }
    }
}
