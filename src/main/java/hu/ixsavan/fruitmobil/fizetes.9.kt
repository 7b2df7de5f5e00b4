package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class fizetes(
    fruitbl: fruitbluetooth? = null,
    vm: MainViewModel
): FruitForm(fruitbl, vm) {

    // Lays out the payment amount and the keypad rows below it.
    @Composable
    private fun racs(modifier: Modifier) {
        // Clip comes before background so the white fill gets the rounded corners. Padding comes
        // after it, so the inset stays white.
        Column(
            modifier = modifier
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White)
                .padding(5.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(Color(0xFFEDEFEF))
                    .border(1.dp, Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // maxLines = 1 keeps the amount on one line inside the 30.dp-high box.
                Text(
                    text = getFizetosszeg(),
                    color = Color.Black,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
            // Six rows of four keys each. Equal row lengths keep every column the same width,
            // because each key takes an equal share. The strings go to racsgomb exactly as written
            // here.
            val rows = listOf(
                listOf("p0", "p1", "p2", "p3"),
                listOf("1", "2", "3", "p4"),
                listOf("4", "5", "6", "p5"),
                listOf("7", "8", "9", "p6"),
                listOf(",", "0", "00", "<"),
                listOf("p10", "p9", "p8", "p7")
            )
            for (row in rows) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 3.dp)
                        .height(38.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    for (s in row) {
                        // weight(1f) splits what is left of the row after the 3.dp gaps evenly
                        // among the four keys.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                        ) {
                            racsgomb(s)
                        }
                    }
                }
            }
        }
    }

}
