/*
 * Pairs a fixed termekid and termeknev with maxdarab held in Compose int state, so readers of
 * maxdarab recompose when it changes.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

 class visszatermektype(termekid: Long, termeknev: String, maxdarab: Int) {
    val termekid: Long = termekid
     val termeknev: String = termeknev
     var maxdarab: Int by mutableIntStateOf(maxdarab)
}
