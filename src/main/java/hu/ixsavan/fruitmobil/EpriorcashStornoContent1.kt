package hu.ixsavan.fruitmobil

/** Az üzenetet az epriorlog-ba naplózza. */
internal object EpriorcashStornoContent1 : (String) -> Unit {
    /**
     * Forwards the message unchanged to the shared log.
     */
    override fun invoke(uzenet: String) { epriorcash.epriorlog(uzenet) }
}
