/*
 * Gson fills these nullable fields from a Teya error body, and teyahttp.hibaszoveg builds messages
 * from them.
 */
package hu.ixsavan.fruitmobil

class teyaerrorvalasz {
    var error: String? = null
    var error_code: String? = null
    var error_description: String? = null
}
