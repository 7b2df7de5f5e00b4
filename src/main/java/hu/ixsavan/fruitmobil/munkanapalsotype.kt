/*
 * Mutable state holder with two computed texts built through App.szava. gepnev joins the
 * translated word with gepid, and muszakzarnev may add a countdown.
 */
package hu.ixsavan.fruitmobil

class munkanapalsotype {
    /** Gépazonosító. */
    var gepid = 0L

    var status = 0
    var statusv = true

    var kellzarni = 0

    var nyitas_idov = false

    var szamolvissza = 0
    var vanemuszakszoev = ""
    var usernev = ""
    var statusszin: Long = 4281479730L
    var helyszinnev = ""
    var muszzarenabled = false
    var munkanapid: Long? = null
    var nyitas_ido: String = ""

    val gepnev: String
        get() = App.szava("Terminál") + " " + gepid

    val muszakzarnev: String
        get() {
            // Status 0 never shows the countdown. Any other status shows it only when szamolvissza
            // is positive, so 5 gives "(5)".
            if (status == 0) {
                return App.szava("Műszak zárás")
            } else if (szamolvissza > 0) {
                return App.szava("Műszak zárás") + " (" + szamolvissza + ")"
            }
            return App.szava("Műszak zárás")
        }
}
