/*
 * Wraps a (Boolean) -> Unit function as a one-argument callback that passes each Boolean it
 * receives to afkeretvalt unchanged.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class VipfizetesAfkeretLambda(
    private val afkeretvalt: (Boolean) -> Unit
) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) = afkeretvalt(it)
}
