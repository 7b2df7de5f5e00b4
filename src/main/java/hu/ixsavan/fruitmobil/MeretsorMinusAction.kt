/*
 * Wraps the given callback so that invoking this object simply calls it.
 */
package hu.ixsavan.fruitmobil

class MeretsorMinusAction(private val minusz: () -> Unit) : () -> Unit {
    override fun invoke() = minusz()
}
