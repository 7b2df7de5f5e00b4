/*
 * Sets the captured szamlaszovegtype's rendez to 1 each time it is invoked.
 */
package hu.ixsavan.fruitmobil

internal class SzamlaszovegBalra(private val szoveg: beallitasok.szamlaszovegtype) : Function0<Unit> {
    override fun invoke() {
        this.szoveg.rendez = 1
    }
}
