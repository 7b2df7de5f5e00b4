/*
 * No-argument callback that always calls katt with the fixed value 14.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class VippenzugyKatt14Lambda(
    private val katt: (Int) -> Unit
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = katt(14)
}
