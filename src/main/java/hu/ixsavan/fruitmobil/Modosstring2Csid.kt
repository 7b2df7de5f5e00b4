/*
 * Turns an entry into its csid as text, or empty when csid is null.
 */
package hu.ixsavan.fruitmobil

internal object Modosstring2Csid : (ModositoktobbBejegyzes) -> CharSequence {
    override fun invoke(it: ModositoktobbBejegyzes) = it.csid?.toString() ?: ""
}
