/*
 * Keeps one process-wide set of mutable fields that stay set between uses; @JvmField exposes them
 * to Java as static fields. torles resets the text fields from adoszam to megjegyzes, and sets
 * eszamla to 0.
 */
package hu.ixsavan.fruitmobil

object szamlazzhuszamlaadatok {
    @JvmField var adoszam:String=""
    @JvmField var csoport:String=""
    @JvmField var nev:String=""
    @JvmField var ira:String=""
    @JvmField var varos:String=""
    @JvmField var cim:String=""
    @JvmField var email:String=""
    @JvmField var megjegyzes:String=""

	@JvmField var eszamla:Int=0
    @JvmField var fizetesiHataridoDatum:String=""

    fun torles():Unit {
        try {
            adoszam=""
            csoport=""
            nev=""
            ira=""
            varos=""
            cim=""
            email=""
            megjegyzes=""

            eszamla=0
        }
        catch (ex:Exception) {
            globals.hiba(ex.message+globals.stacktrace(ex))
        }
    }
}
