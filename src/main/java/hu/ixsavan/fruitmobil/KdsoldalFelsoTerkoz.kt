/*
 * Supplies a 16 dp vertical gap as lazy-list item content, built once when the object is first
 * used.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object KdsoldalFelsoTerkoz {
    /**
     * The LazyItemScope receiver lets this lambda be passed straight in as the content of a
     * lazy-list item.
     */
    @JvmField
    val terkoz: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
