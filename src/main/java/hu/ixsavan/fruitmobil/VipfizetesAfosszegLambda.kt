/*
 * Wraps a (String) -> Unit function as a one-argument callback that passes each String it receives
 * to afosszegvalt unchanged.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class VipfizetesAfosszegLambda(
    private val afosszegvalt: (String) -> Unit
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) = afosszegvalt(it)
}
