package hu.ixsavan.fruitmobil

// "oszlop=?" alakú paraméteres értékadás.
internal object FelholetoltesKeyQuestion : Function1<String, CharSequence> {
    /**
     * For "nev" it gives "nev=?"; the column name goes in unescaped.
     */
    override fun invoke(it: String): CharSequence = "$it=?"
}
