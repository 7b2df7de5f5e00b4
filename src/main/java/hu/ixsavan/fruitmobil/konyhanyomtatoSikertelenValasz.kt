package hu.ixsavan.fruitmobil

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/** Answer of the failed-print dialog: button 0 means go on. */
internal class konyhanyomtatoSikertelenValasz(
    private val tovabb: Ref.BooleanRef,
    private val kesz: CountDownLatch,
) : (Int) -> Unit {
    override fun invoke(valasz: Int) {
        // Any other answer leaves tovabb unchanged; the latch opens either way.
        if (valasz == 0) tovabb.element = true
        kesz.countDown()
    }
}
