/*
 * Builds a lazy list of three items: Allapotsor, a white card with rounded corners, and Kilepes.
 * Inside the card, each entry of lathatok is shown only if owner.egyeblathato accepts it, and
 * owner.egyebkontrol draws its control.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class EgyeboldalLazyColumnLambda(private val lathatok: List<beallitasok.egyebtulajdonsagtype>, private val owner: beallitasok) : (LazyListScope) -> Unit {
    override fun invoke(w: LazyListScope) {
        w.item { Allapotsor() }

        w.item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color.White)
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                // Elválasztó vonal minden látható sor előtt, az első kivételével
                var elsoSor = true
                // Visibility is checked with owner for each entry, so an entry of lathatok can
                // still be skipped; elsoSor changes only after a row is shown.
                lathatok.forEach { tul ->
                    if (owner.egyeblathato(tul)) {
                        if (!elsoSor) {
                            // A 1 dp grey line: three shown rows give two lines, and one shown row
                            // gives none.
                            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE5E5E5)))
                        }
                        owner.egyebkontrol(tul)
                        elsoSor = false
                    }
                }
            }
        }

        w.item { Kilepes() }
    }
}
