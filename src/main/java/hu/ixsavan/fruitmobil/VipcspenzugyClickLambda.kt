/*
 * Adapts an owner into a one-argument Int callback that passes each value it receives to
 * owner.vipcspenzugy_Click.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class VipcspenzugyClickLambda(
    private val owner: beallitasok
) : Lambda<Unit>(1), Function1<Int, Unit> {
    override fun invoke(cp: Int) = owner.vipcspenzugy_Click(cp)
}
