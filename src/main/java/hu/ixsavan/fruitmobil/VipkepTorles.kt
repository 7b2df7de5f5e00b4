/*
 * Sets outer.vipkep to null on each call, removing the current image.
 */
package hu.ixsavan.fruitmobil

internal class VipkepTorles(private val outer: beallitasok):()->Unit{
    override fun invoke() {
        outer.vipkep=null
    }
}
