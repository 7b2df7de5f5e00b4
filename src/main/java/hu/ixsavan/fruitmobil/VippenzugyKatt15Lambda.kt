/*
 * One-argument callback that calls katt(15) only when its argument is 1; any other value is
 * ignored.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class VippenzugyKatt15Lambda(
    private val katt: (Int) -> Unit
) : Lambda<Unit>(1), Function1<Int, Unit> {
    override fun invoke(i: Int) = if (i == 1) katt(15) else Unit
}
