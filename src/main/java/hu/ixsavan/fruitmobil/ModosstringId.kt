/*
 * Turns an entry into its id as text; id is never null.
 */
package hu.ixsavan.fruitmobil

internal object ModosstringId : (ModositoktobbBejegyzes) -> CharSequence {
    override fun invoke(it: ModositoktobbBejegyzes) = it.id.toString()
}
