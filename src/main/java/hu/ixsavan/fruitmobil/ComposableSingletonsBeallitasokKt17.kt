package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A 10 dp gap; the object keeps one shared instance instead of a new one each call.
 */
internal object ComposableSingletonsBeallitasokKt17 {
    @JvmField
    val lambda_24: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(10.dp))
    }
}
