/*
 * Seven writable numeric fields starting at zero, with no logic of their own.
 */
package hu.ixsavan.fruitmobil.tableload

class menufizetkiszamoltype {
    var fomenuar = 0.0
    var fomenudarab = 0.0
    var menuarelkoltve = 0.0
    var menuid: Long = 0
    var menuteljesar = 0.0
    var tetelekszama = 0
    var utolsoelem = 0
}
