/*
 * Wraps a (Long) -> Unit function as a one-argument callback that passes each Long it receives to
 * afidovalt unchanged.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class VipfizetesAfidoLambda(
    private val afidovalt: (Long) -> Unit
) : Lambda<Unit>(1), Function1<Long, Unit> {
    override fun invoke(it: Long) = afidovalt(it)
}
