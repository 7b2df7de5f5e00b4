/*
 * Renders one row of the invoice list inside a lazy list, reading the entry at index from
 * owner.szamlalista. A row counts as selected when its index equals owner.szamlakijelolt, and
 * tapping it runs an ExtraborInvoiceSelect, which writes that same index back into
 * owner.szamlakijelolt, so the row and its click action share that field. The amount is rounded
 * with App.alappenzkerek, passed to globals.szamformaz and suffixed with App.alappenznem, while
 * adat.datum and adat.fizetve sit right-aligned beside it. The items scope parameter is not read
 * by the body.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Represents a single invoice item in the list
 */
internal class ExtraborInvoiceItem(
    private val owner: extrabor,
    private val egypixel: Dp,
) {

    @Composable
    operator fun invoke(items: LazyItemScope, index: Int) {
        /** Retrieve the current invoice row from the list of invoices */
        val adat = owner.szamlalista[index]

        /** Check if the current item is the selected one. */
        val kijelolt = (index == owner.szamlakijelolt)

        // White text for the selected row and black otherwise; kijelolthatter receives the same
        // flag, so text colour and row modifier follow one selection test.
        val szin = if (kijelolt) Color.White else Color.Black

        /** Add a spacer if it's not the first item */
        if (index > 0) {
            // The gap goes above every row except index 0, so n rows get n−1 gaps, e.g. three rows
            // give two.
            Spacer(modifier = Modifier.height(egypixel))
        }

        // Everything chained before padding applies to the full 56.dp row area, while the 12.dp
        // horizontal padding insets only the Row's content.
        val sormod = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .kijelolthatter(kijelolt, Color(0xFFF2F2F2))
            .nemvillanokatt(ExtraborInvoiceSelect(owner, index))
            .padding(horizontal = 12.dp)

        Row(modifier = sormod,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {

            Text(
                globals.szamformaz(hu.ixsavan.fruitmobil.tableload.Math.Round(adat.osszeg, App.alappenzkerek)) + App.alappenznem,
                color = szin,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // weight(1f) lets this column take all width the amount leaves, so End alignment
            // pushes date and status to the right edge.
            Column(verticalArrangement = Arrangement.Top,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                horizontalAlignment = Alignment.End) {

                // Dátum megjelenítése
                Text(
                    adat.datum,
                    color = szin,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
                // Státusz megjelenítése
                Text(
                    adat.fizetve,
                    color = szin,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
