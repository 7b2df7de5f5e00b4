package hu.ixsavan.fruitmobil

internal class BeallitasokVipadatokresz1_1_3_1(private val outer: beallitasok):()->Unit{
    override fun invoke() {
        // Setting null clears the image, and no other VIP field changes.
        outer.vipkep=null
    }
}
