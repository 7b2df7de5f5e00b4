/*
 * Holds a payment request as mutable fields: every string starts null, while requested_amount
 * starts as a fresh non-null object.
 */
package hu.ixsavan.fruitmobil

class teyapaymenttype {
    public var epos_instance_id: String? = null
    public var merchant_reference: String? = null
    public var requested_amount: teyapaymentrequested_amount = teyapaymentrequested_amount()
    public var store_id: String? = null
    public var terminal_id: String? = null
    public var transaction_type: String? = null
}
