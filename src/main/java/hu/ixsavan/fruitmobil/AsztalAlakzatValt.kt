package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.asztalterkep.asztaltypealap

// Sets the shape of the table and marks it as needing to be saved
internal class AsztalAlakzatValt(private val aa:asztaltypealap?, private val tipus: Int):()->Unit {
    override fun invoke() {
        // A null table makes this a no-op; nothing is flagged for saving.
        if (aa != null) {
            aa.alakzat = tipus
            aa.kellment = 1
        }
    }
}
