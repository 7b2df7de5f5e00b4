package hu.ixsavan.fruitmobil

/**
 * A lenyíló választólambdáját hívja a sor azonosítójával.
 */
internal class LenyiloSelectCallback(
    private val valaszt: (Long) -> Unit,
    private val id: Long
) : () -> Unit {
    /**
     * The id is fixed at construction, so each row needs its own instance.
     */
    override fun invoke() = valaszt(id)
}
