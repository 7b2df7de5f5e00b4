/*
 * Holds the fields of a card payment response; @JvmField exposes each one as a plain public field
 * to Java callers, without getters or setters.
 */
package hu.ixsavan.fruitmobil.tableload

class vivovalasz {
    @JvmField
    var orderCode: String? = null
    @JvmField
    var respMessageResp: String? = null
    @JvmField
    var tid: String? = null
    @JvmField
    var cardtype: String? = null
    @JvmField
    var cardholdername: String? = null
    @JvmField
    var cardnum: String? = null
    @JvmField
    var cardholderprint: String? = null
    @JvmField
    var datumstring: String? = null
    /**
     * Defaults to 0.0, while every text field stays null until it is assigned.
     */
    @JvmField
    var fizosszeg: Double = 0.0
    @JvmField
    var stan: String? = null
    @JvmField
    var nyomtatasiadatok: String? = null
    @JvmField
    var auth: String? = null
    @JvmField
    var expirationdate: String? = null
    @JvmField
    var transzam: String? = null
    @JvmField
    var datum: String? = null
}
