/*
 * Holds a refund request: an Int amount that starts at 0, and a payment id.
 */
package hu.ixsavan.fruitmobil

class teyarefundtype {
    public var amount : Int = 0
    public var gateway_payment_id: String? = null
}
