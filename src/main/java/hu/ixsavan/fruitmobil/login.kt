/*
 * Shows a login screen with a grid of user tiles read from the local database, and logs a user in
 * after a password check. onResume clears the global user and permission state and reloads the
 * list into the Compose state list pincerek, which the grid renders. The first tap on a tile
 * selects it through aktuser, and a second tap opens the password dialog. A matching password
 * leads to belepes, which checks the stored service status, copies the user's data and permissions
 * into globals, and opens asztalterkep from a worker thread after lasttimecheck. belepesfut and
 * jelszodialog stop a second dialog or login from starting while one is running.
 */
package hu.ixsavan.fruitmobil

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

class login : FruitForm() {
    /**
     * One row of the user query. pin holds the stored password, with NULL read as an empty string,
     * and kep selects the tile image through pincerkep.
     */
    class pincertype(
        val userid: Long,
        val nev: String,
        val kep: Int,
        val pin: String,
        val jogok: String,
        val jog_szint_id: Long,
        val maxfiz: Double?,
        val demouser: Int
    )

    /**
     * Volatile because the worker thread in belepes clears it while the UI thread reads it. After
     * a successful login it stays true until onResume resets it.
     */
    @Volatile
    private var belepesfut = false
    /**
     * Non-null only while a password dialog is open. It is cleared by that dialog's own dismiss
     * listener.
     */
    private var jelszodialog: AlertDialog? = null

    val pincerek = mutableStateListOf<pincertype>()

    /**
     * Holds the userid of the selected tile. -1 means no tile is selected.
     */
    private var aktuser by mutableStateOf(-1L)

    /**
     * Holds the clock and machine id text for the top bar. The ticker in loginfelulet refreshes it
     * every second.
     */
    private var tora by mutableStateOf("")
    private var online by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Publishes this instance globally. onDestroy clears it only if it still points here.
        App.loginform = this

