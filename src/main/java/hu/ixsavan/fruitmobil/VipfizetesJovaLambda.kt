/*
 * Wraps a (String) -> Unit function as a one-argument callback that passes each String it receives
 * to jovavalt unchanged.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class VipfizetesJovaLambda(
    private val jovavalt: (String) -> Unit
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) = jovavalt(it)
}
