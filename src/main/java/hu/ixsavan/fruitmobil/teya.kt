/*
 * Runs one card payment through the Teya POS link HTTP API inside a full-screen Compose dialog,
 * and makes the caller of ShowDialog wait until the dialog closes. ShowDialog builds the dialog on
 * the UI thread, registers this instance in App.teyaform and schedules the start. One second later
 * a background thread sends the payment request (only when tipus is 0) and then polls its status
 * once a second. The outcome is left in siker, tranzid, gateway_payment_id and borravalooszeg,
 * while the Compose state fields drive the status text and buttons. The Mégsem button only raises
 * cancel, which the polling loop turns into a CANCELLING request; vissza_Click stops polling,
 * closes the dialog and releases the waiting caller through the latch.
 */
package hu.ixsavan.fruitmobil

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.forgalommezoktype
import java.io.IOException
import java.util.Random
import java.util.concurrent.CountDownLatch

/**
 * tipus selects the flow: only 0 sends a payment and polls it; own hosts the dialog and receives
 * every UI-thread update.
 */
class teya(private val tipus: Int, private val own: FruitForm) {
    private var ablak: ComponentDialog? = null
    /**
     * Tip in main currency units, added to osszeg in the request; after SUCCESSFUL it is replaced
     * by the tip read back from the terminal.
     */
    var borravalooszeg = 0.0
    /**
     * Written by the UI thread (FeketeGomb_Click) and read by the polling thread; 1 means a cancel
     * request is pending.
     */
    @Volatile
    var cancel = 0
    var fizeteselindult = 0
    var kellborravaloupdate = 0

    /**
     * Set by vissza_Click; ends the polling loop at its next check and suppresses the automatic
     * close after success.
     */
    @Volatile
    private var leall = false
    var osszeg = 0.0
    var siker = 0
    /**
     * Filled only for a SUCCESSFUL status response.
     */
    var tranzakciovalasz: teyapaymentvalasztype? = null
    /**
     * transaction_id from the successful status, unlike tranid.
     */
    var tranzid = ""
    var gateway_payment_id = ""
    /**
     * payment_request_id from the create response, used in the status and cancel URLs; stays empty
     * if creation failed or returned no id.
     */
    var tranid = ""

    // A felület Compose állapota
    var saltstatus by mutableStateOf("")
    var hposszeg by mutableStateOf("")
    var hpborravalo by mutableStateOf("")
    var hposszesen by mutableStateOf("")
    var osszegeklathato by mutableStateOf(false)
    var cancellinglathato by mutableStateOf(false)
    /**
     * Besides showing Vissza, this also marks a failed payment creation, which timer1_Tick checks
     * before starting the polling loop.
     */
    var visszalathato by mutableStateOf(false)

    /**
     * Count of one, so the first countDown releases ShowDialog and any later one has no effect.
     */
    private val bezarva = CountDownLatch(1)
    /**
     * Main-looper handler for the delayed first tick and the automatic close.
     */
    private val kezelo = Handler(Looper.getMainLooper())

