/*
 * Registers this device with a licence server and stores the result in the local settings table.
 * The user enters a device name, login and password, and igen_Click runs regisztral on a worker
 * thread. regisztral checks the credentials, may ask for a yes/no confirmation, and then calls
 * apikeyker. apikeyker fetches an api key, writes the returned values into settings, may download
 * more settings, then reloads settings and either restarts the app or switches to the pairing-wait
 * view. Two Compose state flags drive the screen: folyamatban disables input while work runs, and
 * parositasravar chooses between the form and the waiting view.
 */
package hu.ixsavan.fruitmobil

import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import kotlinx.coroutines.delay

class register : FruitForm() {
    private var gepnev by mutableStateOf("")
    private var regnev by mutableStateOf("")
    private var regpw by mutableStateOf("")
    /**
     * True while a registration thread runs. igen_Click returns early while it is set, and the
     * inputs and Ok/Cancel buttons are disabled.
     */
    private var folyamatban by mutableStateOf(false)
    /**
     * When true, the screen shows the pairing-wait view instead of the form. It is set in onCreate
     * from stored settings and again by apikeyker after saving.
     */
    private var parositasravar by mutableStateOf(false)

    private val gson = Gson()
    /**
     * Set to 1 once apikeyker has saved the settings, and to 0 by nem_Click.
     */
    var siker: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        globals.aktstack = "register"
        gepnev = App.gepnev()

        // The waiting view is shown at startup when serial and apikey are stored but serverip is
        // empty. If beallitasok is null, parositasravar stays false and the form is shown.
        App.beallitasok?.let {
            parositasravar = (
                    it.ertek("serial")!="" &&
                    it.ertek("apikey")!="" &&
                    it.ertek("serverip")=="")
        }

