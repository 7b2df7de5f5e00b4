/*
 * Card brand and last four digits, nested as the card field of the payment method details.
 */
package hu.ixsavan.fruitmobil

class teyapaymentpaymentcard {
    var last4: String? = null
    var brand: String? = null
}
