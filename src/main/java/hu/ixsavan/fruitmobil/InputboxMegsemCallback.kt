package hu.ixsavan.fruitmobil

/**
 * Az inputbox „Mégsem” gombjának callbackje.
 */
internal class InputboxMegsemCallback(
    private val megsem: () -> Unit
) : () -> Unit {
    /**
     * This passes the call straight to megsem and adds no logic of its own.
     */
    override fun invoke() = megsem()
}
