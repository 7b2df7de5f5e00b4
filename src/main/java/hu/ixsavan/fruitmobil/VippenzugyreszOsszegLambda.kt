/*
 * String callback that writes each value it receives into owner.vipfeltoltosszeg, replacing the
 * value stored there before.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class VippenzugyreszOsszegLambda(
    private val owner: beallitasok
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) { owner.vipfeltoltosszeg = it }
}
