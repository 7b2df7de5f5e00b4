package hu.ixsavan.fruitmobil

private class SetKatszerkkapkedvez(
    private val owner: beallitasok,
    private val b: Boolean,
) : () -> Unit {
    /**
     * The value b is fixed at construction, so this instance always writes the same flag.
     */
    override operator fun invoke() { owner.katszerkkapkedvez = b }
}
