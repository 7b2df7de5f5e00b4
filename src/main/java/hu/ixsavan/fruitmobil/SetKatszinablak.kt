/*
 * Sets katszinablak to true only when sz holds; it never resets it.
 */
package hu.ixsavan.fruitmobil

internal class SetKatszinablak(
    private val sz: Boolean,
    private val owner: beallitasok,
) : () -> Unit {
    override operator fun invoke() { if (sz) owner.katszinablak = true }
}
