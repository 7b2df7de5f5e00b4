/*
 * Callable that runs outer.fizetesclick wrapped in egykatt, but only when fizetheto is true.
 */
package hu.ixsavan.fruitmobil

/** Alsosav: `fizetheto` → `λ{ if(fizetheto) egykatt { outer.fizetesclick() } }` */
class AlsosavFizetesCheck(private val fizetheto: Boolean, private val outer: termekfelutes) : () -> Unit {
    override fun invoke() {
        if (fizetheto) {
            egykatt { outer.fizetesclick() }
        }
    }
}
