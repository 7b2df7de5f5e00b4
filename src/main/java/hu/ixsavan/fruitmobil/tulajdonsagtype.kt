/*
 * Holds one entry; only csekk is Compose state, so composables that read it recompose when it is
 * set.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class tulajdonsagtype {
    var alaptul: Int = 0
    var tulajdonsagid: Long = 0
    var tnev: String = ""
    var tvalid = 1

    var csekk by mutableStateOf(false)

}
