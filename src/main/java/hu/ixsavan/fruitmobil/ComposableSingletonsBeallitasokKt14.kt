package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A 10 dp spacer held once in an object, so it is never rebuilt per call.
 */
internal object ComposableSingletonsBeallitasokKt14 {
    @JvmField
    val lambda_21: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(10.dp))
    }
}
