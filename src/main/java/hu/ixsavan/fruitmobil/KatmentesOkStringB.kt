package hu.ixsavan.fruitmobil

private object KatmentesOkStringB : (String) -> CharSequence {
    /**
     * Same output as KatmentesOkStringA: a comma and space, then the text unchanged.
     */
    override operator fun invoke(it: String): CharSequence = ", $it"
}
