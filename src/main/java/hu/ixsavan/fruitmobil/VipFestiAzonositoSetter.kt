/*
 * Copies each entered string unchanged into outer.vip_festi_customer_id on every call.
 */
package hu.ixsavan.fruitmobil

internal class VipFestiAzonositoSetter(private val outer: beallitasok):(String)->Unit{
    override fun invoke(p1: String) {
        outer.vip_festi_customer_id=p1
    }
}
