/*
 * Grey notice shown as a lazy list item for an empty target list. The message goes through
 * outer.szava before it is displayed.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Üres lista tájékoztató szövege. */
@Composable
fun LazyItemScope.AthelyezUresSzoveg(outer: termekfelutes) {
    Text(outer.szava("Nincs választható cél."), modifier = Modifier.padding(10.dp), color = Color(0xFF666666), fontSize = 14.sp)
}
