/*
 * Forwards the given Long straight to vipcs_autofeltolt_valt, with no key or deferred setter.
 */
package hu.ixsavan.fruitmobil

internal class AutofeltoltValt(private val beallitasok: beallitasok) : (Long) -> Unit {
    override fun invoke(l: Long) {
        beallitasok.vipcs_autofeltolt_valt(l)
    }
}
