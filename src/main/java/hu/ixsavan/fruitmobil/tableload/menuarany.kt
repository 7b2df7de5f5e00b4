/*
 * Mutable holder of Double, Long and Int fields, all starting at zero; it computes nothing.
 */
package hu.ixsavan.fruitmobil.tableload

class menuarany {
    var eddigfelhasznalt = 0.0
    var eddigfelhasznalt_teljes = 0.0
    var menu_id: Long = 0
    var menudarabszam = 0.0
    var menufizetendoosszeg = 0.0
    var menuteljesar = 0.0
    var menutetelekosszege = 0.0
    var menutetelekszama = 0
    var utolsoelem = 0
}
