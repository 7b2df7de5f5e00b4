/*
 * Runs a five-in-a-row game on a 19-row by 12-column grid as an activity with a Compose screen,
 * against the computer or between two players. The cell chars in tabla and the blink counters in
 * villogas are snapshot lists, so writing to them redraws the board. A cell tap goes to
 * mezo_Click, which places a mark and calls eredmeny to check for a win or draw. In single-player
 * mode geplep then scores nearby empty cells with alakzat and esely and places an O. Two
 * self-reposting runnables on the main-looper handler refresh the clock text and drive blinking;
 * onDestroy removes them.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import hu.ixsavan.fruitmobil.App.Companion.szava
import hu.ixsavan.fruitmobil.globals.curtime
import hu.ixsavan.fruitmobil.globals.hiba
import hu.ixsavan.fruitmobil.globals.stacktrace
import hu.ixsavan.fruitmobil.globals.username
import java.util.Random

class amoba: FruitForm() {
    companion object {
        /**
         * Starts this activity from the given activity with an explicit intent.
         */
        fun megnyit(ablak: Activity){
            val kapcs = Intent(ablak, amoba::class.java)
            ablak.startActivity(kapcs)
        }
    }

    /**
     * The board is stored row-major, with index = sor * oszlopszam + oszlop, so row 2, column 3 is
     * index 27 of 228 cells.
     */
    private val sorszam = 19
    private val oszlopszam = 12

    private var utolsouser_id: Int? = null // 1: X moved last, 2: O moved last
    /**
     * Null while a game is running; eredmeny sets 1 for X, 2 for O and 0 for a draw, after which
     * mezo_Click ignores taps until tablatorles.
     */
    private var winner: Int? = null

    /**
     * Each cell holds ' ' when empty, or 'X' or 'O'.
     */
    val tabla = mutableStateListOf(*Array(sorszam * oszlopszam) { ' ' })
    /**
     * Remaining blink ticks per cell: geplep sets 2 on the computer's move and otoscheck sets 10
     * on the five winning cells.
     */
    val villogas = mutableStateListOf(*Array(sorszam * oszlopszam) { 0 })
    var villoglathato by mutableStateOf(true)
    /**
     * 0 means menu with no game, 1 means single player against the computer, 2 means two players.
     */
    var jatekmod by mutableStateOf(0)
    var menulathato by mutableStateOf(true)

    /**
     * Status text; when empty, the header shows the clock line idom instead.
     */
    var command by mutableStateOf("")
    var idom by mutableStateOf("")

    private val veletlen = Random()
    private val idozito = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms, so the header clock refreshes once a second until onDestroy.
     */
    private val ora = object: Runnable {
        override fun run(){
            idom = curtime() + " / ${App.helyszinnev} / T${App.gepid} / $username"
            idozito.postDelayed(this, 1000)
        }
    }

    /**
     * Every 300 ms, while any counter is positive, flips visibility and decrements each positive
     * counter, so a counter of 10 blinks for about 3 s. Once all are zero, visibility is forced
     * back to true so no mark stays hidden.
     */
    private val villogo = object: Runnable {
        override fun run(){
            if (villogas.any{it > 0}){
                villoglathato = !villoglathato
                for (i in villogas.indices)
                    if (villogas[i] > 0) villogas[i]--
            }
            else
                villoglathato = true
            idozito.postDelayed(this, 300)
        }
    }

    /**
     * Has no bounds check, so callers must keep sor and oszlop in range.
     */
    private fun mezo(sor: Int, oszlop: Int): Char = tabla[sor * oszlopszam + oszlop]

    /**
     * Leaves the board as it is; it is only cleared when a mode is chosen.
     */
    fun menukitesz(){
        jatekmod = 0
        menulathato = true
        command = ""
    }

    fun tablatorles(){
        for (i in tabla.indices){
            tabla[i] = ' '
            villogas[i] = 0
        }
        utolsouser_id = null
        winner = null
    }

    fun jat1_Click(){
        tablatorles()
        jatekmod = 1
        menulathato = false
    }

    /**
     * Setting utolsouser_id to 2 makes the first tap place an X, because mezo_Click places an O
     * only when the last mover was not 2.
     */
    fun jat2_Click(){
        tablatorles()
        jatekmod = 2
        utolsouser_id = 2
        menulathato = false
        command = szava("X következik")
    }

    private fun villog(sor: Int, oszlop: Int, szam: Int) { villogas[sor * oszlopszam + oszlop] = szam }
    
    /**
     * For each filled cell, looks in all eight directions for four more equal chars within bounds.
     * The first run found in row-major order flags its five cells to blink and returns 1 for X or
     * 2 for O; 0 means no five.
     */
    private fun otoscheck(): Int {
        for (sor in 0 until sorszam) for (oszlop in 0 until oszlopszam) {
            val c = mezo(sor, oszlop)
            if (c == ' ') continue
            for (irany in iranyok) {
                var sorra = true
                for (offset in 1..4) {
                    val (sor2, oszlop2) = listOf(sor + irany[0] * offset, oszlop + irany[1] * offset)
                    if (sor2 !in 0 until sorszam || oszlop2 !in 0 until oszlopszam || mezo(sor2, oszlop2) != c) {
                        sorra = false
                        break
                    }
                }
                if (sorra) {
                    for (offset in 0..4) villog(sor + irany[0] * offset, oszlop + irany[1] * offset, 10)
                    return if (c == 'X') 1 else 2
                }
            }
        }
        return 0
    }

    /**
     * Called only after the win check, so a winning move that fills the last cell counts as a win.
     */
    private fun vandontetlen(): Boolean = tabla.all{it != ' '}

    fun mezo_Click(sor: Int, oszlop: Int){
        try {
            if (jatekmod == 0 || winner != null) return
            if (mezo(sor, oszlop) != ' ') return

            // The human plays X; the computer moves only if X's move did not end the game, and the
            // board is checked again afterwards.
            if (jatekmod == 1){ // Egy játékos
                tabla[sor * oszlopszam + oszlop] = 'X'
                if (eredmeny(szava("Gratulálok, ön nyert!"), szava("Sajnálom, ön vesztett!"))) return
                geplep()
                eredmeny(szava("Gratulálok, ön nyert!"), szava("Sajnálom, ön vesztett!"))
            }
            else { // Két játékos
                // Alternates by the last mover: after 2 it places X and records 1, otherwise O and
                // records 2.
                if (utolsouser_id == null || utolsouser_id != 2){
                    tabla[sor * oszlopszam + oszlop] = 'O'
                    utolsouser_id = 2
                }
                else {
                    tabla[sor * oszlopszam + oszlop] = 'X'
                    utolsouser_id = 1
                }
                if (eredmeny(szava("X Nyert!"), szava("O Nyert!"))) return
                // The message names the player who did not just move.
                command = szava(if (utolsouser_id == null || utolsouser_id != 2) "O következik" else "X következik")
            }
        }
        catch (e: Exception){ hiba(e.message + stacktrace(e)) }
    }

    /**
     * Returns true when the game ended, having set winner and the status text to the matching
     * argument or the draw text.
     */
    private fun eredmeny(xnyert: String, onyert: String): Boolean {
        val nyer = otoscheck()
        if (nyer != 0){
            winner = nyer
            command = if (nyer == 1) xnyert else onyert
            return true
        }
        if (vandontetlen()){
            winner = 0
            command = szava("Döntetlen!")
            return true
        }
        return false
    }

    /**
     * Candidates are empty cells with a stone within the surrounding 5×5 square. Each is scored as
     * OPONT[shape for O] + XPONT[shape for X] + esely for both marks, and one of the top-scoring
     * cells is picked at random. With no candidate, no move is made.
     */
    private fun geplep(){
        val idx = mutableListOf<Int>()
        // Starts below any possible score, so the first candidate always resets the list.
        var max = -1L
        (0 until sorszam).forEach { sor ->
            (0 until oszlopszam).forEach{ oszlop ->
                if (mezo(sor, oszlop) == ' ' && vanszomszed(sor, oszlop)){
                    val pont = OPONT[alakzat(sor, oszlop, 'O')] + XPONT[alakzat(sor, oszlop, 'X')] + esely(sor, oszlop, 'O') + esely(sor, oszlop, 'X')
                    if (pont > max) {
                        idx.clear()
                        max = pont
                    }
                    if (pont == max) idx.add(oszlopszam * sor + oszlop)
                }
            }
        }
        if (idx.isEmpty()) return
        val selected = idx[veletlen.nextInt(idx.size)]
        tabla[selected] = 'O'
        villogas[selected] = 2
    }

    /**
     * Scans the 5×5 square centred on the cell, clipped to the board.
     */
    private fun vanszomszed(sor: Int, oszlop: Int): Boolean {
        for (sor2 in sor - 2..sor + 2) for (oszlop2 in oszlop - 2..oszlop + 2) if (sor2 in 0 until sorszam && oszlop2 in 0 until oszlopszam) if (mezo(sor2, oszlop2) != ' ') return true
        return false
    }

    /**
     * The first four entries are down, right, up-left and down-left, and the last four are their
     * opposites. alakzat and esely use only the first four because vonal reads both sides of the
     * cell; otoscheck uses all eight.
     */
    private val iranyok = arrayOf(intArrayOf(1, 0), intArrayOf(0, 1), intArrayOf(-1, -1), intArrayOf(1, -1), intArrayOf(-1, 0), intArrayOf(0, -1), intArrayOf(1, 1), intArrayOf(-1, 1))

    /**
     * Returns nine values for offsets -4..4 along one axis: the centre counts as own (1), as if
     * already placed; own mark is 1, empty is 0, and an opponent mark or off-board cell is 2. At
     * column 0 on the horizontal axis, entries 0..3 are 2.
     */
    private fun vonal(sor: Int, oszlop: Int, ds: Int, dop: Int, jel: Char): IntArray {
        val ertekek = IntArray(9)
        for (offset in -4..4){
            val (sor2, oszlop2) = listOf(sor + ds * offset, oszlop + dop * offset)
            ertekek[offset + 4] = if (offset == 0) 1 else if (sor2 in 0 until sorszam && oszlop2 in 0 until oszlopszam) if (mezo(sor2, oszlop2) == jel) 1 else if (mezo(sor2, oszlop2) == ' ') 0 else 2 else 2
        }
        return ertekek
    }

    /**
     * True when placing at the centre would complete five consecutive own cells in some window.
     */
    private fun otos(v: IntArray)= (0..4).any{start -> (start..start + 4).all{v[it] == 1} }

    /**
     * Counts distinct empty cells that would complete five, from windows holding four own cells
     * and one empty. For [2,0,1,1,1,1,0,2,2], the windows starting at 1 and 2 give cells 1 and 6,
     * so the result is 2, an open four. The set removes a cell counted by two windows.
     */
    private fun otospontok(v: IntArray): Int {
        val pontok = HashSet<Int>()
        for(start in 0..4){
            var ures = -1
            var hany = 0
            for(i in start..start + 4){
                if (v[i] == 1) hany++
                else if (v[i] == 0) ures = i
            }
            if(hany == 4 && ures >= 0) pontok.add(ures)
        }
        return pontok.size
    }

    /**
     * Tries each empty slot as own and reports whether that yields two or more completion points.
     * Each slot is reset to 0 afterwards, so the caller's array is unchanged.
     */
    private fun nyitottharmas(v: IntArray): Boolean {
        for(i in 0..8){
            if(v[i] != 0) continue
            v[i] = 1
            val vane = otospontok(v) >= 2
            v[i] = 0
            if(vane) return true
        }
        return false
    }

    /**
     * Classifies a placement across the four axes. 5 is an immediate five. 4 is an axis with two
     * or more completion points, two single fours, or a four plus an open three. 3 is two open
     * threes, 2 a single four, 1 a single open three, and 0 anything else.
     */
    private fun alakzat(sor: Int, oszlop: Int, jel: Char): Int {
        var otos = 0
        var negy = 0
        var nh = 0
        var nh2 = 0
        (0..3).forEach { i ->
            val irany = iranyok[i]
            val v = vonal(sor, oszlop, irany[0], irany[1], jel)
            if (otos(v))
                return 5
            val otosok = otospontok(v)
            if(otosok >= 2)
                negy++
            else if(otosok == 1)
                nh++
            else if(nyitottharmas(v))
                nh2++
        }
        return if (negy > 0 || nh >= 2 || nh >= 1 && nh2 >= 1)
            4
        else if (nh2 >= 2)
            3
        else if (nh == 1)
            2
        else if (nh2 == 1)
            1
        else
            0
    }

    /**
     * Both arrays are indexed by alakzat. The computer's own five (1e12) outranks blocking a human
     * five (1e11), and blocking a human 4 (1e9) outranks making its own 3 (1e8).
     */
    private val OPONT = longArrayOf(0, 100_000, 200_000, 100_000_000, 10_000_000_000, 1_000_000_000_000)
    private val XPONT = longArrayOf(0, 50_000, 30_000, 10_000_000, 1_000_000_000, 100_000_000_000)

    /**
     * For each axis, each of the five windows through the cell that holds no 2 adds pont[own cells
     * in the window, centre included]. On an empty neighbourhood every window counts 1, giving 5
     * per axis and 20 in total.
     */
    private fun esely(sor: Int, oszlop: Int, jel: Char): Long {
        var esely = 0L
        val pont = longArrayOf(0, 1, 4, 12, 40, 40)
        for(i in 0..3) {
            val irany = iranyok[i]
            val v = vonal(sor, oszlop, irany[0], irany[1], jel)
            for(j in 0..4) {
                if((j..j + 4).any{v[it] == 2}) continue
                esely += pont[(j..j + 4).count{v[it] == 1}]
            }
        }
        return esely
    }

    @Composable
    fun felulet(){
        Box(Modifier.fillMaxSize().background(Color(0xFF333333)))
        {
            Column(Modifier.fillMaxSize()){
                Box(Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(bottomStart = 5.dp, bottomEnd = 5.dp)).background(Color(0xFFCBCCCC))){
                    Image(painterResource(if (App.szinkronszerv != null && App.szinkronszerv!!.onlinee() == 1) R.drawable.fruiton else R.drawable.fruitoff), null,
                        Modifier.align(Alignment.CenterStart).padding(start = 10.dp).size(34.dp, 40.dp))
                    Text(if (command != "") command else idom, Modifier.align(Alignment.CenterStart).padding(start = 50.dp, end = 150.dp).fillMaxWidth(),
                        color = Color(0xFF333333), fontSize = if (command != "") 16.sp else 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 13.sp, maxLines = 2)
                    Row(Modifier.align(Alignment.CenterEnd).padding(end = 5.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        FeketeGomb(szava("Új"), true, 70, 40, false, 15) { menukitesz() }
                        FeketeGomb(szava("Vissza"), true, 70, 40, false, 15) { finish() }
                    }
                }
                BoxWithConstraints(Modifier.fillMaxSize().padding(5.dp), Alignment.Center) {
                    // Keeps cells square: a 360×640 dp area gives min(30, 33.7) = 30 dp, so the
                    // board is 360×570 dp.
                    val meretmax = minOf(maxWidth / oszlopszam, maxHeight / sorszam)
                    Column(Modifier.size(oszlopszam * meretmax, meretmax * sorszam)){
                        (0 until sorszam).forEach { sor ->
                            Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.Top){
                                (0 until oszlopszam).forEach { oszlop ->
                                    val idx = sor * oszlopszam + oszlop
                                    val c = tabla[idx]
                                    val mezo = Modifier.weight(1f).fillMaxHeight().border(0.5.dp, Color.White).nemvillanokatt{ mezo_Click(sor, oszlop) }
                                    Box(mezo, contentAlignment = Alignment.Center) {
                                        // X is drawn bluish and O reddish; a cell with a positive
                                        // blink counter is invisible during the hidden phase.
                                        if (c != ' ') Text(c.toString(), Modifier.alpha(if (villogas[idx] > 0 && !villoglathato) 0f else 1f), color = Color(if (c == 'X') 100 else 255, 100, if (c == 'X') 255 else 100), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // While the menu is showing, this dimmed layer covers the board.
            if (menulathato) Box(Modifier.fillMaxSize().background(Color(0x7F000000)).nemvillanokatt(), Alignment.Center) {
                Column(Modifier.size(240.dp, 240.dp).clip(RoundedCornerShape(5.dp)).background(Color(0xFFC5C5C5)).padding(10.dp).clip(RoundedCornerShape(5.dp)).background(Color.White).padding(top = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    FeketeGomb(szava("Egy játékos"), true, 200) { jat1_Click() }
                    Spacer(Modifier.height(10.dp))
                    FeketeGomb(szava("Két játékos"), true, 200) { jat2_Click() }
                    Spacer(Modifier.height(40.dp))
                    FeketeGomb(szava("Kilépés"), true, 200) { finish() }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        // The menu is shown first, then both runnables start on the main looper.
        setContent { felulet() }
        menukitesz()
        idozito.post(ora)
        idozito.post(villogo)
    }

    override fun onDestroy() {
        // Removes all pending posts, so the self-reposting clock and blink runnables stop with the
        // activity.
        idozito.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
