/*
 * Click handler that passes the captured row's tarsitasid to owner.profilparosvalaszt when
 * invoked.
 */
package hu.ixsavan.fruitmobil

class ProfiltarsitasParosClick(private val owner : beallitasok,
                               private val profilparostype : beallitasok.profilparostype) : () -> Unit {
    override fun invoke() {
        owner.profilparosvalaszt(profilparostype.tarsitasid)
    }

}
