/*
 * Read-only holder pairing a termekfelutes.tetel with five further numeric values.
 */
package hu.ixsavan.fruitmobil

class MenuokClickBeszurtype(val t: termekfelutes.tetel, val termekszerviz: Int, val afa_ertek: Double, val kapkedvez: Int, val szulo: Long, val fokat: Long)
