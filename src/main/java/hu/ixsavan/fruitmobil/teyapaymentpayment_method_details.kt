/*
 * Holds the payment method details that teyapaymentmetadata nests, with the card data in its own
 * type.
 */
package hu.ixsavan.fruitmobil

class teyapaymentpayment_method_details {
    var response_code: String? = null
    var authorisation_code: String? = null
    var application_id: String? = null
    var card: teyapaymentpaymentcard? = null
}
