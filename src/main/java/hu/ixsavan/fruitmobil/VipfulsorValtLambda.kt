/*
 * No-argument callback that calls valt(i) only when i differs from akt; with akt = 2 and i = 2
 * nothing happens.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class VipfulsorValtLambda(
    private val akt: Int,
    private val i: Int,
    private val valt: (Int) -> Unit
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = if (akt != i) valt(i) else Unit
}