        setContent {
            loginfelulet()
        }
    }

    override fun onDestroy() {
        // Another login instance may have replaced the reference already, so only this instance's
        // own entry is cleared.
        if (App.loginform === this) {
            App.loginform = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        globals.aktstack = "loginscreen"

        // Returning to this screen logs the current user out. The permission string becomes 150
        // zero flags until belepes builds a new one.
        globals.userid = -1L
        globals.username = ""
        globals.jogg = "0".repeat(150)
        // Clears the flag left set by the previous successful login, so tiles respond again.
        belepesfut = false

        userfeltolt()

        val dv = window.decorView
        // Posted to the decor view so focus and keyboard are cleared after the window is laid out.
        // Any failure is ignored because it only affects the keyboard.
        dv.post {
            try {
                val focus = currentFocus

                focus?.clearFocus()

                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(dv.windowToken, 0)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Rebuilds the user list from valid users. If the query fails, the error goes to globals.hiba
     * and the old list stays, because pincerek is replaced only after every row is read.
     */
    fun userfeltolt() {
        try {
            val kapcs = adatbazis.kapcsolat()

            var s =
                "SELECT user.userid, user.nev, IFNULL(user.demouser, 0) as demouser, IFNULL(user.kep, 1) as kep, jog_szintek.maxfiz, user.jogok, "
            s += " IFNULL(user.jog_szint_id, -1) as jog_szint_id, ifnull(user.password, '') as password, IFNULL(user.belepve, 2) as belepve, "
            // nev2 is a lowercased name with Hungarian accented vowels replaced by plain ones,
            // used only for sorting. For example, 'Ödön' sorts as 'odon'.
            s += " lower(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(user.nev, "
            s += " 'Ó', 'O'), 'Ő', 'O'), 'Á', 'A'), 'É', 'E'), 'Í', 'I'), 'Ű', 'U'), 'Ú', 'U'), 'Ü', 'U'), 'Ö', 'O'), 'ó', 'o'), 'ő', 'o'), 'á', 'a'), 'é', 'e'), 'í', 'i'), "
            s += " 'ű', 'u'), 'ú', 'u'), 'ü', 'u'), 'ö', 'o')) as nev2 FROM user LEFT JOIN jog_szintek ON jog_szintek.jogszintekid = user.jog_szint_id WHERE user.valid = 1 "
            // With setting usersorrend = "1", rows are sorted by belepve first, highest first,
            // with NULL treated as 2, and then by nev2.
            s += if (App.beallitasok?.ertek("usersorrend") == "1")
                " ORDER BY belepve DESC, nev2 ASC"
            else
                " ORDER BY nev2 ASC"

            val ujpincerek = ArrayList<pincertype>()

            adatbazis.ExecuteReader(kapcs, s).use { r ->
                while (r.moveToNext()) {
                    ujpincerek.add(
                        pincertype(
                            userid = globals.ertekl(r, "userid"),
                            nev = App.ekezetconvert(adatbazis.mezo(r, "nev")),
                            kep = adatbazis.mezo(r, "kep")?.toDoubleOrNull()?.toInt() ?: 1,
                            pin = adatbazis.mezo(r, "password"),
                            jogok = adatbazis.mezo(r, "jogok"),
                            jog_szint_id = globals.ertekl(r, "jog_szint_id"),
                            maxfiz = App.ertekd(r, "maxfiz"),
                            demouser = adatbazis.mezo(r, "demouser")?.toDoubleOrNull()?.toInt() ?: 0
                        )
                    )
                }
            }

            pincerek.clear()
            pincerek.addAll(ujpincerek)
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * First tap on a different tile only selects it. A second tap on the already selected tile
     * opens the password dialog.
     */
    private fun pincerKattintas(clickedPincer: pincertype) {
        if (aktuser != clickedPincer.userid) {
            aktuser = clickedPincer.userid
            return
        }

        belepdialog(clickedPincer)
    }

    private fun belepdialog(clickedPincer: pincertype) {
        // Ignores the tap while a dialog is open or a login is already running, so only one
        // password dialog exists at a time.
        if (jelszodialog != null || belepesfut) {
            return
        }

        try {
            val input = EditText(this)
            input.inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            input.imeOptions = EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_EXTRACT_UI

            val container = FrameLayout(this)
            // 20 dp converted to pixels. At density 2.0 this gives 40 px of side padding and 20 px
            // above and below the field.
            val margin = (20 * resources.displayMetrics.density).toInt()
            container.setPadding(margin, margin / 2, margin, margin / 2)
            container.addView(input)

            val dialog =
                AlertDialog.Builder(this)
                    .setTitle(App.szava("Kérem adja meg a jelszavát!"))
                    .setView(container)
                    .setPositiveButton(App.szava("OK")) { _, _ ->
                        jelszoellenoriz(clickedPincer, input.text.toString())
                    }
                    .setNegativeButton(App.szava("Mégsem"), null)
                    .setCancelable(false)
                    .create()
            dialog.setOnDismissListener {
                // Clears the field only when it still refers to this dialog, so a newer dialog's
                // reference is not lost.
                if (jelszodialog === dialog) {
                    jelszodialog = null
                }
            }
            jelszodialog = dialog

            // The keyboard's send action does the same as OK. The dialog is dismissed first, which
            // also frees jelszodialog.
            input.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    dialog.dismiss()
                    jelszoellenoriz(clickedPincer, input.text.toString())
                    true
                } else {
                    false
                }
            }

            teljeskepernyosmutat(dialog)
            billentyuzetfel(dialog, input)
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    /**
     * Compares the entered text with the stored password as plain strings. A user whose password
     * column is NULL was read as "", so an empty entry matches.
     */
    private fun jelszoellenoriz(clickedPincer: pincertype, enteredPassword: String) {
        if (clickedPincer.pin != enteredPassword) {
            App.uzenet(this, App.szava("Hibás jelszó!"), null)
            return
        }

        belepes(clickedPincer)
    }

    private fun belepes(clickedPincer: pincertype) {
        try {
            // Blocks a second login while the worker thread of the first is still running.
            if (belepesfut) return

            // Without loaded settings, no login happens and no message is shown.
            val beallit = App.beallitasok ?: return

            // The stored service status decides whether the front office may be used
            if (beallit.containsKey("statust") && beallit.containsKey("apikey")) {
                val mid = globals.CalculateMD5Hash("micimacko")
                val mala = globals.CalculateMD5Hash("malacka")
                val rg = globals.CalculateMD5Hash("robertgida")

                val enc = beallit.ertek("statust")

                // Every check below is skipped when statust equals the MD5 of the first word. The
                // whole block is also skipped when statust equals the second or third word's hash,
                // or when the serial setting starts with FESTI.
                if (
                    (enc == mid || enc != mala) &&
                    (enc == mid || enc != rg) &&
                    !beallit.ertek("serial").startsWith("FESTI")
                ) {
                    val lufipofi = globals.CalculateMD5Hash("lufipofi").lowercase()

                    // Each of the two fixed status hashes shows its own notice and stops the
                    // login.
                    if (enc != mid && enc == lufipofi) {
                        val spanned = Html.fromHtml(
                            "<u><b><big>Kedves Ügyfelünk!</big></b></u><br><br>A kényszerszünet alatti leállásban, partnereinknél karbantartási munkát végzünk. Ennek következményeként, a<b>Front Office</b> felület (eladó felület) ideiglenesen nem lesz elérhető. A <b>Back Office</b> (raktárkezelő) felület továbbra is elérhető lesz és a módosítások (pl: árkorrekció, új termék felvitele, egyéb munkák) <b>Front Office</b> aktiválása után szinkronizálódnak." +
                                    "Amennyiben szükséges a front / eladó felület feloldása, jelezzék felénk és az egyeztetést követően újra aktiváljuk.<br><br><u><b>Elérhetőségünk:</b></u><br><br>Minta Péter: +36-1-555-0101<b> / aktiválás</b><br>Példa Anna: +36-1-555-0102<b> / pénzügy</b>",
                            Html.FROM_HTML_MODE_LEGACY
                        )
                        App.uzenet(this, spanned, null)
                        return
                    }

                    if (enc != mid && enc == globals.CalculateMD5Hash("tigris")) {
                        val spanned = Html.fromHtml(
                            "<u><b><big>Kedves Ügyfelünk!</big></b></u><br><br>Kérésére szolgáltatásunkat szüneteltetjük.<br><br>Ennek következményeként, a <b>Front Office</b> felület(eladó felület) ideiglenesen nem lesz elérhető. A <b>Back Office</b> (raktárkezelő) felület továbbra is elérhető lesz és a módosítások (pl: árkorrekció, új termék felvitele, egyéb munkák) <b>Front Office</b> aktiválása után szinkronizálódnak." +
                                    "Amennyiben szükséges a front / eladó felület feloldása, jelezzék felénk és az egyeztetést követően újra aktiváljuk.<br><br><u><b>Elérhetőségünk:</b></u><br><br>Email: support@szolgaltato.example<br>Tel.: +36-1-555-0100",
                            Html.FROM_HTML_MODE_LEGACY
                        )
                        App.uzenet(this, spanned, null)
                        return
                    }
                    // Any other status value must equal the MD5 of the stored apikey. Otherwise a
                    // payment notice is shown and the login stops.
                    if (
                        enc != mid &&
                        enc != globals.CalculateMD5Hash(beallit.ertek("apikey"))
                    ) {
                        App.uzenet(
                            this,
                            "Kedves Ügyfelünk!\n\n" +
                                    "Díjtartozás miatt szolgáltatását automata rendszerünk korlátozta. Amennyiben befizetés történik kérem azt pénzügyünk felé jelezni szíveskedjen. További információért, egyenleg egyeztetésért keresse pénzügyünket a \npenzugy@szolgaltato.example\n e-mail címen.",
                            null
                        )
                        return
                    }
                }
            }

            // The global user fields are set before the worker thread starts, so asztalterkep sees
            // them when it opens.
            globals.userid = clickedPincer.userid
            globals.username = clickedPincer.nev

            // Missing permission flags are granted, flag 63 copies flag 36
            val jogok = StringBuilder(clickedPincer.jogok)
            // Example: a 40-character string gets 23 '1' flags, then its character 36 is copied to
            // position 63. A string already longer than 63 keeps its length and gets no copy.
            while (jogok.length < 63) {
                jogok.append("1")
            }
            if (jogok.length == 63) {
                jogok.append(jogok[36])
            }

            // A fixed run of '1' flags is added after the user's own flags, whatever their length.
            jogok.append("1111111111111111111111111111111111111111111111111111111111111111111111111111111")

            globals.jogg = jogok.toString()
            globals.jogszint = clickedPincer.jog_szint_id
            globals.maxfiz = clickedPincer.maxfiz
            globals.demouser = clickedPincer.demouser

            // Set before the thread starts, so taps during the database check cannot start a
            // second login.
            belepesfut = true

            Thread(
                {
                    try {
                        val kapcs = adatbazis.kapcsolat()

                        // When lasttimecheck returns -1, the login is abandoned and the flag is
                        // cleared so the user can try again. No screen is opened.
                        if (globals.lasttimecheck(kapcs, this) == -1) {
                            belepesfut = false
                            return@Thread
                        }

                        // startActivity must run on the UI thread, so it is posted from the
                        // worker.
                        runOnUiThread {
                            startActivity(Intent(this, asztalterkep::class.java))
                        }
                    } catch (e1: Exception) {
                        belepesfut = false

                        globals.hiba(e1.message + globals.stacktrace(e1))
                    }
                },
                "belepes"
            ).start()
        } catch (e: Exception) {
            belepesfut = false
            globals.hiba(e.message + globals.stacktrace(e))
        }
    }

    @Composable
    private fun loginfelulet() {
        // Runs once for as long as the screen stays composed. Every second it rewrites tora and
        // online, and Compose redraws the top bar from them.
        LaunchedEffect(Unit) {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            while (true) {
                tora =
                    sdf.format(Date()) +
                            "\nT" +
                            App.gepid
                // The indicator shows online only when the sync service reports exactly 1. A
                // missing service counts as offline.
                online = App.szinkronszerv?.onlinee() == 1

                delay(1000)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF333333)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            felsosav()

            Spacer(modifier = Modifier.height(2.dp))

            BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                Image(
                    painter = painterResource(id = R.drawable.login_bg),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // Number of 110 dp tiles per row, at least 1. For example, 360 dp of width gives
                // 3, so 7 users form rows of 3, 3 and 1.
                val elemSzam = maxOf(1, (maxWidth.value / 110f).toInt())
                // Reading pincerek here means a reload in userfeltolt regroups the grid
                // automatically.
                val sorok = pincerek.chunked(elemSzam)

                val listState = rememberLazyListState()

                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    items(sorok) { sor ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center
                        ) {
                            sor.forEach { pincer ->
                                Box(modifier = Modifier.size(width = 110.dp, height = 100.dp)) {
                                    pincercella(pincer)
                                }
                            }
                            // The last row is filled up so that its cells stay in the same columns
                            repeat(elemSzam - sor.size) {
                                Spacer(modifier = Modifier.width(110.dp))
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun felsosav() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(bottomStart = 5.dp, bottomEnd = 5.dp))
                .background(Color(0xFFCBCCCC))
        ) {
            Text(
                text = tora,
                modifier = Modifier.align(Alignment.Center),
                color = Color.Black,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
            )

            // The status icon sits at the left edge over the centered text. fruiton is used when
            // online is true, fruitoff otherwise.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxHeight()
                    .align(Alignment.CenterStart)
            ) {
                Image(
                    painter = painterResource(id = if (online) R.drawable.fruiton else R.drawable.fruitoff),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 10.dp, end = 5.dp)
                        .size(width = 34.dp, height = 40.dp),
                )
            }
        }
    }

    @Composable
    fun pincercella(pincer: pincertype) {
        // The selected tile gets the red gradient and white text. All others are grey with black
        // text.
        val selected = pincer.userid == aktuser

        val normalGradient = Brush.verticalGradient(
            listOf(
                Color(0xFFE6E6E6),
                Color(0xFF999999)
            )
        )

        val selectedGradient = Brush.verticalGradient(
            0.00f to Color(0xFFF77A7A),
            0.49f to Color(0xFFE80000),
            0.59f to Color(0xFFBB0909),
            1.00f to Color(0xFF6F0606)
        )

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomStart
        ) {
            // The clickable area is 100 by 95 dp, placed at the bottom-left of its 110 by 100 dp
            // cell. This leaves gaps between tiles that do not react to taps.
            Box(
                modifier = Modifier.size(width = 100.dp, height = 95.dp).nemvillanokatt {
                    pincerKattintas(pincer)
                }
            ) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .size(width = 100.dp, height = 58.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (selected) selectedGradient else normalGradient
                        )
                )

                // The image sits at the top of the clickable area and partly overlaps the 58 dp
                // rounded background below it.
                Image(
                    painter = painterResource(id = pincerkep(pincer.kep)),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 19.dp)
                        .size(67.dp),
                    contentScale = ContentScale.Fit
                )

                val szoveg = pincer.nev
                val felirattextcolor = if (selected) Color.White else Color.Black

                Text(
                    text = szoveg,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(start = 2.dp, end = 2.dp, bottom = 4.dp),
                    color = felirattextcolor,
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }

    /**
     * Images 2 to 6 have their own drawable. Any other value, including the default 1, uses kep1.
     */
    private fun pincerkep(kep: Int): Int {
        return when (kep) {
            2 -> R.drawable.kep2
            3 -> R.drawable.kep3
            4 -> R.drawable.kep4
            5 -> R.drawable.kep5
            6 -> R.drawable.kep6
            else -> R.drawable.kep1
        }
    }
}
