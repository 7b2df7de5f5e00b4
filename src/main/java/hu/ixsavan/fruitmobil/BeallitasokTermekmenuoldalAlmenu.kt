/*
 * Writes the received text into almenu_nev of menutetel, and does nothing when menutetel is null.
 */
package hu.ixsavan.fruitmobil

class BeallitasokTermekmenuoldalAlmenu(val menutetel: beallitasok.menutetel?) :
    (String) -> Unit {
    override fun invoke(m: String) {
        menutetel?.almenu_nev = m
    }
}
