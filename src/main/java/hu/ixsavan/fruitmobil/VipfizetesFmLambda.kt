/*
 * Wraps a (Long) -> Unit function as a one-argument callback that hands each Long to fmvalt
 * unchanged.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class VipfizetesFmLambda(
    private val fmvalt: (Long) -> Unit
) : Lambda<Unit>(1), Function1<Long, Unit> {
    override fun invoke(it: Long) = fmvalt(it)
}
