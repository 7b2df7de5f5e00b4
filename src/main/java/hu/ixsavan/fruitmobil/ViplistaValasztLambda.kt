/*
 * No-argument callback that passes the ugyfelid of the held viptype entry to owner.vipvalaszt each
 * time it runs.
 */
package hu.ixsavan.fruitmobil

import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class ViplistaValasztLambda(
    private val owner: beallitasok,
    private val v: beallitasok.viptype
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() { owner.vipvalaszt(v.ugyfelid) }
}
