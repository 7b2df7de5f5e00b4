package hu.ixsavan.fruitmobil

/**
 * Represents the action triggered when a user is selected
 */
internal class ExtraborUserSelect(
    private val owner: extrabor,
    private val selected: Pair<Long, String>,
) : () -> Unit {
    override fun invoke() {
        // Stores the id rather than a position, so rows match on it.
        owner.userkijelolt = selected.first
    }
}
