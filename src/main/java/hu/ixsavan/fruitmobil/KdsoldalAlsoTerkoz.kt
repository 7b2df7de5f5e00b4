/*
 * Supplies a 10 dp vertical gap as lazy-list item content; the lambda is built once and every
 * reader shares it.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object KdsoldalAlsoTerkoz {
    /**
     * JvmField turns this into a static field on the object, so Java code reads it without a
     * getter.
     */
    @JvmField
    val terkoz: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(10.dp))
    }
}
