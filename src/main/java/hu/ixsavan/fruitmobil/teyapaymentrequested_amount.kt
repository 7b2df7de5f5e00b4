/*
 * Amount, currency and tip of a requested payment, with the currency chosen from the app's base
 * currency when the object is created.
 */
package hu.ixsavan.fruitmobil

//"requested_amount":{
//	"amount":2,
//	"currency":"HUF",
//	"tip":0
//},
class teyapaymentrequested_amount {
    var amount: Int = 0
    var currency: String = if (App.alappenznem == " Ft") "HUF" else "EUR"
    var tip: Int = 0
}
