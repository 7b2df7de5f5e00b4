/*
 * The nullable fields match the login answer's JSON keys by name, so a JSON mapper can fill them.
 */
package hu.ixsavan.fruitmobil

class teyaloginvalasztype {
    //{"device_code":"...","qr_code":"...","verification_uri_complete":"..."}
    var device_code: String? = null
    var qr_code: String? = null
    var verification_uri_complete: String? = null
}
