/*
 * Each run lowers ido by one. While ido stays positive, the dialog's retry text shows it and the
 * run is posted again a second later. At zero the dialog gets answer 1, so ido 3 shows 2, then 1,
 * then answers.
 */
package hu.ixsavan.fruitmobil

import android.os.Handler
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/** Countdown of the failed-print dialog; answers 1 when the time runs out. */
internal class konyhanyomtatoSikertelenVisszaszamlalo(
    private val kesz: CountDownLatch,
    private val ido: Ref.IntRef,
    private val ablakm: msg,
    private val h: Handler,
) : Runnable {
    override fun run() {
        // This ends the chain once the latch is released.
        if (kesz.count == 0L) return
        ido.element--
        if (ido.element <= 0) {
            ablakm.valasz(1)
            return
        }
        ablakm.igenszoveg = App.szava("Újra") + " (" + ido.element + ")"
        h.postDelayed(this, 1000)
    }
}
