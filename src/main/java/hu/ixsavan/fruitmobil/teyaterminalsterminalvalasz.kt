/*
 * Holds one terminal as three nullable strings: serial number, id and name.
 */
package hu.ixsavan.fruitmobil

class teyaterminalsterminalvalasz {
    public var serial_number: String? = null
    public var terminal_id: String? = null
    public var terminal_name: String? = null
}
