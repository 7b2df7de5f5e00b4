package hu.ixsavan.fruitmobil

class RendeleslapContentType(private val items: List<termekfelutes.tetel>) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index
    override operator fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of returning null.
        items[index]
        return null
    }
}
