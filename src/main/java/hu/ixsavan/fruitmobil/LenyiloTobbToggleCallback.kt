/*
 * Toggles one id's membership in a shared, observable selection list when invoked.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class LenyiloTobbToggleCallback(
    private val valasztott: SnapshotStateList<Long>,
    private val id: Long,
    private val utolso: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        if (valasztott.contains(id)) {
            valasztott.remove(id)
        } else {
            valasztott.add(id)
            // Only additions update the last chosen id, so a removal leaves it pointing at the
            // removed id.
            utolso.value = id
        }
    }
}
