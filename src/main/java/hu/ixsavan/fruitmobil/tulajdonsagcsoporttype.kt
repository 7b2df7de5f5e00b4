/*
 * Holds a group with its own fields and a mutable list of tulajdonsagtype entries, which starts
 * empty for each instance.
 */
package hu.ixsavan.fruitmobil

import java.util.ArrayList

class tulajdonsagcsoporttype {
    var idx: Int = 0
    var tulajdonsagcsoportid: Long = 0
    var vendeg_id: Int = 0
    var vendeg_nev: String = ""
    var tcsnev: String = ""
    var tcstipus = 1
    var tcsvalid: Int = 1

    val tulajdonsaglista =  ArrayList<tulajdonsagtype>()
}
