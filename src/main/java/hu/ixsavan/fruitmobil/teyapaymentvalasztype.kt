/*
 * Holds a payment record where every field is nullable and starts null, so readers must null-check
 * each one, including both nested objects.
 */
package hu.ixsavan.fruitmobil

class teyapaymentvalasztype {
    public var created_at: String? = null
    public var epos_instance_id: String? = null
    public var gateway_payment_id: String? = null
    public var merchant_reference: String? = null
    public var metadata: teyapaymentmetadata? = null
    public var payment_request_id: String? = null
    /**
     * Unlike the request class, this amount starts null rather than as an empty object.
     */
    public var requested_amount: teyapaymentrequested_amount? = null
    public var status: String? = null
    public var status_reason: String? = null
    public var store_id: String? = null
    public var terminal_id: String? = null
    public var transaction_id: String? = null
    public var transaction_type: String? = null
    public var updated_at: String? = null
}
