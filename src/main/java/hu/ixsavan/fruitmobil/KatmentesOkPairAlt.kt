package hu.ixsavan.fruitmobil

private object KatmentesOkPairAlt : (Pair<Long, Int>) -> CharSequence {
    /**
     * Produces the same text as KatmentesOkPair, e.g. (3, 5) gives ", pult_lat3 = 5".
     */
    override operator fun invoke(it: Pair<Long, Int>): CharSequence =
        ", pult_lat${it.first} = ${it.second}"
}
