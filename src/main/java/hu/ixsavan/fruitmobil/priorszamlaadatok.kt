/*
 * Singleton holding seven mutable strings, all initially empty; @JvmField exposes each as a static
 * field that Java code can access directly.
 */
package hu.ixsavan.fruitmobil

//-----------------------------------------------------------------------------
object priorszamlaadatok {
    @JvmField var adoszam = ""
    @JvmField var nev = ""
    @JvmField var ira = ""
    @JvmField var varos = ""
    @JvmField var utca = ""
    @JvmField var hazszam = ""
    @JvmField var megjegyzes = ""
}
