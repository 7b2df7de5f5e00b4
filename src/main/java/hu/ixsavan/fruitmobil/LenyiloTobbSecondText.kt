/*
 * Maps an id and text pair to its display text, ignoring the id.
 */
package hu.ixsavan.fruitmobil

/**
 * Egy listaelem megjelenített szövege.
 */
internal object LenyiloTobbSecondText : (Pair<Long, String>) -> CharSequence {
    override fun invoke(p: Pair<Long, String>): CharSequence = p.second
}
