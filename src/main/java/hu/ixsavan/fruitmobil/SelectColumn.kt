package hu.ixsavan.fruitmobil

/**
 * A 'szemelyzet' oszlopot egész számmá alakítva olvassa, az üres értéket NULL-ra cseréli.
 */
internal object SelectColumn : Function1<Triple<String, String, Boolean>, CharSequence> {
    /**
     * Without the CASE, casting a blank value would give 0 instead of NULL.
     */
    override fun invoke(it: Triple<String, String, Boolean>): CharSequence =
        if (it.first == "szemelyzet") {
            "CASE WHEN TRIM(IFNULL(szemelyzet, '')) = '' THEN NULL ELSE CAST(szemelyzet AS INTEGER) END"
        } else {
            it.first
        }
}
