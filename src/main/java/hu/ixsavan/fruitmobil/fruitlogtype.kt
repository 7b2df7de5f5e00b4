/*
 * Holds one log record whose user, site, workday, device and timestamp are filled from globals at
 * construction.
 */
package hu.ixsavan.fruitmobil

class fruitlogtype {
    var asztal_id: Long? = null
    var hivatkozas_id: Long? = null
    var asztal_rendeles_id: Long = -1
    var user_id: Long = globals.userid
    var helyszin_id: Long = App.helyszin
    var munkanap_id: Long = App.aktmunkanap
    var gep_id: Long = App.gepid
    var datum: String = globals.curtime()
    var tipus: String = ""
    var field1: String = ""
    var field2: String = ""
    var field3: String = ""
}
