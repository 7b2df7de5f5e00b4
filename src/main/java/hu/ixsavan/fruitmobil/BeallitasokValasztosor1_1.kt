package hu.ixsavan.fruitmobil

internal class BeallitasokValasztosor1_1(private val katt:()->Unit):()->Unit{
    override fun invoke() {
        // Only forwards the click and adds no behaviour of its own.
        katt()
    }
}
