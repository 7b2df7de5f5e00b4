/*
 * Tap handler that ignores the Offset and shows a short Toast, using the owner as Context, with
 * App.szava's text.
 */
package hu.ixsavan.fruitmobil

import android.widget.Toast

import androidx.compose.ui.geometry.Offset

class BeallitasokKategorianezetToast(private val owner: beallitasok) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        Toast.makeText(owner, App.szava("Kategória nézet"), Toast.LENGTH_SHORT).show()
    }
}
