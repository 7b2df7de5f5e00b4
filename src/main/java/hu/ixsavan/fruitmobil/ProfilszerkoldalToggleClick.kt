package hu.ixsavan.fruitmobil

import androidx.compose.ui.geometry.Offset

class ProfilszerkoldalToggleClick(private val owner : beallitasok) : (Offset) -> Unit {
    override fun invoke(it: Offset) {

        // Flips the current flag; the new value goes through profilkategorianezet_valt.
        owner.profilkategorianezet_valt(!owner.profilkategorianezet)
    }
}
