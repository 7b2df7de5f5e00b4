/*
 * Tap handler that flips profilkategorianezet by passing its negation to
 * profilkategorianezet_valt; the Offset is unused.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.ui.geometry.Offset

class BeallitasokKategorianezetToggle(private val owner: beallitasok) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        owner.profilkategorianezet_valt(!owner.profilkategorianezet)
    }
}
