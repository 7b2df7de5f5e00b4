package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class asztalterkep : FruitForm() {

    // ======================= UI =======================

    // Search row: label, search text field and a button that runs the search.
    @Composable
    private fun keresosor() {
        // remember keeps one FocusRequester across recompositions, so the one requested here is
        // the same one attached to the field.
        val keresodoboz = remember { FocusRequester() }
        // Keyed on Unit, this runs only once, when the row first enters composition, so focus is
        // not pulled back on each recomposition. It runs after composition, when the
        // focusRequester modifier below is already attached, which requestFocus needs.
        LaunchedEffect(Unit) {
            keresodoboz.requestFocus()
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(60.dp).padding(bottom = 1.dp).background(Color(0xFFE6E6E6)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                App.szava("Keresés:"),
                modifier = Modifier.padding(5.dp, end = 10.dp),
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // weight(1f) gives the field all the width left after the label and the button.
            BasicTextField(
                value = keresoszoveg,
                onValueChange = { keresoszoveg = it },
                modifier = Modifier.weight(1f).padding(end = 10.dp).height(35.dp).focusRequester(keresodoboz),
                textStyle = TextStyle(color = Color.Black, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = billentyuzetle(),
                singleLine = true,
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxSize().padding(0.dp, end = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        innerTextField()
                        // The hint is drawn after innerTextField, so it overlaps the field. It
                        // depends only on billentyuzet, not on whether keresoszoveg is empty.
                        if (billentyuzet)
                            Text(App.szava("Szkenneld a készterméket"), color = color1, fontSize = 14.sp)
                    }
                }
            )
            Box(
                modifier = Modifier.padding(1.dp, end = 5.dp).size(50.dp, 35.dp).clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFF73736F)).nemvillanokatt { keresesclick(false) },
                contentAlignment = Alignment.Center
            ) {
                // A null content description means accessibility services announce nothing for
                // this button's icon.
                Image(painterResource(R.drawable.ic_reply_feher), null, modifier = Modifier.size(24.dp))
            }
        }
    }

}
