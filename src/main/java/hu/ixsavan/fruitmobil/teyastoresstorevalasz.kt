/*
 * Holds one store: an id, a name and a nullable nested address.
 */
package hu.ixsavan.fruitmobil

class teyastoresstorevalasz {
    public var address: teyastoresstoreaddressvalasz? = null
    public var id: String? = null
    public var name: String? = null
}
