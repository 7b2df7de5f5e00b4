package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class asztalterkep:FruitForm(){

    /**********
     *
     *  Szerkesztő panel
     *
     */

    @Composable
    private fun asztalterkepszerkesztespanel(){ // a szerkesztő panel tartalma a kiválasztott fültől és asztaltól függ
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            // szerkesztési eszközök menüsora
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ){
                ful(
                    App.szava("Alap beállítások"),
                    1,
                    getAktszuro() == 1,
                    Modifier.weight(1f),
                    { szuro_Click(1) }
                )
                // This 2 dp dark strip separates adjacent tabs.
                Box( Modifier
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF333333)))
                // The filter values do not follow tab order: this second tab selects filter 3 and
                // the third tab selects filter 2. The second argument of ful still counts 1, 2, 3
                // in display order, so the when block below opens asztalszerk3 for this tab.
                ful(
                    App.szava("Jogosultságok"),
                    2,
                    getAktszuro() == 3,
                    Modifier.weight(1f),
                    { szuro_Click(3) }
                )
                Box( Modifier
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(Color(0xFF333333)))
                ful(
                    App.szava("Személyzet"),
                    3,
                    getAktszuro() == 2,
                    Modifier.weight(1f),
                    { szuro_Click(2) }
                )
            }
            // weight(1f) gives this area all the height left between the 40 dp tab row and the
            // button row, so the buttons stay at the bottom.
            Box( Modifier
                .weight(1f)
                .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ){
                // Only filter 1 works without a selected table. Filters 2 and 3 show this prompt
                // until a table is picked on the map.
                if((getAktivasztal() == null) && (getAktszuro() != 1))
                    Text(
                        text = App.szava("Válasszon asztalt a térképen!"),
                        Modifier.align(Alignment.Center).padding(10.dp),
                        color = fruitszin.sotetszurke,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                else
                    when(getAktszuro()){
                        1 -> asztalszerk1()
                        2 -> asztalszerk2()
                        3 -> asztalszerk3()
                    }
            }
            // asztal műveletek kezelését segítő gombok sora
            Row( modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ){
                // The paddings (end 3, horizontal 2, start 3) leave roughly even gaps between the
                // three equal-weight buttons.
                Box(modifier = Modifier
                    .weight(1f)
                    .padding(end = 3.dp),
                    contentAlignment = Alignment.TopStart
                ){ FeketeGomb (
                    App.szava("Új asztal"),
                    true,
                    0,
                    45,
                    false,
                    15,
                    onclick = { ujasztal_Click() }
                ) }
                Box(modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 2.dp),
                    contentAlignment = Alignment.TopStart
                ){
                    // Delete is enabled only while a table is selected. New and Save are always
                    // enabled.
                    FeketeGomb(
                        App.szava("Törlés"),
                        getAktivasztal() != null,
                        0,
                        45,
                        false,
                        15,
                        onclick = { asztaltorles_Click() }
                    ) }
                Box(modifier = Modifier
                    .weight(1f)
                    .padding(start = 3.dp),
                    contentAlignment = Alignment.TopStart
                ){ FeketeGomb (
                    App.szava("Mentés"),
                    true,
                    0,
                    45,
                    false,
                    15,
                    onclick = { mentes_Click() }
                )
                }
            }
        }
    }

}
