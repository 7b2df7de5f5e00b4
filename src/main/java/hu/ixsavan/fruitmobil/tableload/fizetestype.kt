/*
 * Plain mutable record of numeric and text fields, starting at zero or null, with no behaviour.
 */
package hu.ixsavan.fruitmobil.tableload

class fizetestype {
  var alappenznem = 0
  var arfolyam = 0.0
  var fpatkuld: Short = 0
  var hosszunev: String? = null
  var kesz = 0
  var osszeg = 0.0
  var penznem: Long = 0
  var rovidnev: String? = null
  var tranzakcioszam: String? = null
}
