package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A 10 dp list gap; changing it here affects every list item that uses this lambda.
 */
internal object ComposableSingletonsBeallitasokKt13 {
    @JvmField
    val lambda_20: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(10.dp))
    }
}
