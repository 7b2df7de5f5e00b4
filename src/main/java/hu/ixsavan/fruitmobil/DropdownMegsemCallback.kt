package hu.ixsavan.fruitmobil

/**
 * A lenyílós panel „Mégsem” gombjának callbackje.
 */
internal class DropdownMegsemCallback(
    private val megsem: () -> Unit
) : () -> Unit {
    /**
     * Cancel never reads the selection; it only runs megsem.
     */
    override fun invoke() = megsem()
}
