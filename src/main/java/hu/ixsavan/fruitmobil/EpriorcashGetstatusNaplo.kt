package hu.ixsavan.fruitmobil

/** Az üzenetet az epriorlog-ba naplózza. */
internal object EpriorcashGetstatusNaplo : (String) -> Unit {
    /**
     * Forwards the message unchanged to the shared log.
     */
    override fun invoke(uzenet: String) { epriorcash.epriorlog(uzenet) }
}
