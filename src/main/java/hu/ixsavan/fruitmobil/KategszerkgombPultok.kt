/*
 * Maps a location to a comma-led fragment; id 3 gives ", pult_lat3".
 */
package hu.ixsavan.fruitmobil

internal object KategszerkgombPultok : (beallitasok.helyszintype) -> CharSequence {
    override operator fun invoke(it: beallitasok.helyszintype): CharSequence = ", pult_lat${it.id}"
}
