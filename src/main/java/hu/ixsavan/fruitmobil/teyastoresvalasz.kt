/*
 * Wraps a list of stores that stays null until it is assigned.
 */
package hu.ixsavan.fruitmobil

class teyastoresvalasz {
    public var stores: List<teyastoresstorevalasz>? = null
}
