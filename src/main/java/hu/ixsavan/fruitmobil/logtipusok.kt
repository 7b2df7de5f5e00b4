/*
 * The value of each constant is exactly its own name, with the same case, as in VIP, Check10,
 * Checkin and Checkout. Being const val, the values are inlined where they are used, so a changed
 * value reaches callers only when they are recompiled.
 */
package hu.ixsavan.fruitmobil

/** Napló típusok. */
object logtipusok {
    const val zaras: String = "zaras"
    const val nyitas: String = "nyitas"
    const val storno: String = "storno"
    const val elvitel: String = "elvitel"
    const val fizetes: String = "fizetes"
    const val szerviz: String = "szerviz"
    const val torles: String = "torles"
    const val torlesall: String = "torlesall"
    const val athelyezes: String = "athelyezes"
    const val elonyugta: String = "elonyugta"
    const val tetelkedvezmeny: String = "tetelkedvezmeny"
    const val reszfizetes: String = "reszfizetes"
    const val kedvezmeny: String = "kedvezmeny"
    const val VIP: String = "VIP"
    const val Check10: String = "Check10"
    const val Checkin: String = "Checkin"
    const val Checkout: String = "Checkout"
    const val termekfelutes: String = "termekfelutes"
}
