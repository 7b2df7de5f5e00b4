/*
 * No-argument callback that passes the t given at construction to owner.viptranvalaszt.
 */
package hu.ixsavan.fruitmobil

class BeallitasokViptranValaszt(
    private val owner: beallitasok,
    private val t: beallitasok.viptranzakciok
) : () -> Unit {
    override fun invoke() {
        owner.viptranvalaszt(t)
    }
}
