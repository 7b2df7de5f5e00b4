/*
 * Click handler that keeps a location's id in owner.kathelyszinek while checked and removes it
 * when unchecked.
 */
package hu.ixsavan.fruitmobil

internal class HelyszinKattintas(
    private val be: Boolean,
    private val owner: beallitasok,
    private val h: beallitasok.helyszintype,
) : () -> Unit {
    override operator fun invoke() {
        // Checks membership before adding, so repeated clicks never duplicate an id.
        if (be) { if (h.id !in owner.kathelyszinek) owner.kathelyszinek.add(h.id) }
        else owner.kathelyszinek.remove(h.id) } }
