package hu.ixsavan.fruitmobil

/**
 * Az inputbox „Ok” gombjának callbackje.
 */
internal class InputboxOkCallback(
    private val ok: () -> Unit
) : () -> Unit {
    /**
     * This passes the call straight to ok and adds no logic of its own.
     */
    override fun invoke() = ok()
}
