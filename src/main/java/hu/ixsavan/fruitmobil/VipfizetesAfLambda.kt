/*
 * Wraps a (Long) -> Unit function as a one-argument callback that hands each Long to afvalt
 * unchanged.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class VipfizetesAfLambda(
    private val afvalt: (Long) -> Unit
) : Lambda<Unit>(1), Function1<Long, Unit> {
    override fun invoke(it: Long) = afvalt(it)
}
