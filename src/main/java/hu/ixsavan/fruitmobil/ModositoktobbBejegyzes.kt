/*
 * Read-only entry of five fields, of which only csid may be null.
 */
package hu.ixsavan.fruitmobil

class ModositoktobbBejegyzes(val id: Long, val csid: Long?, val ar: Double, val tipus: Int, val mennyiseg: Double)
