package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.fruitmobil.tableload.fizetestype

class fizetes : FruitForm() {
    var fizetendoosszeg: Double = 0.0
        private set
    var fizetendoosszeg_total: Double = 0.0
        private set

    /**
     * -1 marks that no VIP is selected; the staff-payment check needs both this and viptipus to be
     * set.
     */
    private var vip_id: Long = -1L
    private var viptipus: Long = -1L

    private val toraState = mutableStateOf("")
    private val penzgombok = mutableStateListOf<penznemtype?>()
    val fizeteslist = mutableStateListOf<fizetestype>()

    private val fizetosszegState = mutableStateOf("")
    private val kedvezmenysorState = mutableStateOf<Pair<String, String>?>(Pair("", ""))
    private val szervizsorState = mutableStateOf<Pair<String, String>?>(Pair("", ""))

    val fizetendolist = mutableStateListOf<fizetendotype>()

    private val fizetendoszovegState = mutableStateOf("")
    private val fennmaradoszovegState = mutableStateOf("")
    private val borravaloszovegState = mutableStateOf("")
    private val borravalocimkeState = mutableStateOf("")

                @Composable
                private fun racsgomb(s: String) {
                    when {
                        s.startsWith("p") -> {
                            // Keys starting with "p" pick a currency button by the index after the
                            // prefix, so "p2" reads penzgombok[2]; a non-numeric suffix or an
                            // index past the list end throws here.
                            val i = s.substring(1).toInt()
                            val valto = penzgombok[i]
                            // A null slot still draws an empty, disabled button, which keeps the
                            // grid layout fixed. The button is enabled only for a supported
                            // currency while no payment is in progress and this is not a staff
                            // payment.
                            FeketeGomb(
                                valto?.rnev.orEmpty(),
                                valto?.tamogatott == true && !folyamatban && !szemelyzetfizet,
                                0,
                                38,
                                sarga = aktivgomb == i && valto != null,
                                betumeret = 11,
                                halvany = false,
                            ) { penzgomb0_Click(i) }
                        }
                        // Every keypad key is disabled during a staff payment, so the amount
                        // cannot be typed over.
                        s == "<" -> FeketeGomb("", !szemelyzetfizet, 0, 38, visszanyil = true, halvany = false) { vissza_Click() }
                        s == "00" -> FeketeGomb("00", !szemelyzetfizet, 0, 38, betumeret = 15, felkover = true, halvany = false) { szam00_Click() }
                        s == "," -> FeketeGomb(",", !szemelyzetfizet, 0, 38, betumeret = 17, felkover = true, halvany = false) { tizedes_Click() }
                        else -> FeketeGomb(s, !szemelyzetfizet, 0, 38, betumeret = 17, felkover = true, halvany = false) { szam1_Click(s) }
                    }
                }

                @Composable
                private fun osszegek(modifier: Modifier = Modifier) {
                    // a változás-számláló olvasása miatt rajzolódik újra a panel
                    valtozas
                    // The tip row takes its label from borravalocimke as given, unlike the two
                    // fixed rows, which go through App.szava.
                    val lista = listOf(
                        Pair(App.szava("Fizetendő:"), fizetendoszoveg),
                        Pair(App.szava("Fennmaradó:"), fennmaradoszoveg),
                        Pair(borravalocimke, borravaloszoveg),
                    )
                    Column(
                        modifier = modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color.White)
                            .padding(6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        for ((cimke, ertek) in lista) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 0.dp, vertical = 2.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The weighted label takes the leftover width, so the value stays
                                // right-aligned and both are cut to one line rather than wrapping.
                                Text(cimke, modifier = Modifier.weight(1f), fontSize = 12.sp, color = Color(0xFF333333), fontWeight = FontWeight.Bold, maxLines = 1)
                                Text(ertek, fontSize = 12.sp, color = Color(0xFF333333), fontWeight = FontWeight.Bold, textAlign = TextAlign.End, maxLines = 1)
                            }
                        }
                        Box(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp).height(1.dp).background(Color(0xFFDDDDDD)))
                        // weight(1f) gives the list whatever height is left below the totals and
                        // the divider.
                        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                            // Items are created by index only, so each row reads its entry through
                            // the form reference.
                            items(fizeteslist.size) { idx -> FizetesOsszegekItem(this@fizetes, idx) }
                        }
                    }
                }

    /**
     * Each setter writes Compose state, so the panels reading these values redraw.
     */
    private fun setTora(s: String) { toraState.value = s }
    fun setFizetosszeg(s: String) { fizetosszegState.value = s }
    fun setKedvezmenysor(sor: Pair<String,String>?) { kedvezmenysorState.value = sor }
    fun setSzervizsor(sor: Pair<String,String>?) { szervizsorState.value = sor }
    fun setFizetendoszoveg(s: String) { fizetendoszovegState.value = s }
    fun setFennmaradoszoveg(s: String) { fennmaradoszovegState.value = s }
    fun setBorravaloszoveg(s: String) { borravaloszovegState.value = s }
    fun setBorravalocimke(s: String) { borravalocimkeState.value = s }

    // személyzeti fizetés: 1-es VIP típus, kiválasztott VIP azonosítóval
    private val szemelyzetfizet get() = viptipus == 1L && vip_id != -1L
}
