/*
 * Selects day d in the date picker v when invoked.
 */
package hu.ixsavan.fruitmobil

internal class NaptarNapValasztas(private val v: datumvalaszto, private val d: Int) : () -> Unit {
    override fun invoke() = v.napvalaszt(d)
}
