/*
 * A no-argument action that calls setTszszinablak(true) only if it was built with sz true.
 */
package hu.ixsavan.fruitmobil

internal class SzinablakLambda(
    private val sz: Boolean,
    private val owner: beallitasok
) : () -> Unit {
    override fun invoke() {
        if (sz) {
            owner.setTszszinablak(true)
        }
    }
}