        setContent {
            registerfelulet()
        }
    }



    /**
     * Runs on a worker thread. It posts the device name, the accent-converted login and the MD5
     * hash of the accent-converted password, then parses the JSON reply into serialvisszatype.
     */
    private fun regisztral(gepnev: String) {
        val jsonString = globals.felhopost(
            App.licencszerver + "ixsavan20/serialcheck.php", listOf(
                "gepnev" to gepnev,
                "login" to App.ekezetconvert(regnev),
                "password" to globals.CalculateMD5Hash(App.ekezetconvert(regpw))
            )
        )

        val serialvissza: serialvisszatype? =
            gson.fromJson(jsonString, serialvisszatype::class.java)

        // A null parse result or a serialetteremid of -1 means the credentials were rejected. A
        // message is shown and nothing is saved.
        if (serialvissza == null || serialvissza.serialetteremid == -1) {
            App.uzenet(this, App.szava("Hibás loginnév/jelszó"), null)
            return
        }

        // Confirmation is asked only when the server reports the name exists (vanemar 1) and also
        // returns a non-empty apikey. Otherwise apikeyker runs directly on the current worker
        // thread.
        if (serialvissza.vanemar == 1 && (serialvissza.apikey ?: "") != "") {
            App.uzenet(this, App.szava("Ilyen nevű gép már létezik a rendszerben, biztos hogy folytatod? FIGYELEM! Nem szabad, hogy két azonos nevű gép legyen a rendszerben, ha bizonytalan vagy inkább nyomj MÉGSEM-et és nevezd át a gépet! Majd indítsd újra a regisztrációt!"), msgtipus.IgenNem) {
                // Only the answer 1 continues. For the duration of this separate thread,
                // folyamatban is set again, and it is cleared on the UI thread when the thread
                // ends, whether or not it failed.
                if (it == 1) {
                    folyamatban = true

                    val register = this
                    val gepnevFinal: String = gepnev
                    val serialvissztypeFinal: serialvisszatype = serialvissza
                    Thread({
                        try {
                            register.apikeyker(
                                gepnevFinal,
                                serialvissztypeFinal
                            )
                        } catch (e: Exception) {
                            // A failure in the confirmed path is logged with its stack trace, and
                            // only the message is shown to the user.
                            globals.hiba(e.message + globals.stacktrace(e))
                            App.uzenet(register, e.message ?: "", null)

                        }

                        register.runOnUiThread { folyamatban = false }
                    }, "register").start()

                }
            }
        } else {
            apikeyker(gepnev, serialvissza)
        }
    }


    /**
     * Requests the api key for the server-assigned serialetteremid, device name, platform and app
     * version. An unparseable or empty reply throws, and both callers catch the exception and show
     * it.
     */
    private fun apikeyker(gepnev: String, serialvissza: serialvisszatype) {
        val db: SQLiteDatabase = adatbazis.kapcsolat()

        val jsonString = globals.felhopost(
            App.licencszerver + "ixsavan30/getapikey.php", listOf(
                "regiregisztracio" to "1",
                "serialetteremid" to serialvissza.serialetteremid.toString(),
                "gepnev" to gepnev,
                "platform" to "Android",
                "verzio" to App.verzio

            )
        )

        val getapikey: getapitype? = gson.fromJson(jsonString, getapitype::class.java)
        if (getapikey == null) throw Exception("getapikey: üres válasz")

        // The serial is saved for every id, before the branch below.
        saveSetting(db,"serial", serialvissza.serialvissza ?: "")

        // For id 2 only the api key is stored besides the serial. Every other id also stores
        // gepid, the database name and the two fixed values below.
        if (serialvissza.serialetteremid == 2) {
            saveSetting(db, "apikey", getapikey.apikey ?: "")

        } else {
            // Only ids 16 and 28 get a fixed serverip. For all other ids, serverip keeps its
            // stored value, so an empty one leads to the pairing view at the end.
            if (serialvissza.serialetteremid == 16 || serialvissza.serialetteremid == 28)
                saveSetting(db,"serverip", "vendor.example")

            saveSetting(db,"gepid", getapikey.gepid ?: "")
            saveSetting(db,"apikey", getapikey.apikey ?: "")
            saveSetting(db,"adatbazis", getapikey.dbname ?: "")
            saveSetting(db,"vandb2", "1")
            saveSetting(db,"albanido", "150000")

            // Extra settings are downloaded only when the reply carried a non-empty database name.
            if ((getapikey.dbname ?: "") != "") {
                // Beállítások letöltése, legfeljebb 5 próbálkozással
                var betoltveis = false
                // Up to five attempts. betoltveis stops the loop after the first success, and each
                // failure is logged before the next try. After five failures, registration still
                // finishes, just without the downloaded settings.
                for (i in 1..5) {
                    if (betoltveis) break
                    try {
                        val beolvasado = globals.felhopost(
                            App.licencszerver + "ixsavan20/getsettings.php",
                            listOf("apikey" to (getapikey.apikey ?: ""))
                        )

                        // A null parse is turned into an empty array, so an empty reply counts as
                        // a successful attempt that writes nothing.
                        val settingek: Array<setttype> =
                            gson.fromJson(beolvasado, Array<setttype>::class.java) ?: arrayOf()

                        // Each attempt writes inside one transaction. If an exception is thrown
                        // before setTransactionSuccessful, endTransaction rolls back that
                        // attempt's rows, and the next attempt starts clean.
                        db.beginTransaction()
                        try {
                            for (seting in settingek) {
                                // Entries with a null var are skipped, and a null value is stored
                                // as an empty string. The update also clears modo, and a new row
                                // is inserted only when no existing row matched.
                                seting.`var`?.let { v ->
                                    val stm =
                                        db.compileStatement("UPDATE settings SET value = ?, modo = null WHERE var = ?")
                                    stm.bindString(1, seting.value ?: "")
                                    stm.bindString(2, v)
                                    if (stm.executeUpdateDelete() == 0)
                                        db.execSQL(
                                            "INSERT INTO settings (var, value) VALUES (?, ?)",
                                            arrayOf(v, (seting.value ?: ""))
                                        )
                                }
                            }
                            db.setTransactionSuccessful()
                        } finally {
                            db.endTransaction()
                        }
                        betoltveis = true
                    } catch (ex: Exception) {
                        globals.hiba("getsettings: " + ex.message)
                    }
                }
            }
        }

        siker = 1

        // Settings are reloaded so that the serverip check below sees the values just written.
        App.beallitasbetolt()

        // This code runs on a worker thread, so the view switch is posted to the UI thread. A
        // non-empty serverip restarts the app instead.
        if (App.beallitasok?.ertek("serverip") == "") {
            runOnUiThread {
                parositasravar = true
            }
        } else {
            App.ujraindit()
        }
    }

    /**
     * Upsert of one setting: the existing row is updated, and a row is inserted only if the update
     * changed zero rows. Unlike the settings download, it leaves modo untouched.
     */
    private fun saveSetting(db: SQLiteDatabase, key: String, value: String) {
        val stm = db.compileStatement("UPDATE settings SET value = ? WHERE var = ?")
        stm.bindString(1, value)
        stm.bindString(2, key)
        if (stm.executeUpdateDelete() == 0)
            db.execSQL("INSERT INTO settings (var, value) VALUES (?, ?)", arrayOf(key, value))
    }

    /**
     * A repeated tap is ignored while a run is in progress, and a blank or whitespace-only name is
     * rejected. The name is saved first, and the thread then passes App.gepnev() rather than the
     * field. The thread clears folyamatban on the UI thread after success or error.
     */
    private fun igen_Click() {
        if (folyamatban) return

        if (gepnev.trim() == "") {
            App.uzenet(this, App.szava("Adja meg a gép nevét!"), null)
            return
        }

        folyamatban = true
        App.gepnevment(gepnev)

        val register = this
        Thread({
            try {
                register.regisztral(App.gepnev())
            } catch (ex: Exception) {
                globals.hiba(ex.message + globals.stacktrace(ex))
                // Unlike the confirmed path, this message includes the stack trace as well as the
                // error message.
                App.uzenet(register, (ex.message ?: "") + " " + globals.stacktrace(ex), null)
            }
            register.runOnUiThread { folyamatban = false }
        }, "register").start()
    }


    private fun nem_Click() {
        siker = 0
        // finishAffinity closes this activity and every activity below it in the same task.
        finishAffinity()
    }


    /**
     * Shows the registration form while parositasravar is false, and the pairing-wait view
     * otherwise. Both views sit in a white column of at most 460 dp width on a dark background.
     */
    @Composable
    private fun registerfelulet() {

        val sotetkek = Color(0xFF333333)
        val feher = Color(0xFFFFFFFF)



        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(sotetkek),
            contentAlignment = Alignment.TopCenter
        ) {
            Box(
                modifier = Modifier
                    .padding(start = 10.dp, top = 60.dp, end = 10.dp)
                    .widthIn(max = 460.dp)
                    .fillMaxWidth()
                    .FruitHatter(3)
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(feher)
                        .padding(20.dp),

                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start

                ) {
                    if (!parositasravar) {
                        cimke(App.szava("Gépnév"))
                        bevitelimezo("", gepnev, Modifier.fillMaxWidth(), enabled = !folyamatban, rendez = TextAlign.Start, valtozas = { gepnev = it })
                        cimke(App.szava("Login"))
                        bevitelimezo("", regnev, Modifier.fillMaxWidth(), enabled = !folyamatban, rendez = TextAlign.Start, valtozas = { regnev = it })
                        cimke(App.szava("Jelszó"))
                        // The password field's done action submits exactly like the Ok button.
                        bevitelimezo("", regpw, Modifier.fillMaxWidth(), enabled = !folyamatban, jelszo = true, rendez = TextAlign.Start, valtozas = { regpw = it }, kesz = {
                            igen_Click()
                        })
                        Spacer(Modifier.height(20.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {

                            FeketeGomb(
                                App.szava("Ok"),
                                !folyamatban,
                                133
                            ) {
                                igen_Click()
                            }

                            FeketeGomb(
                                App.szava("Mégsem"),
                                !folyamatban,
                                133
                            ) {
                                nem_Click()
                            }
                        }
                    } else {
                        // The counter cycles 0, 1, 2, 3, 0 every 600 ms, giving zero to three
                        // trailing dots. The effect starts once while this branch is composed and
                        // is cancelled when the branch leaves composition, which ends the endless
                        // loop.
                        val pontok = remember { mutableStateOf(0) }

                        // várakozást jelző pontok léptetése
                        LaunchedEffect(Unit) {
                            delay(600)
                            while (true) {
                                pontok.value = (pontok.value + 1) % 4
                                delay(600)
                            }
                        }

                        val animatedDots = ".".repeat(pontok.value)
                        val szoveg = "${App.szava("Párosításra vár")}$animatedDots"

                        Text(
                            text = szoveg,
                            modifier = Modifier.fillMaxWidth(),
                            color = sotetkek,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(20.dp))
                        cimke("${App.szava("Gépnév")}")
                        Text(
                            text = App.gepnev(),
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF0E40AD),
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(20.dp))
                        Text(
                            text = App.szava("Párosítsa ezt a gépet a cloud.ixsavan.hu Raktár / Párosítás oldalán."),
                            modifier = Modifier.fillMaxWidth(),
                            color = sotetkek,
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(20.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) {

                            // The exit button is always enabled, because no work runs in the
                            // waiting state.
                            FeketeGomb(
                                App.szava("Kilépés"),
                                true,
                                133
                            ) {
                                nem_Click()
                            }
                        }
                    }
                }
            }

        }
    }

    @Composable
    private fun cimke(szoveg: String) {
        Text(
            text = szoveg,
            modifier = Modifier.padding(start = 10.dp, top = 10.dp),
            color = Color(0xFF333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }


    /**
     * Gson fills these classes by field name, so each field name must match its JSON key. Keys
     * missing from the reply leave the defaults: null strings and 0 ints.
     */
    private class getapitype {
        var apikey: String? = null
        var dbname: String? = null
        var gepid: String? = null
    }

    private class serialvisszatype {
        var serialvissza: String? = null
        var vanemar: Int = 0
        var apikey: String? = null
        /**
         * Defaults to 0 when missing. Only -1 is treated as rejection in regisztral.
         */
        var serialetteremid: Int = 0
    }

    private class setttype {
        /**
         * The field is backtick-quoted because var is a Kotlin keyword, while the JSON key is var.
         */
        var `var`: String? = null
        var value: String? = null
    }
}
