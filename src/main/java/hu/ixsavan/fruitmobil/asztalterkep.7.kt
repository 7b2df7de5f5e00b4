package hu.ixsavan.fruitmobil

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

class asztalterkep : FruitForm() {

    /**
     * Floors in page order. indexOf finds only the first of any duplicates.
     */
    private val emeletek = mutableStateListOf<Int>()

    @Composable
    private fun felsosav() {     
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 5.dp, bottomStart = 5.dp))
                .background(Color(0xFFCBCCCC))
                ,
            contentAlignment = Alignment.TopStart
        ) {
            val szoveg = tora
            // 70dp on each side keeps the text clear of the exit button (60dp plus 5dp padding per
            // side) and the 44dp status icon.
            Text(
                 text = szoveg,
                 modifier = Modifier
                     .align(Alignment.Center)
                     .padding(horizontal = 70.dp, vertical = 0.dp),
                 color = Color.Black,
                 fontSize = 13.sp,
                 fontWeight = FontWeight.Bold,
                 textAlign = TextAlign.Center,  lineHeight = 15.sp,                 
                 overflow = TextOverflow.Ellipsis,
                 softWrap = false,
                 maxLines = 2  )
             
             // online/offline jelző, kattintásra kijelentkezés ablak
             Image(painter = painterResource(id = if(online) R.drawable.fruiton else R.drawable.fruitoff), contentDescription = null, modifier = nemvillanokatt(Modifier
                 .align(Alignment.CenterStart)
                 .padding(start = 10.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
                 .size(width = 34.dp, height = 40.dp)) {
				logoutablak=true
			})  

            // Exit-nav 60x40, jobbra igazítva
            Box(
                modifier = nemvillanokatt(Modifier
                    .align(Alignment.CenterEnd)
                    .padding(5.dp)
                    .width(60.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFF73736F))
                                        ) { finish() },
                contentAlignment = Alignment.Center
            ) {
                Image(painterResource(R.drawable.ic_visszanyil), contentDescription = null, modifier = Modifier.size(24.dp))
            }
        }
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun terkeplapozo() {
        // indulás: aktuális emelet pozíciója (fallback: 0)
        val initialPage = emeletek.indexOf(aktemelet).coerceAtLeast(0)
        // The count lambda reads the state list, so the page count follows changes to emeletek.
        // initialPage only counts when the state is first created.
        val pagerState = rememberPagerState(initialPage = initialPage) { emeletek.size }
        val scope = rememberCoroutineScope()

        // lapozás → aktemelet frissítés
        LaunchedEffect(pagerState) {
            // Each settled page writes its floor back to aktemelet. Pages have no entry in an
            // empty list, so getOrNull falls back to floor 1.
            snapshotFlow { pagerState.currentPage }.collect { page ->
                aktemelet = emeletek.getOrNull(page) ?: 1
            }
        }

        // aktemelet/emeletek változás → lapozás
        LaunchedEffect(aktemelet, emeletek.size) {
            val idx = emeletek.indexOf(aktemelet)
            // Skipping the scroll when the index already matches the current page stops a loop. A
            // swipe sets aktemelet, which restarts this effect, and it must not scroll again. A
            // floor missing from the list gives -1 and leaves the pager where it is.
            if (idx >= 0 && idx != pagerState.currentPage) {
                // Launched in the remembered scope rather than this effect, so a key change does
                // not cancel a running scroll.
                scope.launch { pagerState.scrollToPage(idx) }
            }
        }

        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { page ->
            val emelet = emeletek.getOrNull(page) ?:1
            BoxWithConstraints(modifier = Modifier
				.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                val asztalmennyi = osszasztal.count { it.emelet == emelet }
				 
                // Keyed on floor and table count, so any change first runs onDispose and then sets
                // the flag again.
                DisposableEffect(emelet, asztalmennyi) {
                    isLayoutDone = true
                    onDispose { isLayoutDone = false }
                }
            }
        }
    }
    
}
