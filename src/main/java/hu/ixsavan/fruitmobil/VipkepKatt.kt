/*
 * A function object that forwards each click to outer.vipkep_Click().
 */
package hu.ixsavan.fruitmobil

internal class VipkepKatt(private val outer: beallitasok):()->Unit{
    override fun invoke() {
        outer.vipkep_Click()
    }
}
