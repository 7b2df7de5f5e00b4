/*
 * No-argument callback that passes the Long first part of the held Pair to owner.vipcsvalaszt each
 * time it runs.
 */
package hu.ixsavan.fruitmobil

import kotlin.Pair
import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class ViplistaCsvalasztLambda(
    private val owner: beallitasok,
    private val cs: Pair<Long, String>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() { owner.vipcsvalaszt(cs.first) }
}
