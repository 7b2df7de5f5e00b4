/*
 * Holds four nullable string fields of a refund result, all null by default.
 */
package hu.ixsavan.fruitmobil

class teyarefundvalasztype {
    public var gateway_payment_id: String? = null
    public var id: String? = null
    public var status: String? = null
    public var transaction_id: String? = null
}
