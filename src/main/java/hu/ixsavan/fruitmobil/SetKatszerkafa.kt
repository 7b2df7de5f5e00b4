/*
 * Sets owner.katszerkafa to the id captured at construction when invoked.
 */
package hu.ixsavan.fruitmobil

internal class SetKatszerkafa(
    private val owner: beallitasok,
    private val id: Long,
) : () -> Unit {
    override operator fun invoke() { owner.katszerkafa = id }
}
