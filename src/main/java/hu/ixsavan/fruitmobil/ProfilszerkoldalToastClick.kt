package hu.ixsavan.fruitmobil

import android.widget.Toast
import androidx.compose.ui.geometry.Offset

class ProfilszerkoldalToastClick(private val owner : beallitasok) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        // Tap position is ignored; the label passes through App.szava first.
        Toast.makeText(owner, App.szava("Kategória nézet"), Toast.LENGTH_SHORT).show()
    }
}
