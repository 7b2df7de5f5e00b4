/*
 * Draws item i of lista through owner.mszsor, with a separator before every item after the first.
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

internal class MszcsoportSor (
	private val lista: List<beallitasok.mszcsoporttype>,
	private val egypixel: Dp,
	private val owner: beallitasok
) {
	@Composable fun LazyItemScope.invoke (i: Int) {
		val s = lista[i]
		if (i>0) Box(Modifier.fillMaxWidth().height(egypixel).background(Color(0xFF333333)))
		// The subtitle joins min, max and tagdb with middle dots, and each label goes through
		// App.szava. For min 1, max 3 and tagdb 5 it reads Min. 1 · Max. 3 · 5 módosító. The flag
		// is true only for ids below -1. A click selects the group by its id.
		owner.mszsor(s.nev, "${App.szava("Min.")} ${s.min} \u00b7 ${App.szava("Max.")} ${s.max} \u00b7 ${s.tagdb} ${App.szava("módosító")}", s.id<-1L) {
			owner.mszcsopvalaszt(s.id)
		}
	}
}
