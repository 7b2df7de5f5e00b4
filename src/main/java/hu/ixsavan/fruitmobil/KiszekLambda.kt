/*
 * Builds the label for a packaging option: its name, then its price when one is set.
 */
package hu.ixsavan.fruitmobil

internal object KiszekLambda : (beallitasok.kiszerelestypeext) -> CharSequence {
    override fun invoke(it: beallitasok.kiszerelestypeext): CharSequence {
        val kiszerelesnev = it.kiszerelesnev
        val ar = it.ar
        // When ar is null, price is empty, so the label is just the name with no trailing space.
        val price = if (ar != null) " ${hu.ixsavan.fruitmobil.tableload.Math.ToString(ar)}" else ""
        return "${kiszerelesnev}${price}"
    }
}
