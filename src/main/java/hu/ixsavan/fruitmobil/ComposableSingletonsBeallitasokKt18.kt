package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A 10 dp spacer; it takes no parameters and reads no state, so it never differs between uses.
 */
internal object ComposableSingletonsBeallitasokKt18 {
    @JvmField
    val lambda_3: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(10.dp))
    }
}
