package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file shows part of the asztalterkep class: the composable popup for editing the floors,
// with its floor list, name field and action buttons. Members used here and declared in other parts:
//   var emeletkijelolt: Int
//   private var emeletnevmezo: String
//   private fun emelettorolheto(): Boolean
class asztalterkep  : FruitForm("Asztaltérkép", "BottomUp") {

	@Composable
	private fun emeletszerkesztesablak() {
		felugro(330, 540) {
			// The fixed 390 dp height leaves the lower part of the 540 dp popup free for the two
			// button rows.
			Column(
					FruitHatter(Modifier
										.padding(start = 10.dp, top = 10.dp, end = 10.dp)
										.fillMaxWidth()
										.height(390.dp),2)
									.padding(horizontal = 10.dp),
					Arrangement.Top,
					Alignment.Start) {
				Text(App.szava("Emeletek:"),
					 Modifier.padding(top = 10.dp),
					 fruitszin.sotetszurke,
					 16.sp,
					 fontWeight = FontWeight.Bold)
				LazyColumn(
						Modifier
							.padding(top = 10.dp)
							.fillMaxWidth()
							.weight(1f)) {
					// emeletkijelolt is a position in the list of non-deleted floors, not in
					// munkaemeletek itself, so every lookup here must apply the same toroltebben
					// == false filter.
					items(emeletlista.munkaemeletek.filter { it.toroltebben == false }.size) { emeletnr ->
						Text(emeletlista.munkaemeletek.filter { it.toroltebben == false }[emeletnr].nev,
							 Modifier
								 .fillMaxWidth()
								 .height(30.dp)
								 .background(if (emeletkijelolt == emeletnr) fruitszin.zold else Color.Transparent)
								 .clickable(onClick = { emeletkijelolt = emeletnr; emeletnevmezo = emeletlista.munkaemeletek.filter { it.toroltebben == false }[emeletkijelolt].nev })
								 .border(width = if (splitscreen()) 1.dp else 0.dp, color = Color.Transparent)
								 .padding(horizontal = 10.dp),
							 if (emeletkijelolt == emeletnr) FittelekLabelSzine(fruitszin.zold) else FittelekLabelSzine(fruitszin.fekete),
							 fontSize = 16.sp)
					}
				}
				// The field is editable only while nothing is selected. Picking a floor fills it
				// with that name read-only; a new name can be typed only when emeletkijelolt is
				// -1.
				bevitelimezo("", emeletnevmezo, Modifier
					.padding(top = 10.dp, bottom = 10.dp)
					.fillMaxWidth(), readonly = emeletkijelolt != -1, textAlign = TextAlign.Start) { emeletnevmezo = it }
			}
			Row(Modifier
					.align(Alignment.BottomCenter)
					.padding(bottom = 75.dp),
				Arrangement.spacedBy(10.dp),
				Alignment.Top) {
				FeketeGomb(App.szava("Új"), true, 120) {
					// Names are compared after trimming, and only against non-deleted floors, so
					// reusing a deleted floor's name is allowed.
					if (emeletnevmezo.trim().isNotEmpty() && emeletlista.munkaemeletek.filter { it.nev == emeletnevmezo.trim() && it.toroltebben == false }.size == 0) {
						emeletlista.hozzaadas(emeletlista.getMAXKod(), emeletnevmezo.trim(), false)
						emeletnevmezo = ""
					} else Figyelmeztetes(App.szava("Nem szabad üres vagy már létező nevet megadnia!!!"), App.szava("Mégsem"))
				}
				// Deletion only sets toroltebben, so the floor stays in munkaemeletek. Clearing
				// the selection afterwards matters because the filtered positions shift once this
				// floor drops out.
				FeketeGomb(App.szava("Törlés"), emelettorolheto(), 120, onClick = {
					emeletlista.azemeletje(emeletkijelolt).toroltebben = true; emeletnevmezo = ""
					emeletkijelolt = -1
				})
			}
			Row(Modifier
					.align(Alignment.BottomCenter)
					.padding(bottom = 15.dp),
				Arrangement.spacedBy(10.dp),
				Alignment.Top) {
				FeketeGomb(App.szava("Ok"), true, 120, onClick = { megfigyelora(alapforma); felugroselvetel() })
				FeketeGomb(App.szava("Mégsem"), true, 120, onClick = { felugroselvetel() })
			}
		}
	}


}
