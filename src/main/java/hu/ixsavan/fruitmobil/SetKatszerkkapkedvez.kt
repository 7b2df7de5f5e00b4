/*
 * Sets owner.katszerkkapkedvez to the flag captured at construction when invoked.
 */
package hu.ixsavan.fruitmobil

internal class SetKatszerkkapkedvez(
    private val owner: beallitasok,
    private val b: Boolean,
) : () -> Unit {
    override operator fun invoke() { owner.katszerkkapkedvez = b }
}
