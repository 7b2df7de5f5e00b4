/*
 * No-argument callback that passes the Long first part of the held Pair to owner.vipprofilvalaszt
 * each time it runs.
 */
package hu.ixsavan.fruitmobil

import kotlin.Pair
import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class ViplistaProfilvalasztLambda(
    private val owner: beallitasok,
    private val p: Pair<Long, String>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = owner.vipprofilvalaszt(p.first)
}
