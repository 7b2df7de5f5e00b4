package hu.ixsavan.fruitmobil

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Logout confirmation: a dimmed backdrop, a dialog panel with the picture,
// the user name, the question and two buttons.
@Composable
fun logout(igen: () -> Unit, nem: () -> Unit) {
  val context = LocalContext.current

  // Alpha 0x88 makes the backdrop black at about 53% opacity, so the screen behind stays visible
  // but dimmed.
  Box(Modifier.fillMaxSize().background(Color(0x88000000)).nemvillanokatt(), Alignment.Center) {
    Box(Modifier.size(342.dp,203.dp).background(Color(0xff000000)), Alignment.TopStart) {
      // The 10dp padding leaves a 10dp black frame around the white rounded panel.
      Box(Modifier.fillMaxSize().padding(10.dp).clip(RoundedCornerShape(5.dp)).background(Color.White))
      // Tapping the picture cancels the dialog and opens the amoba screen
      Image(kepfesto(R.drawable.kocsogalmanagy), null, contentScale = ContentScale.FillBounds, modifier = Modifier.offset(35.dp,40.dp).size(40.dp,48.dp).nemvillanokatt {
        try {
          // nem() runs before amoba opens; when context is not an Activity, only the dialog is
          // cancelled.
          nem()
          (context as? Activity)?.let { amoba.megnyit(it) }
        }
        catch (e:Exception) {globals.hiba(e.message+globals.stacktrace(e))}
      })
      // One line only, so a long user name cannot run into the question at 76dp.
      Text(globals.username,color = Color(0xff424242), fontWeight = FontWeight.Bold, fontSize = 18.sp, maxLines = 1, modifier = Modifier.offset(107.dp,40.dp).width(210.dp))
      Text(App.szava("Biztosan kijelentkezik?"),color = Color(0xff424242), fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.offset(107.dp,76.dp).width(210.dp))
      // With 133-wide buttons at 25dp and 184dp: 26dp gap, 25dp margins in the 342dp panel.
      Box(Modifier.offset(25.dp,138.dp)) {
        kisgomb(App.szava("Igen"),133) { igen() }
      }
      Box(Modifier.offset(184.dp,138.dp)) {
        kisgomb(App.szava("Nem"),133) { nem() }
      }
    }
  }
}
