/*
 * Mutable holder for printing a list of products: delivery details, storno and next-round flags,
 * and line/margin numbers. These fields share names with fields in printparameters.
 */
package hu.ixsavan.fruitmobil

class printparameters2 {
    var hazhozszallitas: Boolean = false
    var rendblokkossze: Int=0
        var woltid: String? = null
        var rendvendegbontas = 0
        var fejlec: String? = null

    var hazhozfutar: String? = null
    var hazhozmegj: String? = null
    var hazhozmegj2: String? = null
    var hazhozmegj3: String? = null
    var hazhoznev: String? = null
    var hazhoztel: String? = null
    var hazhozcim: String? = null

    var stornoblokk: Boolean = false
    var kovkorblokk: Boolean = false

    /**
     * It starts as an empty list, so callers can append items without a null check.
     */
    var termeklista: MutableList<konyhanyomtato.termeknyomtatastype> = ArrayList()
    var eleje_sor_szam: Int = 0
    var vege_sor_szam: Int = 0
    var margo: Int = 0
}
