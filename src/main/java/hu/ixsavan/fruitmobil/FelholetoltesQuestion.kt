package hu.ixsavan.fruitmobil

// Minden elemhez egy "?" paraméter-helyőrző.
internal object FelholetoltesQuestion : Function1<String, CharSequence> {
    /**
     * The element is ignored; three elements joined with ", " give "?, ?, ?".
     */
    override fun invoke(it: String): CharSequence = "?"
}
