package hu.ixsavan.fruitmobil

import java.util.concurrent.CountDownLatch

/** A választ eltárolja, majd feloldja a várakozó CountDownLatch-ot. */
internal class EpriorcashUzenetValasz(
    private val valasz: IntArray,
    private val kesz: CountDownLatch
) : (Int) -> Unit {
    override fun invoke(bitmask: Int) {
        // Written before countDown, so the thread returning from await sees it.
        valasz[0] = bitmask
        kesz.countDown()
    }
}
