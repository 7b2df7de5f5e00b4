package hu.ixsavan.fruitmobil

//"metadata":{
//	"payment_method_details":{
//		"response_code":"4",
//		"authorisation_code":"0",
//		"application_id":"A000000421001005",
//		"card":{
//			"last4":"7777",
//			"brand":"mastercard"
//		}
//	}
//},
class teyapaymentmetadata {
    /**
     * Null when the response has no payment_method_details.
     */
    var payment_method_details: teyapaymentpayment_method_details? = null
}
