/*
 * Wraps a (String) -> Unit function as a one-argument callback that passes each String it receives
 * to limitvalt unchanged.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class VipfizetesLimitLambda(
    private val limitvalt: (String) -> Unit
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) = limitvalt(it)
}
