/*
 * Holds three shared size constants: an Int gombmagassag and two dp values.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.ui.unit.dp

object felsosav {
    const val gombmagassag = 40
    val gombteto = 22.dp
    val mezoteto = 14.dp
}
