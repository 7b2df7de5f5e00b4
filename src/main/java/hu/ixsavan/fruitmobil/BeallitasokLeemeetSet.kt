package hu.ixsavan.fruitmobil

/**
 * Writes the received text into owner.leemeet as-is, empty strings included.
 */
class BeallitasokLeemeetSet(private val owner: beallitasok) : (String) -> Unit {
    override fun invoke(it: String) {
        owner.leemeet = it
    }
}
