/*
 * Wraps a list of terminals that stays null until assigned, so readers must check it.
 */
package hu.ixsavan.fruitmobil

class teyaterminalsvalasz {
    public var terminals: List<teyaterminalsterminalvalasz>? = null
}
