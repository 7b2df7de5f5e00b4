package hu.ixsavan.fruitmobil

private class KdsoldalAktiv(
    private val owner: beallitasok,
) : (Boolean) -> Unit {
    /**
     * Writes the flag as passed; both true and false overwrite kdsaktiv.
     */
    override operator fun invoke(aktiv: Boolean) { owner.kdsaktiv = aktiv }
}