    fun ShowDialog() {
        // Opens only while the activity is alive and no other Teya dialog is registered.
        if (!own.isFinishing && App.teyaform == null) {
            own.runOnUiThread {
                val dialog = ComponentDialog(own, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
                // Not cancelable, so the back key cannot close it; closing goes only through
                // vissza_Click.
                dialog.setCancelable(false)
                val view = ComposeView(own)
                view.setContent {
                    felulet()
                }
                dialog.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                teljeskepernyosmutat(dialog)
                ablak = dialog
                App.teyaform = this
                fizetesinditas()
            }
            // a hívó szál az ablak bezárásáig vár
            bezarva.await()
        } else {
            if (App.teyaform != null) {
                globals.hiba("teya: a Teya ablak m\u00E1r nyitva van, a m\u00E1sodik nem ny\u00EDlik meg")
            }
            // When no dialog opens, the latch is released at once so the caller returns with siker
            // still 0.
            bezarva.countDown()
        }
    }

    fun fizetesinditas() {
        fizeteselindult = 1
        cancellinglathato = true;
        // Posted once, not repeated: the single tick starts the whole background flow after 1000
        // ms.
        kezelo.postDelayed({ timer1_Tick() },1000L)
    }

    private fun timer1_Tick() {
        osszegeklathato = true
        // The HTTP calls block, so payment creation and polling run on a separate thread.
        Thread() {
            try {
                globals.teyarefresh(null)
                if (tipus == 0) {
                    payment()
                    // payment calls sikertelen on any failure, which sets visszalathato; polling
                    // starts only after a successful creation.
                    if (!visszalathato) {
                        own.runOnUiThread {
                            saltstatus = "Tranzakció elküldve!"
                        }
                        check()
                    }
                }
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
        }.start()
    }

    private fun payment() {
        try {
            val beallitasok = App.beallitasok ?: return
            // Which setting holds the identifier depends on serverip; its value must have exactly
            // three underscore-separated parts, the second and third being integers.
            val azonosito = beallitasok.ertek(if (beallitasok.ertek("serverip") == "pos-host.example") "adatbazis" else "mydb")
            val azonositoresz = azonosito.split('_')
            if (azonositoresz.size != 3) {
                throw IllegalStateException("adatbazis: $azonosito")
            }
            val jarmuid = azonositoresz[1].toInt()
            val raktarid = azonositoresz[2].toInt()
            // Upper-case hex, left-padded: jarmuid 26 gives "001A", raktarid 5 gives "005"; longer
            // values are not truncated.
            val jarmuhex = Integer.toHexString(jarmuid).uppercase().padStart(4, '0')
            val raktarhex = Integer.toHexString(raktarid).uppercase().padStart(3, '0')
            // nextInt(89) yields 0..88, so this is always a two-digit 10..98.
            val veletlen = Random().nextInt(89) + 10
            val rendeles_szam = globals.forgalommezok?.rendeles_szamlak ?: 0L
            // hexa azonosítók + következő rendelésszám + kétjegyű véletlen szám
            val merchant_reference = jarmuhex + raktarhex + (rendeles_szam + 1) + veletlen
            val req = teyapaymenttype()
            req.epos_instance_id = App.gepnev()
            // Forint amounts go in whole units: osszeg 1000 and tip 200 send amount 1200, tip 200;
            // the amount always includes the tip.
            if (App.alappenznem == " Ft") {
                req.requested_amount.amount = (Math.Round(osszeg + borravalooszeg, 0)).toInt()
                req.requested_amount.tip = (Math.Round(borravalooszeg, 0)).toInt()
            } else {
                // más pénznemnél az összeg váltópénzben (×100) megy
                req.requested_amount.amount = (Math.Round((osszeg + borravalooszeg) * 100)).toInt()
                req.requested_amount.tip = (Math.Round(100 * borravalooszeg, 0)).toInt()
            }
            req.store_id = beallitasok.ertek("teyastore_id")
            req.terminal_id = beallitasok.ertek("teyaterminal_id")
            req.merchant_reference = merchant_reference
            req.transaction_type = "SALE"
            val postData = teyahttp.gson.toJson(req)
            globals.teyalog("===> PAYMENT https://api.teya.com/poslink/v1/payment-requests $postData")
            // Create request with a 15 s timeout, authorised by the teyaatoken setting.
            val valasz = teyahttp.keres("POST", "https://api.teya.com/poslink/v1/payment-requests", "application/json",
                postData, "Bearer ${beallitasok.ertek("teyaatoken")}", 15000);
            // On a failed response tranid stays empty and the back button appears.
            if (!valasz.sikeres) {
                globals.teyalog("<=== SIKERTELEN PAYMENT ${teyahttp.hibaszoveg(valasz)}")
                sikertelen()
                return
            }
            globals.teyalog("<===" + valasz.szoveg)
            val teyavalasz: teyapaymentvalasztype? = teyahttp.gson.fromJson(valasz.szoveg, teyapaymentvalasztype::class.java)
            tranid = teyavalasz?.payment_request_id ?: ""
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            sikertelen()
        }
    }

    /**
     * Called from the background thread; the status text is set via runOnUiThread.
     */
    private fun sikertelen() {
        visszalathato = true;
        own.runOnUiThread {
            saltstatus = "Kapcsolódás sikertelen!"
        }
    }

    /**
     * Polls the payment request once a second until it reaches SUCCESSFUL, CANCELLED or FAILED,
     * until more than 10 consecutive checks fail, or until leall is set.
     */
    private fun check() {
        val beallitasok = App.beallitasok ?: return
        var ezelottiteyastatus = ""
        var vanvalasz = 0
        var valaszokszama = 0
        var nemsikerultkeres = 0
        while (vanvalasz == 0 && !leall) {
            // A pending cancel is sent at the start of an iteration; the loop still ends only when
            // polling sees the resulting status.
            if (cancel == 1) {
                try {
                    val cancelurl = "https://api.teya.com/poslink/v2/payment-requests/$tranid"
                    globals.teyalog("===> CANCEL $cancelurl")
                    val cancelvalasz = teyahttp.keres("PATCH", cancelurl, "application/json",
                        "{\"status\": \"CANCELLING\"}", "Bearer ${beallitasok.ertek("teyaatoken")}", 120000);
                    globals.teyalog("<===" + cancelvalasz.szoveg)
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                } finally {
                    // Reset even when the request throws, so each press sends at most one cancel.
                    cancel = 0
                }
            }
            try {
                val url = "https://api.teya.com/poslink/v1/payment-requests/$tranid"
                // Only the first request and response are logged; later polls log only status
                // changes.
                if (valaszokszama == 0) {
                    globals.teyalog("===> PAYMENTCHECK $url")
                }
                val valasz = teyahttp.keres("GET", url, null, null, "Bearer ${beallitasok.ertek("teyaatoken")}", 120000);
                if (!valasz.sikeres) {
                    nemsikerultkeres++
                    globals.teyalog("<=== SIKERTELEN keres ${teyahttp.hibaszoveg(valasz, setOf(400, 401, 404))}")
                    own.runOnUiThread { saltstatus = "Kapcsolódás sikertelen!" }
                } else {
                    if (valaszokszama == 0) {
                        globals.teyalog("<===" + valasz.szoveg)
                    }
                    valaszokszama++
                    val teyastatus = teyahttp.gson.fromJson(valasz.szoveg, teyapaymentvalasztype::class.java)
                    val status = teyastatus.status ?: ""
                    // Seeding from the first response keeps the else branch from logging that
                    // status twice.
                    if (valaszokszama == 1) {
                        ezelottiteyastatus = status
                    }
                    // Any good response resets the counter, so only consecutive failures count.
                    nemsikerultkeres = 0
                    own.runOnUiThread { saltstatus = status }
                    when (status) {
                        "SUCCESSFUL" -> {
                            tranzakciovalasz = teyastatus
                            globals.teyalog("<===" + valasz.szoveg)
                            siker = 1
                            tranzid = teyastatus.transaction_id ?: ""
                            gateway_payment_id = teyastatus.gateway_payment_id ?: ""
                            // a terminálon megadott borravaló átvétele
                            var borravalo = teyastatus.requested_amount?.tip?.toDouble() ?: 0.0
                            if (App.alappenzkerek != 0) {
                                borravalo /= 100.0
                            }
                            // kellborravaloupdate tells the caller the tip changed on the
                            // terminal.
                            if (borravalooszeg != borravalo) {
                                borravalooszeg = borravalo
                                kellborravaloupdate = 1
                            }
                            vanvalasz = 1
                        }
                        "CANCELLED", "FAILED" -> {
                            globals.teyalog("<===" + valasz.szoveg)
                            siker = 0
                            vanvalasz = 1
                            // Hides Mégsem, shows Vissza and the status with its reason, e.g.
                            // "FAILED " plus status_reason.
                            own.runOnUiThread { cancellinglathato = false; visszalathato = true; saltstatus = status + " " + (teyastatus.status_reason ?: ""); }
                        }
                        else -> {
                            // Pending statuses keep the loop going; each new one is logged once.
                            if (ezelottiteyastatus != status) {
                                ezelottiteyastatus = status
                                globals.teyalog("<===" + valasz.szoveg)
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // Network errors count as failed checks just like unsuccessful responses.
                nemsikerultkeres++
                globals.teyalog("<=== SIKERTELEN keres ${e.message}")
                own.runOnUiThread { saltstatus = "Kapcsolódás sikertelen!" }
            } catch (e: Exception) {
                // Other errors, such as unparsable JSON, are also counted, so they cannot loop
                // forever.
                nemsikerultkeres++
                globals.hiba(e.message + globals.stacktrace(e))
            }
            Thread.sleep(1000)
            // More than 10 means 11 consecutive failures, roughly 11 seconds plus request time.
            if (nemsikerultkeres > 10) {
                // több mint 10 egymást követő sikertelen ellenőrzés után leáll
                siker = 0
                sikertelen()
                vanvalasz = 1
            }
        }
        // Only success closes the dialog automatically, one second later; failures wait for the
        // user to press Vissza.
        if (siker == 1 && !leall) {
            own.runOnUiThread {
                saltstatus = "Tranzakció sikeres!"
                kezelo.postDelayed({ vissza_Click() }, 1000L)
            }
        }
    }

    /**
     * Reached from the Vissza button or the automatic close after success; leall is set first so
     * the polling thread stops on its next check.
     */
    fun vissza_Click() {
        leall = true
        try {
            ablak?.dismiss()
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }
        ablak = null
        // Clears the registration only if it still points to this instance.
        if (App.teyaform == this) {
            App.teyaform = null
        }
        // Releases the caller blocked in ShowDialog.
        bezarva.countDown()
    }


    @Composable
    internal fun felulet() {
        Box(modifier = Modifier.fillMaxSize().background(Color(0x7F000000)).nemvillanokatt(),
        contentAlignment = Alignment.Center) {
            Box(modifier = Modifier.size(307.dp, 420.dp).background(Color(0xFFAAAAAA)).border(1.dp,Color.Black),
            contentAlignment = Alignment.TopStart) {
                Image(painter = kepfesto(R.drawable.teyalogo),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopCenter).padding(start =  0.dp,top = 20.dp, end = 0.dp, bottom = 0.dp).size(98.dp,36.dp)
                )
                Box(modifier = Modifier.fillMaxSize().padding(start =  10.dp,top = 90.dp, end = 10.dp, bottom = 10.dp)
                    .clip(RoundedCornerShape(5.dp)).background(Color.White), contentAlignment = Alignment.TopStart) {
                 Text(text = App.szava(saltstatus),modifier = Modifier.fillMaxWidth().padding(start = 5.dp, top = 10.dp, end = 5.dp).height(80.dp),
                 color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // Becomes true at the first tick, so amounts appear one second after opening.
                if (osszegeklathato) {
                    Column(modifier = Modifier.fillMaxWidth().padding(start =  20.dp,top = 100.dp, end = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                        osszegsor(App.szava("Összeg:"),hposszeg)
                        osszegsor(App.szava("Borravaló:"),hpborravalo)
                        osszegsor(App.szava("Összesen:"),hposszesen)
                    }
                }
                Box(modifier = Modifier.align(Alignment.BottomCenter).padding(start =  0.dp,top = 0.dp, end = 0.dp, bottom = 10.dp)
                    , contentAlignment = Alignment.TopStart) {
                        // Vissza takes precedence over Mégsem; when neither flag is set no button
                        // is shown.
                        if (visszalathato) kisgomb(App.szava("Vissza"),125) { vissza_Click() }
                        else if (cancellinglathato) {
                            // The press only sets a flag; the cancel request is sent from the
                            // polling thread.
                            FeketeGomb(App.szava("Mégsem"), true, 100) { FeketeGomb_Click() } }
                }
                }
            }
        }
    }

    @Composable
    private fun osszegsor(cimke: String, ertek: String) {
        val szovegkek = Color(0xFF424242)
        val szovegmeret = 18.sp
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The label takes the remaining width, pushing each value to the right edge.
            Text(text = cimke, modifier = Modifier.weight(1f), color = szovegkek, fontSize = szovegmeret, fontWeight = FontWeight.Bold)
            Text(text = ertek, color = szovegkek, fontSize = szovegmeret, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * Several presses before the loop reads the flag collapse into a single cancel request.
     */
    fun FeketeGomb_Click() { cancel = 1 }
}
