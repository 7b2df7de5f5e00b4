package hu.ixsavan.fruitmobil

/**
 * A kategóriaszerkesztő módosító / csoport listájának kattintása: a sor azonosítóját az aktuális
 * fül listájában ki- vagy bekapcsolja; a név nem számít.
 */
internal class KategoriaszerkoldalValasztas(
    private val owner: beallitasok,
    private val pair: Pair<Long, String>,
) : () -> Unit {
    override operator fun invoke() { owner.katmodvalaszt(pair.first) }
}
