package hu.ixsavan.fruitmobil

private object KatmentesOkPultok : (Pair<Long, Int>) -> CharSequence {
    /**
     * Same as KatmentesOkPair: (3, 5) yields ", pult_lat3 = 5".
     */
    override operator fun invoke(it: Pair<Long, Int>): CharSequence = ", pult_lat${it.first} = ${it.second}"
}
