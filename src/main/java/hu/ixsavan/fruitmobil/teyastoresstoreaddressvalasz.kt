/*
 * Holds one address as four nullable strings, each null until assigned.
 */
package hu.ixsavan.fruitmobil

class teyastoresstoreaddressvalasz {
    public var city: String? = null
    public var country: String? = null
    public var street_address_line_1: String? = null
    public var zipcode: String? = null
}
