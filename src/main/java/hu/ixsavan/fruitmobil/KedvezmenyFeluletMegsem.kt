/*
 * Wraps a cancel callback in its own function object and calls it unchanged.
 */
package hu.ixsavan.fruitmobil

private class KedvezmenyFeluletMegsem(private val megsem: () -> Unit) : () -> Unit {
    override fun invoke() = megsem()
}
