/*
 * Draws item i of lista through owner.mszsor, with a separator before every item after the first.
 * A click passes the item's id to owner.mszmodvalaszt.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal class MszmodositoSor (
	private val lista: List<beallitasok.mszmodositotype>,
	private val egypixel: Dp,
	private val owner: beallitasok
) {
	@Composable fun LazyItemScope.invoke (i: Int) {
		val s = lista[i]
		if (i>0) Box(Modifier.fillMaxWidth().height(egypixel).background(Color(0xFF333333)))
		// Tipus 1 shows a quantity. Any other tipus shows a surcharge followed by App.alappenznem.
		// Only values above zero get an explicit +, so 2.0 gets one while 0 does not. The flag is
		// true only for ids below -1.
		owner.mszsor(s.nev, if (s.tipus==1) "${App.szava("Mennyiség")} \u00b7 ${if (s.mennyiseg>0.0) "+" else ""}${hu.ixsavan.fruitmobil.tableload.Math.ToString(s.mennyiseg)}" else "${App.szava("Feltét")} \u00b7 ${if (s.felar>0.0) "+" else ""}${globals.szamformaz(s.felar)}${App.alappenznem}", s.id<-1L) {
			owner.mszmodvalaszt(s.id)
		}
	}
}
