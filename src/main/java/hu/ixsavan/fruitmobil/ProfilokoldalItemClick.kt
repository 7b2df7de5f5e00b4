package hu.ixsavan.fruitmobil

/**
 * A nyomtatási profil sorának kattintása: a sorhoz tartozó profilt nyitja meg szerkesztésre.
 */
internal class ProfilokoldalItemClick(
    private val owner: beallitasok,
    private val item: beallitasok.profiltype,
) : () -> Unit {
    override fun invoke() {
        owner.profilszerkesztes(item.id)
    }
}
