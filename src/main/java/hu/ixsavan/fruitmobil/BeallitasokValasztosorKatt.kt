/*
 * Wraps a no-argument callback as a function object that forwards each call to it.
 */
package hu.ixsavan.fruitmobil

internal class BeallitasokValasztosorKatt(private val katt:()->Unit):()->Unit{
    override fun invoke() {
        katt()
    }
}
