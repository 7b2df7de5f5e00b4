/*
 * No-argument callback that just invokes the wrapped katt function.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class ViplistasorKattLambda(
    private val katt: () -> Unit
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = katt()
}
