package hu.ixsavan.fruitmobil

internal class BeallitasokTulcsoportoldal1_1_2_2_1(private val tulsor:beallitasok.tulsor):(String)->Unit{
    override fun invoke(p1: String) {
        // The edited text is written straight into the row with no trimming or check.
        tulsor.nev=p1
    }
}
