/*
 * Plain mutable holder: numbers start at zero, szamlaszam null, texts empty.
 */
package hu.ixsavan.fruitmobil

class kioskvisszatype {
    var rendelesszam = 0

    var szamlaszam: Long? = null

    var vanhiba = 0

    var nyomtatas = ""

    var hibauzenet = ""
}
