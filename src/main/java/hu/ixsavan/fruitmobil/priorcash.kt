/*
 * Drives a cash register over a text command protocol. Each operation builds "Command=..." strings
 * and sends them through penztargepkuldes or priorcashkozos.kuldes to the "Request" endpoint. The
 * reply is parsed with priorvalasz.feldolgoz, where "F000" means success, and the status bits are
 * then read by statusfeldolgozas. The "penztartipus" setting, read through beall, picks the send
 * style. Types "6" and "11" get every command joined with "%01%01" into one request, while other
 * types get one command per request and a restart from the first command while the register
 * answers "F092" or "F090". Failures go to ablakuzenet, which on a worker thread waits until the
 * dialog is closed, or to priorcashkozos.hibajelzes, and are logged with globals.hiba. The object
 * also keeps shared state: hibalista, filled by initialize, and apszam, filled after the first
 * sale.
 */
package hu.ixsavan.fruitmobil

import android.app.Activity
import android.database.Cursor
import android.os.Looper
import hu.ixsavan.fruitmobil.globals.curtime
import hu.ixsavan.fruitmobil.globals.hiba
import hu.ixsavan.fruitmobil.globals.stacktrace
import hu.ixsavan.fruitmobil.tableload.Math
import hu.ixsavan.fruitmobil.tableload.MidpointRounding
import hu.ixsavan.fruitmobil.tableload.afabonttype
import hu.ixsavan.fruitmobil.tableload.fizetestype
import hu.ixsavan.fruitmobil.tableload.fruitlista
import hu.ixsavan.fruitmobil.tableload.menuarany
import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap
import hu.ixsavan.fruitmobil.tableload.termekgridtype_alap
import hu.ixsavan.fruitmobil.tableload.vivovalasz
import java.io.IOException
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * A singleton, so hibalista and apszam are shared by every caller in the process. Several members
 * call Thread.sleep and wait for the register's reply or for a dialog, so they block whichever
 * thread calls them.
 */
object priorcash {

    /**
     * Filled only by initialize; until then it is empty. A plain HashMap is not synchronized, so
     * filling it while another thread reads it needs outside coordination.
     */
    @JvmField
    val hibalista: HashMap<String, String> = HashMap<String, String>()

    /**
     * Every register-type check in this object calls this again, so a changed setting takes effect
     * on the next call. When App.beallitasok is null, or ertek returns null for the key, the
     * result is an empty string rather than null.
     */
    fun beall(kulcs: String): String {
        val app = App.beallitasok
        return app?.ertek(kulcs) ?: ""
    }

    /**
     * Trims the text, then parses it as an Int. Null, blank text, decimals and values outside the
     * Int range all give 0: " 42 " gives 42, while "4.2" and "abc" give 0. Callers use this for
     * line widths, so a missing width setting gives 0, and every padding loop that counts up to
     * the width then runs zero times.
     */
    fun inttryparse(s:String?): Int {
        if(s == null) return 0
        return s.trim().toIntOrNull() ?: 0
    }

    /**
     * Cuts the receiver to at most hossz characters and returns shorter strings unchanged:
     * "abcdef".Subs(3) is "abc" and "ab".Subs(3) is "ab". Printed lines go through Subs(63) before
     * encoding, so the 63-character limit applies to the text before percent-encoding. A negative
     * hossz makes substring throw.
     */
    fun String.Subs(hossz: Int): String {
        if (this.length >= hossz) {
            return this.substring(0, hossz)
        } else {
            return this
        }
    }

    /**
     * Percent-encodes the UTF-8 bytes of the text. ASCII letters, digits and - _ . ! * ( ) are
     * kept, a space becomes '+', and every other byte becomes '%' plus two lowercase hex digits.
     * So "á b" (bytes C3 A1 20 62) becomes "%c3%a1+b", and a tab, carriage return or newline is
     * encoded too. Null input returns null, which is why callers add "?: \"\"".
     */
    fun UrlEncode(decodedURL: String?): String? {
        if (decodedURL == null) return null
        val sb = StringBuilder()
        for (b in decodedURL.toByteArray(Charsets.UTF_8)) {
            // A Kotlin Byte is signed, so 0xC3 arrives as -61. Masking with 0xFF turns it into
            // 195, so the character tests compare the real byte value and the hex output is always
            // exactly two digits.
            val c = b.toInt() and 0xFF
            val ch = c.toChar()
            if (ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' ||
                ch == '-' || ch == '_' || ch == '.' || ch == '!' || ch == '*' ||
                ch == '(' || ch == ')'
            ) {
                sb.append(ch)
            } else if (ch == ' ') {
                sb.append('+')
            } else {
                sb.append('%')
                // Locale.US keeps the hex digits ASCII whatever the device locale is. Each
                // non-kept byte grows to three characters, so an encoded line can be up to three
                // times as long as its source.
                sb.append(String.format(java.util.Locale.US, "%02x", c))
            }
        }
        return sb.toString()
    }

    /**
     * Keeps only ASCII letters, digits and the characters listed in engedelyezett, and drops
     * everything else without putting anything in its place. "Ár: 5€;" becomes "Ár: 5", because
     * '€' and ';' are not allowed. Null gives an empty string. uzenet and konyhanyomtato run text
     * through this before UrlEncode, so only this character set reaches those printouts.
     */
    fun specikarakterek(decodedURL: String?) : String
    {
        if (decodedURL == null) return ""
        // Adding a character to this string is the only way to let it through specikarakterek;
        // letters not listed here, such as 'ä', are removed.
        val engedelyezett = ".-+:, !?áÁéÉíÍőŐúÚüÜöÖóÓűŰ"
        val sb = StringBuilder()
        for (ch in decodedURL) {
            if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' ||
                engedelyezett.indexOf(ch) != -1) {
                sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * Normalises a timestamp to "yyyy-MM-dd HH:mm:ss" for printing on card slips. Null gives a
     * fixed placeholder value. Text that none of the three parsers accepts is returned exactly as
     * given, untrimmed, so the printed line can hold any format the terminal sent.
     */
    fun vivodatum(datum: String?): String {
        if (datum == null) return "0001-01-01 00:00:00"
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Tries an offset timestamp first, then an ISO local one, then the dotted local format
        try {
            // Only this branch converts the instant into ZoneId.systemDefault(), so an offset
            // timestamp prints in device-local time. The two fallbacks below keep the clock value
            // as written.
            return OffsetDateTime.parse(datum.trim())
                .atZoneSameInstant(ZoneId.systemDefault()).format(formatter)
        } catch (ex: Exception) {
            try {
                // Replacing every space with 'T' lets the "yyyy-MM-dd HH:mm:ss" form pass the ISO
                // local parser. Text with more than one space then fails here and falls through to
                // the dotted pattern.
                return LocalDateTime.parse(datum.trim().replace(' ', 'T')).format(formatter)
            } catch (ex1: Exception) {
                try {
                    return LocalDateTime.parse(
                        datum.trim(),
                        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss", Locale.US)
                    ).format(formatter)
                } catch (ex2: Exception) {
                    // This is reached only when all three parsers reject the text; the original
                    // string is kept as it came in.
                    return datum
                }
            }
        }
    }

    /**
     * Picks the Activity that ablakuzenet uses as the dialog owner. It checks FruitForm.elol
     * first, then termekfelutes.aktiv, App.asztalform, admin.aktiv and App.loginform in that
     * order. The first one that is neither finishing nor destroyed wins, and null comes back when
     * none qualifies.
     */
    fun getcurrentwindow(): Activity? {
        val aktualis = FruitForm.elol
        if (aktualis != null && !aktualis.isFinishing && !aktualis.isDestroyed)
            return aktualis

        val jeloltek = listOf<Activity?>(
            termekfelutes.Companion.aktiv,
            App.asztalform,
            admin.Companion.aktiv,
            App.loginform
        )
        // firstOrNull keeps the list order, so when several windows are alive, the earlier entry
        // in jeloltek owns the dialog.
        return jeloltek.firstOrNull { it != null && !it.isFinishing && !it.isDestroyed }
    }

    /**
     * Fills hibalista with register result codes mapped to message text. set overwrites, so a
     * second call only rewrites the same entries. Some texts repeat under different keys (F089 and
     * F090, F069 and F071, F109 and F237). Codes between F103 and F105, and between F110 and F223,
     * are not entered, so lookups for them get null. Any exception is logged, not thrown.
     */
    fun initialize()
    {
        try {
            hibalista.set("F001", "Refusethisfunction")
            hibalista.set("F002", "Clerknotyetloginorloginerror")
            hibalista.set("F003", "Quantityinvalid")
            hibalista.set("F004", "Prohibitvoid")
            hibalista.set("F005", "Inputpriceerror")
            hibalista.set("F006", "PressFCkeyinvalid")
            hibalista.set("F007", "Prohibittopresscashkey")
            hibalista.set("F008", "Prohibittopresscreditkey")
            hibalista.set("F009", "Prohibittopresscheckkey")
            hibalista.set("F010", "Settimeerror")
            hibalista.set("F011", "InputbarcodeError")
            hibalista.set("F012", "Thereceiptmustbeover")
            hibalista.set("F013", "barcodenotyetdownloaded")
            hibalista.set("F014", "Passworderror")
            hibalista.set("F015", "Inputdataerror")
            hibalista.set("F016", "Dailyreportnotbecleared")
            hibalista.set("F017", "ECRisonsale")
            hibalista.set("F018", "Cashindraweroverflows")
            hibalista.set("F019", "R/AAmtoverflows")
            hibalista.set("F020", "P/OAmtoverflows")
            hibalista.set("F021", "Salepriceinvalid")
            hibalista.set("F022", "Priceerror")
            hibalista.set("F023", "Fiscalcodeinvalid")
            hibalista.set("F024", "Taxrateinvalid")
            hibalista.set("F025", "Deptspaceisfull")
            hibalista.set("F026", "PLUCan`treturn")
            hibalista.set("F027", "Vatnotfound")
            hibalista.set("F028", "SUBTOTALOVER")
            hibalista.set("F029", "Ft/€rateisnotset")
            hibalista.set("F030", "Daynoopen")
            hibalista.set("F031", "TAXDNONDISCOUNTABLE")
            hibalista.set("F032", "returnfunctionerror")
            hibalista.set("F033", "Pleasedailyclosetosetautovat")
            hibalista.set("F034", "Pleasedailyclosetoseteuromode")
            hibalista.set("F035", "Dailyamountover,Pleasedailyclose")
            hibalista.set("F036", "GTOVER")
            hibalista.set("F037", "PLUBARCODESAME")
            hibalista.set("F038", "Over24hoursnoclosedayly")
            hibalista.set("F039", "PLUREPORTNOTBECLEAR")
            hibalista.set("F040", "PLUTERMREPORTNOTBECLEAR")
            hibalista.set("F041", "DEPARTREPORTNOTBECLEARED")
            hibalista.set("F042", "LOWBATTERY,PLEASEPLUGINECR")
            hibalista.set("F043", "InputvtszError")
            hibalista.set("F044", "FISCALREGISTRATEERROR")
            hibalista.set("F045", "CASHINDRAWERNOENOUGH")
            hibalista.set("F046", "NOFISCALINITLATION")
            hibalista.set("F047", "ECRBEBLOCKED")
            hibalista.set("F048", "DEPBEBLOCKED")
            hibalista.set("F049", "DEPNUMBERERR")
            hibalista.set("F050", "ERRORINVOICESALE1")
            hibalista.set("F051", "ERRORINVOICESALE2")
            hibalista.set("F052", "SERVICEDATEERROR")
            hibalista.set("F053", "RETURN1ERROR")
            hibalista.set("F054", "initGPRSmodulerror")
            hibalista.set("F055", "GSMconnectNeterror")
            hibalista.set("F056", "connectNVTservererror")
            hibalista.set("F057", "getGSMrealTimeerror")
            hibalista.set("F058", "InitTPMerror")
            hibalista.set("F059", "Clerkernamecantsame")
            hibalista.set("F060", "Mustinputcashamount")
            hibalista.set("F061", "Pleasesetpantercodefirst") // Please set pantercode first!
            hibalista.set("F062", "PleaseInputamount") // Please Input amount!
            hibalista.set("F063", "PLUk\u00f3dcsak1-t\u0151l5000-ig!") // PLU k\u00f3d csak 1-t\u0151l 5000-ig!
            hibalista.set("F064", "PLUn\u00e9vk\u00f6telez\u0151!") // PLU n\u00e9v k\u00f6telez\u0151!
            hibalista.set("F065", "Gy\u0171jt\u0151k\u00f3dcsak1-t\u0151l40-ig!") // Gy\u0171jt\u0151k\u00f3d csak 1-t\u0151l 40-ig!
            hibalista.set("F066", "Gy\u0171jt\u0151n\u00e9vk\u00f6telez\u0151!") // Gy\u0171jt\u0151n\u00e9v k\u00f6telez\u0151!
            hibalista.set("F067", "Gy\u0171jt\u0151n\u00e9vm\u00e1rfoglalt!") // Gy\u0171jt\u0151n\u00e9v m\u00e1r foglalt!
            hibalista.set("F068", "\u00c9rv\u00e9nyesGy\u0171jt\u0151\u00e1fakulcsmegad\u00e1sak\u00f6telez\u0151!") // \u00c9rv\u00e9nyes Gy\u0171jt\u0151\u00e1fa kulcs megad\u00e1sa k\u00f6telez\u0151!
            hibalista.set("F069", "Gy\u0171jt\u0151\u00e1r\u00e1n\u00e1lcsaknagyobbkorl\u00e1tadha\u00f3!")
            hibalista.set("F070", "Fel\u00e1rcsak0,00-99,99k\u00f6z\u00f6tt!!") // Fel\u00e1r csak 0,00-99,99 k\u00f6z\u00f6tt!!
            hibalista.set("F071", "Gy\u0171jt\u0151\u00e1r\u00e1n\u00e1lcsaknagyobbkorl\u00e1tadha\u00f3!")
            hibalista.set("F072", "\u00c9rv\u00e9nytelend\u00e1tum!") // \u00c9rv\u00e9nytelen d\u00e1tum!
            hibalista.set("F073", "\u00c9rv\u00e9nytelen\u00e9rt\u00e9k!") // \u00c9rv\u00e9nytelen \u00e9rt\u00e9k!
            hibalista.set("F074", "INPUTFTAMOUNTERROR!")
            hibalista.set("F075", "CLERKERINPUTERROR!")
            hibalista.set("F076", "INPUTSPACELINEERROR!")
            hibalista.set("F077", "SERVICEMANCODEERROR!")
            hibalista.set("F078", "ERRORPLUNAME1!")
            hibalista.set("F079", "SDCARDFULL!")
            hibalista.set("F080", "InputTaxNumerr")
            hibalista.set("F081", "Receiptnofind")
            hibalista.set("F082", "Receiptalreadystrono")

            hibalista.set("F083", "AEEissuspended")
            hibalista.set("F084", "IntoEurodateerror")
            hibalista.set("F085", "Pingtoomuch")
            hibalista.set("F086", "NeedCustomInfo")
            hibalista.set("F087", "NeedSetBankName")
            hibalista.set("F088", "Symbolcan#39tsame")
            hibalista.set("F089", "Samecheqnoallow")
            hibalista.set("F090", "Samecheqnoallow")
            hibalista.set("F091", "NonFiscalReceiptNotOpened")
            hibalista.set("F092", "FiscalReceiptOpened")
            hibalista.set("F093", "FiscalReceiptNotOpened")
            hibalista.set("F094", "ECR DateTime Error")
            hibalista.set("F095", "AEE Busy")
            hibalista.set("F096", "Error OnlinePlu(Reserved)")
            hibalista.set("F097", "USB MEMORY NOT CONNECT")
            hibalista.set("F098", "Table Busy")
            hibalista.set("F099", "Table Not Opened")
            hibalista.set("F100", "Table Opened")
            hibalista.set("F101", "Table Not Closed")
            hibalista.set("F102", "Table Over")

            hibalista.set("F106", "ECR BLOCK")
            hibalista.set("F107", "AEE Block")
            hibalista.set("F108", "Custom-Display not Connected")
            hibalista.set("F109", "[101W]")

            hibalista.set("F224", "PAPÍRSZALAG")
            hibalista.set("F225", "KIJELZŐ CASATLAKOZÁSI HIBA")
            hibalista.set("F226", "BILLENTYŰZET CSATLAKOZÁSI HIBA")
            hibalista.set("F227", "NYOMTATÓ CSATLAKOZÁSI HIBA")
            hibalista.set("F228", "SD KÁRTYA CSATLAKOZÁSI HIBA")
            hibalista.set("F229", "AEE FELNYITÁS ÉRZÉKELVE")
            hibalista.set("F230", "PÉNZTÁRGÉP LEÁLLT")
            hibalista.set("F231", "PÉNZTÁRGÉP FELNYITÁS ÉRZÉKELVE")
            hibalista.set("F232", "I/O BIZOTTSÁG CSATLAKOZÁSI HIBA")

            hibalista.set("F233", "Printer Cut")
            hibalista.set("F234", "Plat Out")
            hibalista.set("F235", "Printer High Temp")
            hibalista.set("F236", "Aee Charge Out")
            hibalista.set("F237", "[101W]")

            // "F000" is the success value that every sender in this object tests for. xreport,
            // napzaras and kasszanyitas also accept "F030" as success.
            hibalista.set("F000", "Exec OK")
            hibalista.set("F998", "Pc Should Update")
            hibalista.set("F999", "Unknown Error")
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Shows a message through App.uzenet on the window that getcurrentwindow picks. On the main
     * thread it shows the dialog without a callback and returns at once, since waiting there would
     * block the dialog it is waiting for. On any other thread the caller stays here until the user
     * closes the dialog, so the register sequence pauses at that point.
     */
    fun ablakuzenet(mit: String) {
        try {
            val formsave = getcurrentwindow()
            if (Looper.myLooper() == Looper.getMainLooper()) {
                App.uzenet(formsave, mit, null)
                return
            }

            // The callback passed to App.uzenet counts the latch down when the dialog is closed;
            // that is the only way the await below returns true.
            val fut = CountDownLatch(1)
            App.uzenet(formsave, mit) { fut.countDown() }

            // await wakes every second. If the owning window is null, finishing or destroyed, the
            // loop gives up, because the dialog callback may then never run. With a null window
            // the wait therefore lasts about one second.
            while (!fut.await(1, TimeUnit.SECONDS)) {
                if (formsave == null || formsave.isFinishing || formsave.isDestroyed) break
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * Sends "Command=rs" and returns the Data/RequestLine1/UpdateState value from the reply. Any
     * result code other than "F000", a missing path or an exception gives an empty string.
     * getstatus sends the same command but reads LineText instead.
     */
    public fun updatestatus(): String {
        var valasz: String = ""
        try {
            val hivas: String = priorcash.penztargepkuldes("Command=rs")
            val uzenet: priorvalasz = priorvalasz.Companion.feldolgoz(hivas)
            if (uzenet.errorCode == "F000") {
                uzenet.ut("Data", "RequestLine1", "UpdateState")?.let {
                    valasz = it
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
        return valasz
    }

    /**
     * Returns layout numbers by key. "blokkfejlec" and "blokktorzs" read the first and second
     * comma field of the "rendelesblokk" setting: "24, 32" gives 24 and 32, and a missing or
     * non-numeric field gives 16. "forintkiemeles" and "eurokiemeles" read the first and second
     * comma field of the third line of "szamlarendez": "a\nb\n1,2" gives 1 and 2. Unknown keys
     * give 0.
     */
    fun szamlarendez(mit: String): Int {
        try {
            // The "szamlarendez" setting is split into lines here even for the keys that do not
            // use it; an exception anywhere lands in the outer catch and gives 0.
            val sor: List<String> = beall("szamlarendez").split('\n')
            when (mit) {
                // Header and body values come from the "rendelesblokk" setting, defaulting to 16
                "blokkfejlec" -> {
                    return try {
                        beall("rendelesblokk").split(',')[0].trim().toInt()
                    } catch (ex: Exception) {
                        16
                    }
                }

                "blokktorzs" -> {
                    return try {
                        beall("rendelesblokk").split(',')[1].trim().toInt()
                    } catch (ex: Exception) {
                        16
                    }
                }

                "forintkiemeles" -> {
                    // Fewer than three lines gives 0. A third line without a comma makes lista[1]
                    // throw for "eurokiemeles", and the outer catch turns that into 0 as well.
                    if (sor.size < 3) return 0
                    val lista: List<String> = sor[2].split(',')
                    return inttryparse(lista[0])
                }

                "eurokiemeles" -> {
                    if (sor.size < 3) return 0
                    val lista: List<String> = sor[2].split(',')
                    return inttryparse(lista[1])
                }

                else -> return 0
            }
        } catch (ex: Exception) {
            return 0
        }
    }

    // Control character written before each printed receipt line.
    private val kozeprerendez = 'B'

    /**
     * Sends "Command=clr" and parses the reply. Exceptions from sending are logged, and the caller
     * receives no result either way.
     */
    public fun update() {
        try {
            var hivas: String = priorcash.penztargepkuldes("Command=clr")
            var uzenet: priorvalasz = priorvalasz.Companion.feldolgoz(hivas)
            uzenet.errorCode == "F000"
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    /**
     * The register's AP number. eladas queries it with "Command=rd" only while it is empty, then
     * adds it to every later transaction number for as long as the process lives. Setting it back
     * to "" makes the next successful sale query it again.
     */
    @JvmField
    public var apszam: String = ""


    //region storno
    fun storno(recipeno: String, datum0: String, tranzakcioadatok: vivovalasz?, termekdarab: Int) : prioreladasvalasztype{
        val valasz = prioreladasvalasztype()
        try{
            val LineSize = inttryparse(beall(""))
            var request: String

            // idatum and esdosszeg must parse as Int; a non-numeric part throws at once, and the
            // outer catch returns siker 0 with the exception message.
            val idatum = recipeno.split(*charArrayOf())[0].trim().toInt()
            val esdosszeg = recipeno.split(*charArrayOf())[1].trim().toInt()
            val szemelyazonosito = recipeno.split(*charArrayOf())[2]
            val datumrovid = datum0.substring(2)

            // Types other than 6 and 11 get the bare "sfr" command and nothing else. Types 6 and
            // 11 get a list of texts that is joined into one request further down.
            if(beall("penztartipus") != "6" && beall("penztartipus") != "11"){
                val command = "command=sfr\t" + szemelyazonosito + "\t\t70\t" + idatum + "\t" + esdosszeg + ""
                request = command
            } else {
                val list = ArrayList<String>()

                // Card transaction part of the receipt; on error the text built so far is kept
                var nyugta = ""
                try {
                    if((beall("penztartipus") == "6" || beall("penztartipus") == "11") && tranzakcioadatok != null) {
                        if (tranzakcioadatok.nyomtatasiadatok != null && tranzakcioadatok.nyomtatasiadatok != "") {
                            nyugta = tranzakcioadatok.nyomtatasiadatok!!
                        } else {
                            var transzamhely = "" + (tranzakcioadatok.tid ?: "")
                            val datumstr = vivodatum(tranzakcioadatok.datum)
                            // Pads between the terminal id and the date so the date ends at column
                            // LineSize. With LineSize 42, an 8-character tid and a 19-character
                            // date, 15 spaces are added. When the two together already reach
                            // LineSize, no space is added, and with LineSize 0 the line is just
                            // the two values.
                            for (i in (transzamhely.length + datumstr.length) until LineSize) transzamhely = "$transzamhely "
                            nyugta = transzamhely + datumstr + ""

                            var txidstr = "TXID:"
                            // transzam, cardnum, expirationdate, cardholderprint and stan are
                            // dereferenced with !!. A null in any of them throws into the
                            // surrounding catch, so nyugta keeps only the lines built before it.
                            for (i in (5 + tranzakcioadatok.transzam!!.length) until LineSize) txidstr = "$txidstr "
                            nyugta += txidstr + tranzakcioadatok.transzam + ""

                            nyugta += (tranzakcioadatok.cardtype ?: "") + ""

                            if (tranzakcioadatok.respMessageResp != "") nyugta += (tranzakcioadatok.respMessageResp ?: "") + ""

                            var kartyaszam = tranzakcioadatok.cardnum!!
                            for (i in (kartyaszam.length + tranzakcioadatok.expirationdate!!.length) until LineSize) kartyaszam = "$kartyaszam "
                            nyugta += kartyaszam + tranzakcioadatok.expirationdate + ""

                            // The character at index 1 of cardholderprint decides whether the
                            // holder name is printed. A one-character value makes substring throw,
                            // with the same effect as a null field above.
                            if (tranzakcioadatok.cardholderprint!!.substring(1, 2) == "1") {
                                if (tranzakcioadatok.cardholdername != "") nyugta += (tranzakcioadatok.cardholdername ?: "") + ""
                            }

                            var stanstr = "STAN:"
                            for (i in (5 + tranzakcioadatok.stan!!.length) until LineSize) stanstr = "$stanstr "
                            nyugta += stanstr + tranzakcioadatok.stan + ""

                            // The amount is rounded to App.alappenzkerek decimals before it is
                            // formatted, then right-aligned after the 7-character "STORNO:" label
                            // in the same way as the lines above.
                            val ssumma = hu.ixsavan.fruitmobil.tableload.Math.ToString(
                                hu.ixsavan.fruitmobil.tableload.Math.Round(tranzakcioadatok.fizosszeg, App.alappenzkerek))
                            var summarr = ("STORNO:")
                            for (i in (7 + ssumma.length) until LineSize) summarr = "$summarr "
                            nyugta += summarr + ssumma + ""
                        }
                    }
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }

                try {
                    // Footer placeholders are removed, except "!:terminal:!", which becomes
                    // "Terminal:" plus App.gepid and sets terminal to 1. A failure here is logged
                    // and the request goes out without the footer.
                    var bizonylat = App.ekezetconvert(beall("")).replace("\r","").replace("\n","")
                    if (bizonylat.indexOf("") != -1) bizonylat = bizonylat.replace("", "")
                    if (bizonylat.indexOf("!:euroar:!") != -1) bizonylat = bizonylat.replace("!:euroar:!", "")
                    if (bizonylat.indexOf("!:pincer:!") != -1) bizonylat = bizonylat.replace("!:pincer:!", "")

                    var terminal = 0
                    if (bizonylat.indexOf("!:terminal:!") != -1) {
                        bizonylat = bizonylat.replace("!:terminal:!", "Terminal:" + App.gepid)
                        terminal = 1
                    }

                    if (bizonylat.indexOf("!:repohar:!") != -1) bizonylat = bizonylat.replace("!:repohar:!", "")
                    if (bizonylat.indexOf("!:repohardb:!") != -1) bizonylat = bizonylat.replace("!:repohardb:!", "")
                    if (bizonylat.indexOf("") != -1) bizonylat = bizonylat.replace("", "")

                    val t = bizonylat.replace("", "\n").split(*charArrayOf())

                    if (beall("penztartipus") != "6" && beall("penztartipus") != "11") {
                        if (t.size < 8 && ("" != "" && terminal == 0)) {
                            list.add("" + bizonylat.replace("", "\n") + "\nRendeles szam:")
                        } else {
                            list.add("" + bizonylat.replace("", "\n"))
                        }
                    } else {
                        // Each footer line gets the kozeprerendez character and "\r" in front, and
                        // lines are joined with "\n". Only the first 80 lines are taken, because i
                        // < 80 guards both the normal lines and the extra pass at i == t.size.
                        var szoveg = ""
                        for (i in 0..t.size) {
                            if (i == t.size) {
                                if (i < 80 && ("" != "" && terminal == 0)) {
                                    if (i > 0) szoveg += "\n"
                                    szoveg = szoveg + kozeprerendez + "\rRendeles szam:"
                                }
                            } else if (i < 80) {
                                if (i > 0) szoveg += "\n"
                                szoveg = szoveg + kozeprerendez + "\r" + t[i]
                            }
                        }

                        // vonal is LineSize dashes, so the separator above the card text is as
                        // wide as the padded card lines.
                        var vonal = ""
                        for (i in 0 until LineSize) vonal += "-"

                        // The whole card text goes in as one percent-encoded block after a spacer
                        // line and the dash line; it is not split per line the way the footer is.
                        if (nyugta != "") {
                            val kodolt = UrlEncode(nyugta.replace("", "\n")) ?: ""
                            szoveg = szoveg + "\n" + kozeprerendez + "\r         "
                            szoveg = szoveg + "\n" + kozeprerendez + "\r" + vonal + "\n" + kozeprerendez + "" + kozeprerendez + "\r" + kodolt
                        }

                        if (szoveg != "") list.add("" + szoveg)
                    }
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }

                // The void command is added last, so the register handles footer and card text
                // before the "sfr" command in the joined request.
                val command = "Command=sfr\t" + szemelyazonosito + "\t" + datumrovid + "" + idatum + "\t" + esdosszeg + ""
                list.add(command)

                // Each entry loses its "Command=" prefix and the entries are joined with "%01%01"
                // after one leading "Command=": ["x", "Command=sfr\t…"] becomes
                // "Command=x%01%01sfr\t…".
                request = "Command="
                for (i in list.indices){
                    val sor = list[i].replace("Command=", "")
                    if (i > 0) request += "%01%01"
                    request += sor
                }
            }

            // The timeout grows by 100 ms per item on top of 15000 ms; voiding 3 items allows
            // 15300 ms.
            val valaszstrig = priorcashkozos.kuldes("Request", request, termekdarab * 100 + 15000, naplo = PriorcashStornoContent)

            val valaszmobil = priorvalasz.feldolgoz(valaszstrig)
            if (valaszmobil.errorCode == "" || valaszmobil.errorCode == "") {
                val statusmobil = statusfeldolgozas(valaszmobil.status)
                if (statusmobil != "") {
                    valasz.siker = if(valaszmobil.errorCode == "") 2 else 0
                    valasz.hiba = statusmobil

                    ablakuzenet(statusmobil)

                    return valasz
                }

                valasz.transzam = ""
                // With a Data/RequestLine1 element, the receipt number has its commas turned into
                // '/', and when splitting it gives at least two parts, the first two plus
                // szemelyazonosito become transzam. Without that element, RequestLine2's receipt
                // number is used with commas replaced.
                if(valaszmobil.elem("Data", "RequestLine1") != null) {
                    val transzamstr = valaszmobil.receiptno("RequestLine1")
                    val transzamstrdatum = transzamstr!!.replace(",", "/").split(*charArrayOf())
                    if(transzamstrdatum.size > 1) valasz.transzam = transzamstrdatum[0] + "/" + transzamstrdatum[1] + "/" + szemelyazonosito
                }
                else {
                    valasz.transzam = valaszmobil.receiptno("RequestLine2")!!.replace(",", "/")
                }
                valasz.siker = 1

                return valasz
            }

            val hibas = priorcashkozos.hibaszoveg(valaszmobil)

            ablakuzenet("Pénztárgép storno sikertelen!\n" + hibas)

            valasz.hiba = hibas
            valasz.siker = if (valaszmobil.errorCode == "") 2 else 0

            return valasz
        }catch(e:Exception){
            // Any exception, including the Int parse of recipeno, ends up here. siker becomes 0,
            // hiba gets the message, and ablakuzenet blocks a worker thread until the dialog is
            // closed.
            globals.hiba(e.message + globals.stacktrace(e))

            valasz.hiba = e.message ?: ""
            valasz.siker = 0

            ablakuzenet(App.szava("Hiba!") + " " + priorcashkozos.kivetelszoveg(e))

            return valasz
        }
    }
    //endregion


    fun xreport(): Int {
        // Requests a report with "command=pgr\t1\t5" and a 15-second timeout. "F000" or "F030"
        // returns 1, without reading the status bits as napzaras does. Any other code shows a
        // dialog with priorcashkozos.hibaszoveg and returns 0. An exception is reported through
        // hibajelzes, logged, and returns 0.
        try {
            //'Riport kérése
            val elkuld = "command=pgr\t1\t5"
            val valasz2 = priorcashkozos.kuldes("Request", elkuld, 15000, naplo = PriorcashXreportContent)
            val statusz = priorvalasz.feldolgoz(valasz2)
            if (statusz.errorCode != "F000" && statusz.errorCode != "F030") {
                ablakuzenet("Nyomtatás sikertelen!\n" + priorcashkozos.hibaszoveg(statusz))
                return 0
            }
            return 1
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Nyomtatás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }

    }

    /**
     * Closes the day with "command=pgr\t1\t19". "F000" or "F030" is followed by a status-bit
     * check: any text from statusfeldolgozas is shown and gives 0, so 1 means an accepted code and
     * a clean status. napnyitas calls this first when getstatus reports 1.
     */
    fun napzaras(): Int {
        try {
            val elkuld = "command=pgr\t1\t19"
            val valasz2 = priorcashkozos.kuldes("Request", elkuld, 15000, naplo = PriorcashNapzarasContent)
            val statusz = priorvalasz.feldolgoz(valasz2)
            if (statusz.errorCode != "F000" && statusz.errorCode != "F030") {
                ablakuzenet("Pénztárgép nap zárás sikertelen!\n" + priorcashkozos.hibaszoveg(statusz))
                return 0
            } else {
                val s = statusfeldolgozas(statusz.status)
                if (s != "") {
                    ablakuzenet(s)
                    return 0
                }
                return 1
            }
        } catch (e: Exception) {
            priorlog("===\t" + globals.curtime() + "\t" + e.message)
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nap zárás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            val ioHiba = e is IOException
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }

    }

    /**
     * Sends "command=od", which befizetes also appends for type 11 when kellnyitas is 1. "F000" or
     * "F030" returns 1. Other codes and exceptions are reported through priorcashkozos.hibajelzes
     * rather than ablakuzenet, and return 0.
     */
    fun kasszanyitas(): Int {
        try {
            val elkuld = "command=od"
            val valasz2 = priorcashkozos.kuldes("Request", elkuld, 15000, naplo = PriorcashKasszanyitasContent)
            val statusz = priorvalasz.feldolgoz(valasz2)
            if (statusz.errorCode != "F000" && statusz.errorCode != "F030") {
                priorcashkozos.hibajelzes(App.szava("Fióknyitás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(statusz))
                return 0
            }
            return 1
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Fióknyitás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }

    }

    /**
     * Wraps text at single spaces. A word joins the current line while current length + 1 + word
     * length < hossz; otherwise the line is flushed trimmed and the word starts a new one. With
     * hossz 10, "alma korte szilva" gives ["alma", "korte", "szilva"], since " alma" + " korte"
     * would be 11. Words longer than hossz stay whole. Repeated spaces give empty words, which
     * still add a space.
     */
    fun szodarabolas_prior(str: String, hossz: Int): List<String> {
        val elvalado = " "
        val lista = java.util.ArrayList<String>()
        try {
            val darabol = str.split(' ')
            var utolsoszo = ""
            for (szo in darabol) {
                if (utolsoszo.length + 1 + szo.length < hossz) {
                    utolsoszo += elvalado + szo
                } else {
                    if (utolsoszo != "") lista.add(utolsoszo.trim())
                    utolsoszo = szo
                }
            }
            if (utolsoszo != "") lista.add(utolsoszo.trim())
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }

        return lista
    }

    /**
     * Prints the closing-tape report. zaroszalagsorok turns adminlista into print commands, and
     * zaroszalagkuldes sends them. The encoded margo is passed as the bold prefix and the fixed
     * literal as the normal prefix. An exception, including one thrown while building the lines,
     * means nothing is sent and the failure is reported.
     */
    fun zaroszalagnyomtatas(adminlista: List<adminlisttype>) {
        try {
            //'Zárószalag nyomtatás
            val margo = UrlEncode("\tÂL\r") ?: ""

            zaroszalagkuldes(zaroszalagsorok(adminlista, "%09%c2%81%0d", margo))
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
        }

    }

    /**
     * Turns report rows into "Command=pnft" + prefix + encoded text commands between
     * "Command=onfr" and "Command=cnfr". The line width comes from "adougyikarszam". Rows are laid
     * out as a single wrapped column, as two columns with the right one right-aligned, or as three
     * columns whose last two end at fixed positions. A row can add a dash line after itself.
     * Nothing here catches exceptions; a null that is dereferenced with !! propagates to the
     * caller.
     */
    fun zaroszalagsorok(adminlista: List<adminlisttype>, left: String, leftbold: String): java.util.ArrayList<String> {
        var oszlopszam = 0

        var oszlopszam2 = 0
        var oszlopszam3 = 0
        var oszlopszam4 = 0
        var oszlopszam5 = 0
        var margobf = ""

        oszlopszam = inttryparse(beall("adougyikarszam"))

        // A 3b. oszlop hossza
        // A 3c. oszlop hossza
        // A 3b. oszlop hossza (2. oszlop)
        // A 3c. oszlop hossza (2. oszlop)
        for (i in adminlista.indices) {
            // The widest oszlop3b, oszlop3c, oszlop3b2 and oszlop3c2 values over all rows set the
            // reserved column widths, so every three-column row lines up at the same positions.
            if (adminlista[i].oszlop3b != null) if (adminlista[i].oszlop3b!!.length > oszlopszam3) oszlopszam3 = adminlista[i].oszlop3b!!.length
            if (adminlista[i].oszlop3c != null) if (adminlista[i].oszlop3c!!.length > oszlopszam4) oszlopszam4 = adminlista[i].oszlop3c!!.length
            if (adminlista[i].oszlop3b2 != null) if (adminlista[i].oszlop3b2!!.length > oszlopszam2) oszlopszam2 = adminlista[i].oszlop3b2!!.length
            if (adminlista[i].oszlop3c2 != null) if (adminlista[i].oszlop3c2!!.length > oszlopszam5) oszlopszam5 = adminlista[i].oszlop3c2!!.length
        }
        // +3 karakternek kell beleférnie
        oszlopszam3 += 3
        // Only the oszlop3b and oszlop3c widths get the extra 3 characters. Below, each width is
        // then capped at 40% of the line width. With width 42 the cap is 16.8, so a longest
        // oszlop3b of 15 becomes 18 and is then cut to the rounded 17.
        oszlopszam4 += 3
        // 40%
        val ossz = oszlopszam * 0.4
        // Ne legyen nagyobb 40%-ánál
        if (oszlopszam3 > ossz) oszlopszam3 = hu.ixsavan.fruitmobil.tableload.Math.Round(ossz).toInt()
        if (oszlopszam4 > ossz) oszlopszam4 = hu.ixsavan.fruitmobil.tableload.Math.Round(ossz).toInt()
        if (oszlopszam2 > ossz) oszlopszam2 = hu.ixsavan.fruitmobil.tableload.Math.Round(ossz).toInt()
        if (oszlopszam5 > ossz) oszlopszam5 = hu.ixsavan.fruitmobil.tableload.Math.Round(ossz).toInt()
        val elkuld = java.util.ArrayList<String>()

        // Nyomtatás indítás
        elkuld.add("Command=onfr")

        // Elválasztó vonal
        var vonal = ""
        // 0..40 is inclusive, so the separator is always 41 dashes whatever the configured width.
        // It is added without encoding, which dashes do not need.
        for (i in 0..40) {
            vonal += "-"
        }

        // A sorokat nyomtatjuk
        for (i in adminlista.indices) {
            // Egyedülálló oszlop a sorban
            if (adminlista[i].oszlop1 != null) {
                val tdstring = adminlista[i].oszlop1

                // The single column is cut into pieces no wider than the full line width, and each
                // piece becomes its own print command.
                val darabolt = konyhanyomtato.darabolas(tdstring!!, oszlopszam)

                // Nyomtatás
                for (j in darabolt.indices) {
                    // felkover picks the leftbold prefix for every piece of the row; otherwise the
                    // left prefix is used.
                    if (adminlista[i].felkover) {
                        elkuld.add("Command=pnft" + leftbold + UrlEncode(darabolt[j]))
                    } else {
                        elkuld.add("Command=pnft" + left + UrlEncode(darabolt[j]))
                    }

                }
            } else {
                // 2 oszlopos sor
                if (adminlista[i].oszlop2a != null || adminlista[i].oszlop2ab != null || adminlista[i].oszlop2ac != null) {
                    // Margók
                    if (adminlista[i].margbal != 20)
                        margobf = ""
                    else
                        margobf = "  "

                    // Második oszlop: a legutolsó nem üres változat
                    var oszlop2b: String
                    // Several right-column variants may be set; the later assignments win, so
                    // oszlop2bc beats oszlop2bb, which beats oszlop2b. When none is set, the right
                    // column is empty and no padding is added.
                    if (adminlista[i].oszlop2b != null) {
                        oszlop2b = adminlista[i].oszlop2b!!
                    } else {
                        oszlop2b = ""
                    }
                    if (adminlista[i].oszlop2bb != null) oszlop2b = adminlista[i].oszlop2bb!!
                    if (adminlista[i].oszlop2bc != null) oszlop2b = adminlista[i].oszlop2bc!!

                    // Első oszlop
                    var darabolt = arrayOf("")
                    // The left column is cut to width minus right-column length minus 3, so at
                    // least three columns separate the two texts. As with the right column, the
                    // last non-null left variant decides.
                    if (adminlista[i].oszlop2a != null) darabolt = konyhanyomtato.darabolas(adminlista[i].oszlop2a!!, oszlopszam - oszlop2b.length - 3)
                    if (adminlista[i].oszlop2ab != null) darabolt = konyhanyomtato.darabolas(adminlista[i].oszlop2ab!!, oszlopszam - oszlop2b.length - 3)
                    if (adminlista[i].oszlop2ac != null) darabolt = konyhanyomtato.darabolas(adminlista[i].oszlop2ac!!, oszlopszam - oszlop2b.length - 3)

                    // Nyomtatás
                    var szeles = ""
                    // margobf is two spaces only when margbal is 20; otherwise it is empty. The
                    // margin counts toward the padding below.
                    for (j in darabolt.indices) {
                        // Első oszlop
                        szeles = margobf + darabolt[j]

                        // A második oszlop jobbra igazítva, csak az első sorban
                        if (oszlop2b != "") {
                            // Pads each piece so that the right text ends exactly at the line
                            // width. With width 42, a 2-space margin, a 20-character piece and a
                            // 5-character right text, 15 spaces are added (2+20+15+5=42). Later
                            // pieces get the padding too, but only the first piece gets the right
                            // text.
                            for (k in darabolt[j].length + margobf.length until oszlopszam - oszlop2b.length) {
                                szeles += " "
                            }
                            if (j == 0) szeles += oszlop2b
                        }

                        // Nyomtatjuk
                        elkuld.add("Command=pnft" + left + UrlEncode(szeles))
                    }
                } else {
                    var js: Int
                    // 3 oszlopos sor Összegsor
                    // Ha nem üres
                    if (adminlista[i].oszlop3a != null) {
                        // Margók
                        if (adminlista[i].margbal != 20)
                            margobf = ""
                        else
                            margobf = "  "

                        // Első oszlop rövidebb, mert a vége bentiek miatt
                        val darabolt = konyhanyomtato.darabolas(adminlista[i].oszlop3a!!, oszlopszam - oszlopszam3 - oszlopszam4 - margobf.length)

                        // A nyomtatás ugyanaz
                        var szeles = ""
                        // Each piece gets the margin. js tracks the printed length, and ks marks
                        // where the last reserved column starts (line width minus oszlopszam4).
                        for (j in darabolt.indices) {
                            szeles = margobf + darabolt[j]
                            js = margobf.length + darabolt[j].length
                            // oszlop3b is right-aligned to end at ks, then padding runs until
                            // oszlop3c ends at the line width. With width 42, oszlopszam4 10, a
                            // 10-character piece, "2 db" and "500": 18 spaces, then "2 db" to
                            // column 32, 7 spaces, then "500" to 42. A null oszlop3c throws at the
                            // !! and stops the whole report.
                            var ks = oszlopszam - oszlopszam4
                            // A row without oszlop3b (the per-terminal rows) prints it as empty.
                            while (js < ks - (adminlista[i].oszlop3b ?: "").length) {
                                szeles += " "
                                js++
                            }
                            szeles += adminlista[i].oszlop3b ?: ""
                            // ks counts up from the middle column's end to where oszlop3c must
                            // start. When oszlop3c is wider than oszlopszam4, no spaces are added
                            // and the line grows past the width.
                            while (ks < oszlopszam - adminlista[i].oszlop3c!!.length) {
                                szeles += " "
                                ks++
                            }
                            szeles += adminlista[i].oszlop3c
                            elkuld.add("Command=pnft" + left + UrlEncode(szeles))
                        }
                    } else if (adminlista[i].oszlop3a2 != null) {
                        // Margók
                        if (adminlista[i].margbal != 20)
                            margobf = ""
                        else
                            margobf = "  "

                        // Első oszlop rövidebb, mert a vége bentiek miatt
                        val darabolt = konyhanyomtato.darabolas(adminlista[i].oszlop3a2!!, oszlopszam - oszlopszam2 - oszlopszam5 - margobf.length)

                        // A nyomtatás ugyanaz
                        var szeles = ""
                        for (j in darabolt.indices) {
                            szeles = margobf + darabolt[j]
                            js = margobf.length + darabolt[j].length
                            var ks = oszlopszam - oszlopszam5
                            // Same layout as the oszlop3a case, but with the oszlopszam2 and
                            // oszlopszam5 widths. Both oszlop3b2 and oszlop3c2 must be non-null,
                            // or the !! throws.
                            while (js < ks - adminlista[i].oszlop3b2!!.length) {
                                szeles += " "
                                js++
                            }
                            szeles += adminlista[i].oszlop3b2
                            while (ks < oszlopszam - adminlista[i].oszlop3c2!!.length) {
                                szeles += " "
                                ks++
                            }
                            szeles += adminlista[i].oszlop3c2
                            elkuld.add("Command=pnft" + left + UrlEncode(szeles))
                        }
                    } else if (adminlista[i].oszlop2ad != null) {
                        // Margók
                        if (adminlista[i].margbal != 20)
                            margobf = ""
                        else
                            margobf = "  "

                        // Első oszlop rövidebb, mert a vége bentiek miatt
                        val darabolt = konyhanyomtato.darabolas(adminlista[i].oszlop2ad!!, oszlopszam - oszlopszam2 - oszlopszam5 - margobf.length)

                        // A nyomtatás ugyanaz
                        var szeles = ""
                        for (j in darabolt.indices) {
                            szeles = margobf + darabolt[j]
                            js = margobf.length + darabolt[j].length
                            // Two-column variant: oszlop2bd is right-aligned to end oszlopszam5
                            // columns before the line width, in the same reserved column as
                            // oszlop3c2, so these rows line up with the oszlop3a2 rows.
                            while (js < oszlopszam - oszlopszam5 - adminlista[i].oszlop2bd!!.length) {
                                szeles += " "
                                js++
                            }
                            szeles += adminlista[i].oszlop2bd
                            elkuld.add("Command=pnft" + left + UrlEncode(szeles))
                        }
                    }
                }
            }
            // The dash line follows any row type, including rows where none of the column groups
            // is set.
            if (adminlista[i].vonal) elkuld.add("Command=pnft" + left + vonal)
        }

        // Nyomtatás zárás
        elkuld.add("Command=cnfr")
        return elkuld
    }

    /**
     * Sends the report lines. Types 6 and 11 get one joined request; a busy answer is reported,
     * then after 500 ms one "Command=cnfr" is sent and no retry follows. Other types get one
     * command at a time, restarting from the first on a busy answer. When a joined request gets
     * "F000", status bits are shown through ablakuzenet.
     */
    private fun zaroszalagkuldes(elkuld: List<String>) {
        try {
            if (beall("penztartipus") == "6" || beall("penztartipus") == "11") {
                // Egy kérésben több parancs
                var valasz = "Command="
                var statusz: priorvalasz
                // Each entry loses "Command=" and the entries are joined with "%01%01" behind a
                // single "Command=". ["Command=onfr", "Command=pnftX", "Command=cnfr"] becomes
                // "Command=onfr%01%01pnftX%01%01cnfr".
                for (i in elkuld.indices) {
                    val elkuldbf = elkuld[i].replace("Command=", "")
                    if (i > 0) valasz += "%01%01"
                    valasz += elkuldbf
                }

                // Nyomtatás
                valasz = penztargepkuldes(valasz, 15000)

                // Állapot feldolgozás
                statusz = priorvalasz.feldolgoz(valasz)

                // Operátorra vár? (egy próbálkozás)
                if (statusz.errorCode == "F092" || statusz.errorCode == "F090") {
                    priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(statusz))

                    Thread.sleep(500)
                    try {
                        penztargepkuldes("Command=cnfr")
                    } catch (e: Exception) {
                        priorlog("===\t" + globals.curtime() + "\t" + e.message)
                        globals.hiba(e.message + globals.stacktrace(e))
                    }

                } else if (statusz.errorCode != "F000") {
                    priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(statusz))
                } else {
                    val s = statusfeldolgozas(statusz.status)
                    if (s != "") ablakuzenet(s)
                }
            } else {
                var hiba = false
                var darab = 0
                var i = 0
                // The loop stops at the first command answered with a code other than "F000" that
                // is not a retried busy code. The later commands are then never sent.
                while (i < elkuld.size && !hiba) {
                    // Nyomtatás
                    val valasz = penztargepkuldes(elkuld[i], 15000)

                    // Állapot feldolgozás
                    val statusz = priorvalasz.feldolgoz(valasz)

                    // Operátorra vár? (négy próbálkozás, utána elölről)
                    if ((statusz.errorCode == "F092" || statusz.errorCode == "F090") && darab < 4) {
                        // Up to four busy answers ("F092"/"F090") are retried, each after 500 ms.
                        // On the second retry "Command=cnfr" is also sent. A fifth busy answer
                        // falls to the error branch and stops the loop.
                        darab++
                        Thread.sleep(500)
                        if (darab == 2) {
                            try {
                                penztargepkuldes("Command=cnfr")
                            } catch (e: Exception) {
                                priorlog("===\t" + globals.curtime() + "\t" + e.message)
                                globals.hiba(e.message + globals.stacktrace(e))
                            }

                        }
                        // -1 followed by i++ restarts at index 0, so the whole sequence starting
                        // with "Command=onfr" is sent again, not just the failed line.
                        i = -1
                    } else if (statusz.errorCode != "F000") {
                        priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(statusz))
                        hiba = true
                    }

                    i++
                }
            }
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
        }

    }


    // Builds the card-payment print commands from the transaction data, sends them to the cash
    // register, and handles retries and errors. Returns null if an exception occurs.
    fun bankkartyaadat(tranzakcioadatok: vivovalasz, tipus: Int): priorcashblokknyomvisszatype? {
        // Declared here because it serves as the centring offset at the top and, in the
        // per-command branch further down, as the index of the command being sent.
        var listsorszam: Int
        val ret =
            priorcashblokknyomvisszatype()
        try {
            val sorhossz = inttryparse(beall("adougyikarszam"))
            val receiptlist =
                ArrayList<String>()
            // This prefix is used only for the "Sikertelen/Unsuccessful" and "STORNO" title lines;
            // every other slip line starts with a fixed literal prefix.
            val prefix = UrlEncode("\t\u0098")+"\r"
            // Fejlec
            receiptlist.add("Command=onfr")
            var nyomtat = ""
            // tipus 0 centres the 23-character "Sikertelen/Unsuccessful" with (width-23)/2 leading
            // spaces: 9 at width 42. tipus 1 centres "STORNO" with (42-6)/2 = 18. Any other tipus
            // prints no title. When the width is below the text length, the count is negative and
            // the loop adds nothing.
            if (tipus == 0) {
                listsorszam = (sorhossz - 23) / 2
                for(i in 0 until listsorszam) {
                    nyomtat += " "
                }
                nyomtat += "Sikertelen/Unsuccessful"
                receiptlist.add("Command=pnft$prefix"+UrlEncode(nyomtat.Subs(63)))
            }
            if (tipus == 1) {
                //Storno
                listsorszam = (sorhossz - 6) / 2
                for(i in 0 until listsorszam) {
                    nyomtat += " "
                }
                nyomtat += "STORNO"
                receiptlist.add("Command=pnft$prefix"+UrlEncode(nyomtat.Subs(63)))
            }
            // With no pre-formatted slip text, lines are built field by field; otherwise the
            // supplied nyomtatasiadatok is printed line by line in the else branch.
            if ((tranzakcioadatok.nyomtatasiadatok == "")||(tranzakcioadatok.nyomtatasiadatok == null)) {
                nyomtat = "Terminal ID:"
                // tid and transzam are dereferenced with !!. A null in either reaches the outer
                // catch, nothing is sent, and the method returns null. The value is right-aligned
                // after the 12-character label: width 42 with an 8-character tid gives 22 spaces.
                for(i in tranzakcioadatok.tid!!.length+12 until sorhossz) {
                    nyomtat += " "
                }
                nyomtat += tranzakcioadatok.tid
                receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                    nyomtat.Subs(63)
                ))
                // Only the time line has its own try; other fields are either guarded by null and
                // empty checks or use !!.
                try {
                    nyomtat = "Ido/Time:"
                    // A null or empty datumstring falls back to the formatted date. If the line
                    // still fails, the inner catch logs it and drops only the time line.
                    val idotext: String =
                        if (!tranzakcioadatok.datumstring.isNullOrEmpty()) {
                            tranzakcioadatok.datumstring!!
                        } else {
                            vivodatum(tranzakcioadatok.datum)
                        }
                    for(i in 9+idotext.length  until sorhossz) {
                        nyomtat += " "
                    }
                    nyomtat += idotext
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                } catch (d: Exception) {
                    globals.hiba(d.message + globals.stacktrace(d))
                }
                // The TXID value ends at column sorhossz, in the same way as the Terminal ID line.
                nyomtat = "TXID:"
                for(i in tranzakcioadatok.transzam!!.length+5 until sorhossz) {
                    nyomtat += " "
                }
                nyomtat += tranzakcioadatok.transzam
                receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                    nyomtat.Subs(63)
                ))
                if ((tranzakcioadatok.cardtype != null) && (tranzakcioadatok.cardtype != "")) {
                    nyomtat = "Kartya/Card:"
                    for(i in (tranzakcioadatok.cardtype ?: "").length+12 until sorhossz) {
                        nyomtat += " "
                    }
                    nyomtat += tranzakcioadatok.cardtype
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                    if ((tranzakcioadatok.cardnum != null) && (tranzakcioadatok.cardnum != "")) {
                        var maszkoltbankkartya: String = tranzakcioadatok.cardnum ?: ""
                        // Centring width is the trimmed card number plus, when present, the
                        // trimmed expiry and one separating space. A 16-character number with a
                        // 5-character expiry gives 22, so (42-22)/2 = 10 leading spaces at width
                        // 42. The card line is printed only when a card type is present.
                        var xxxsize = maszkoltbankkartya.trim().length
                        if ((tranzakcioadatok.expirationdate != null) && (tranzakcioadatok.expirationdate!!.trim() != "")) {
                            xxxsize += (""+tranzakcioadatok.expirationdate).trim().length +1
                        }
                        // centrirozas
                        listsorszam = (sorhossz - xxxsize) / 2
                        var btsend_space = ""
                        for(i in 0 until listsorszam) {
                            btsend_space += " "
                        }
                        maszkoltbankkartya = btsend_space+""+maszkoltbankkartya.trim()
                        if ((tranzakcioadatok.expirationdate != null) && (tranzakcioadatok.expirationdate!!.trim() != "")) {
                            maszkoltbankkartya += " "+tranzakcioadatok.expirationdate?.trim()
                        }
                        receiptlist.add("Command=pnft%09%c2%88\r" + UrlEncode(
                            maszkoltbankkartya.Subs(63)
                        ))
                    }
                }
                if ((tranzakcioadatok.respMessageResp != null) && (tranzakcioadatok.respMessageResp != "")) {
                    nyomtat = "Valasz/Resp:"
                    for(i in (tranzakcioadatok.respMessageResp ?: "").length+12 until sorhossz) {
                        nyomtat += " "
                    }
                    nyomtat += tranzakcioadatok.respMessageResp
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                }
                if ((tranzakcioadatok.auth != null) && (tranzakcioadatok.auth != "")) {
                    nyomtat = "Eng.sz/Auth:"
                    for(i in (tranzakcioadatok.auth ?: "").length+12 until sorhossz) {
                        nyomtat += " "
                    }
                    nyomtat += tranzakcioadatok.auth
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                }
                if ((tranzakcioadatok.cardholderprint != null) && (tranzakcioadatok.cardholderprint != "")) {
                    if (tranzakcioadatok.cardholderprint!!.length > 1) {
                        val s = tranzakcioadatok.cardholderprint!!.substring(1, 2) // A masodik bit jelzi, hogy a kuldott nevet nyomtasson-e?
                        if (s == "1") {
                            if (tranzakcioadatok.cardholdername != "") {
                                receiptlist.add(
                                    "Command=pnft%09%c2%88\r" + UrlEncode(
                                        (tranzakcioadatok.cardholdername ?: "").Subs(
                                            63
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
                if ((tranzakcioadatok.orderCode != null) && (tranzakcioadatok.orderCode != "")) {
                    nyomtat = "ORDER:"
                    // ORDER and STAN pad to a fixed 42 columns, not to sorhossz, so at other
                    // widths they do not line up with the lines above.
                    for(i in (tranzakcioadatok.orderCode ?: "").length+6 until 42) {
                        nyomtat += " "
                    }
                    nyomtat += tranzakcioadatok.orderCode
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                }
                if ((tranzakcioadatok.stan != null) && (tranzakcioadatok.stan != "")) {
                    nyomtat = "STAN:"
                    for(i in (tranzakcioadatok.stan ?: "").length+5 until 42) {
                        nyomtat += " "
                    }
                    nyomtat += tranzakcioadatok.stan
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                }
                // The total is printed only when it is non-zero, formatted straight from fizosszeg
                // without the rounding that storno and kifizetes apply.
                if (tranzakcioadatok.fizosszeg != 0.0) {
                    nyomtat = "Osszeg/Total:"
                    val fizosszeg = hu.ixsavan.fruitmobil.tableload.Math.ToString(tranzakcioadatok.fizosszeg)
                    for(i in fizosszeg.length+13 until sorhossz) {
                        nyomtat += " "
                    }
                    nyomtat += fizosszeg
                    receiptlist.add("Command=pnft%09%c2%88\r"+ UrlEncode(
                        nyomtat.Subs(63)
                    ))
                }
            } else {
                // Bankkartyafizetes - nyomtatasi adatok listajaval...
                var sor: List<String> = tranzakcioadatok.nyomtatasiadatok!!.replace("\n","").split('\r')
                // Each segment between '\r' marks becomes one print line cut to 63 characters; the
                // '\n' characters were removed first, so "\r\n" and "\r" separators both work.
                for(i in sor.indices) {
                    receiptlist.add("Command=pnft"+"%09"+"%c2"+"%88"+"\r" +UrlEncode(
                        sor[i].Subs(63)))
                }
            }
            receiptlist.add("Command=cnfr")
            // Types 6 and 11 send everything in one request. Non-print commands are joined with
            // "%01%01". A run of consecutive "Command=pnft" lines is merged into the first one,
            // with each later line appended as "\n\n" plus its text after "Command=pnft" is
            // stripped. [onfr, pnftA, pnftB, cnfr] becomes onfr, pnftA + "\n\n" + B, cnfr.
            if ((beall("penztartipus") == "6")||(beall("penztartipus") == "11")) {
                // Minden parancs egy kuldesben
                var header = false
                var cmd = "Command="
                for(j in receiptlist.indices) {
                    // A non-print command resets header, so the next print line starts a new
                    // "pnft" entry instead of being merged into the previous one.
                    if (receiptlist[j].indexOf("Command=pnft") == -1) {
                        // A header
                        header = false
                        val s = receiptlist[j].replace("Command=", "")
                        if (j > 0) {
                            cmd += "%01%01" // Sortores!
                        }
                        cmd += s
                    } else {
                        // A nyomtato parancs
                        if (!header) {
                            header = true
                            val ny = receiptlist[j].replace("Command=", "")
                            if (j > 0) {
                                cmd += "%01%01" // Sortores!
                            }
                            cmd += ny
                        } else {
                            cmd += "\n\n"+receiptlist[j].replace("Command=pnft","")
                        }
                    }
                }
                // A single 15-second timeout covers the whole joined request, however many lines
                // it carries.
                val response_iphone = penztargepkuldes(cmd, 15000)
                val ret_vlasz = priorvalasz.feldolgoz(response_iphone)
                // A busy answer is reported, and after 500 ms "Command=celfr" is sent once, so the
                // register does not keep the half-printed slip open. It is recorded as a
                // timestamped "Sikertelen" line and volthiba 1, with no retry.
                if ((ret_vlasz.errorCode == "F092")||(ret_vlasz.errorCode == "F090")) {
                    priorcashkozos.hibajelzes(
                        App.szava(
                            "Pénztárgép nyomtatás sikertelen!")+"\n"+priorcashkozos.hibaszoveg(
                            ret_vlasz))
                    Thread.sleep(500)
                    try {
                        penztargepkuldes("Command=celfr")
                    } catch (e: Exception) {
                        priorlog("===\t" + globals.curtime() + "\t" + e.message)
                        globals.hiba(e.message + globals.stacktrace(e))
                    }
                    // sikertelennyomtatas collects one timestamped line per failed attempt and
                    // keeps any earlier text, so repeated calls on the same object build a
                    // history.
                    ret.sikertelennyomtatas = (ret.sikertelennyomtatas ?: "") + (globals.curtime()+ " Sikertelen\n")
                    ret.volthiba = 1
                } else {
                    if (ret_vlasz.errorCode != "F000") {
                        // Egyeb hibakod
                        priorcashkozos.hibajelzes(
                            App.szava(
                                "Pénztárgép nyomtatás sikertelen!")+"\n"+priorcashkozos.hibaszoveg(
                                ret_vlasz))
                        ret.sikertelennyomtatas = (ret.sikertelennyomtatas ?: "") + (globals.curtime()+ " Sikertelen\n")
                        ret.volthiba = 1
                    } else {
                        // Elvileg OK
                        val xyz = statusfeldolgozas(ret_vlasz.status)
                        if (xyz != "") {
                            ret.sikertelennyomtatas = (ret.sikertelennyomtatas ?: "") + (globals.curtime()+ " Sikertelen\n")
                            ret.volthiba = 1
                            ablakuzenet(xyz)
                        }
                    }
                }
            } else {
                // Parancsonkenti kuldes
                var varakozas = 0
                listsorszam = 0
                // Per-command sending stops as soon as volthiba is set. Up to four busy answers
                // restart the sequence from the first command after 500 ms, and the second retry
                // also sends "Command=celfr". A fifth busy answer, or any other non-"F000" code,
                // is recorded as a failure.
                while (listsorszam < receiptlist.size) {
                    if (ret.volthiba != 0)
                        break

                    val feldolg = penztargepkuldes(receiptlist[listsorszam], 15000)
                    val ret_vlasz = priorvalasz.feldolgoz(feldolg)
                    if (((ret_vlasz.errorCode == "F092")||(ret_vlasz.errorCode == "F090"))&&(varakozas < 4)) {
                        // Varakozas, majd ujrakuldes az elso parancstol
                        Thread.sleep(500)
                        varakozas++
                        if (varakozas == 2) {
                            try {
                                penztargepkuldes("Command=celfr")
                            } catch (e: Exception) {
                                priorlog("===\t" + globals.curtime() + "\t" + e.message)
                                globals.hiba(e.message + globals.stacktrace(e))
                            }
                        }
                        // -1 and the following increment restart at index 0, so "Command=onfr" is
                        // sent again before the lines.
                        listsorszam = -1
                    } else {
                        if (ret_vlasz.errorCode != "F000") {
                            // Egyeb hibakod
                            priorcashkozos.hibajelzes(
                                App.szava(
                                    "Pénztárgép nyomtatás sikertelen!")+"\n"+priorcashkozos.hibaszoveg(
                            ret_vlasz))
                            ret.sikertelennyomtatas = (ret.sikertelennyomtatas ?: "") + (globals.curtime() + " Sikertelen\n")
                            ret.volthiba = 1
                        }
                    }
                    listsorszam++
                }
            }
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(
                App.szava(
                    "Pénztárgép nyomtatás sikertelen!")+"\n"+priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            // Only an exception gives null. Register-reported failures come back as a normal
            // object with volthiba 1, so callers must handle both.
            return null
        }
        return ret
    }


    /**
     * Returns true when the column is absent from the cursor (getColumnIndex gives -1) or its
     * value is SQL NULL, and false only for a present, non-null column.
     */
    private fun nulle(c:Cursor,mezo:String):Boolean{
        var result=true
        val i=c.getColumnIndex(mezo)
        if(i<0)
            result=true
        else
            result=c.isNull(i)
        return result
    }

    /**
     * Removes a fixed list of three-character sequences: character 27 or 29, then '!', then one of
     * the listed codes. Any other sequence starting with those characters stays in the text. If
     * something throws, the error is logged and the text as replaced so far is returned.
     */
    fun vezerlokarakterkiszed(str0:String):String{
        //Kiszedi a vezérlőkaraktert a szövegből
        var result=str0
        try {
            result = result.replace(
                Char(27).toString() + "!" + Char(0).toString(),
                ""
            )
            result = result.replace(
                Char(27).toString() + "!" + Char(8).toString(),
                ""
            )
            result = result.replace(
                Char(27).toString() + "!" + Char(128).toString(),
                ""
            )
            result = result.replace(
                Char(27).toString() + "!" + Char(136).toString(),
                ""
            )
            result =
                result.replace(Char(29).toString() + "!" + Char(0).toString(), "")
            result = result.replace(
                Char(29).toString() + "!" + Char(17).toString(),
                ""
            )
            result = result.replace(
                Char(29).toString() + "!" + Char(34).toString(),
                ""
            )
            result = result.replace(
                Char(29).toString() + "!" + Char(51).toString(),
                ""
            )
            result = result.replace(
                Char(29).toString() + "!" + Char(68).toString(),
                ""
            )
            result = result.replace(
                Char(29).toString() + "!" + Char(85).toString(),
                ""
            )
            result = result.replace(
                Char(29).toString() + "!" + Char(102).toString(),
                ""
            )
            result = result.replace(
                Char(29).toString() + "!" + Char(119).toString(),
                ""
            )
        }catch(e:Exception){
            hiba(e.message+stacktrace(e))
        }
        return result
    }

    fun uzenet(uzenet:String){
        //Szöveges üzenet nyomtatása
        try {
            // Newlines are dropped and '\r' alone separates lines, so text split only by "\n"
            // prints as one line.
            var sor = uzenet.replace("\n", "")
            val sorok = sor.split('\r')
            val penztargepkuldesek = ArrayList<String>()
            penztargepkuldesek.add("Command=onfr")
            for (i in sorok.indices) {
                //63 karakter széles
                var r = sorok[i]
                // Cutting to 63 comes before the filter, so a line with removed characters ends up
                // shorter than 63. The encoded text is then added behind a fixed literal print
                // prefix.
                r = r.Subs(63)
                r = specikarakterek(r)
                r = UrlEncode(r) ?: ""
                r = "Command=pnft%09%c2%81\r" + r
                penztargepkuldesek.add(r)
            }
            penztargepkuldesek.add("Command=cnfr")
            // Types other than 6 and 11 send each command separately, with the same busy-retry
            // rules as bankkartyaadat: up to four restarts from "Command=onfr", 500 ms apart, with
            // "Command=celfr" on the second.
            if (beall("penztartipus") != "6" && beall("penztartipus") != "11") {
                var hibaVan = 0
                var retry = 0
                var i = 0
                while (i < penztargepkuldesek.size && hibaVan == 0) {
                    val s = penztargepkuldes(penztargepkuldesek[i], 15000)
                    val pv = priorvalasz.feldolgoz(s)
                    if ((pv.errorCode == "F092" || pv.errorCode == "F090") && retry < 4) {
                        Thread.sleep(500)
                        retry += 1
                        if (retry == 2) {
                            try {
                                penztargepkuldes("Command=celfr")
                            } catch (e: Exception) {
                                priorlog("===\t" + curtime() + "\t" + e.message)
                                hiba(e.message + stacktrace(e))
                            }
                        }
                        // -1 plus the increment below restarts from index 0 and resends the whole
                        // printout.
                        i = -1
                    } else if (pv.errorCode != "F000") {
                        priorcashkozos.hibajelzes(
                            App.szava("Pénztárgép nyomtatás sikertelen!") + "\n"
                                    + priorcashkozos.hibaszoveg(
                                pv
                            )
                        )
                        hibaVan = 1
                    }
                    i++
                }
            } else {
                // Joins all commands into one request. The first ten print lines merge into one
                // "pnft" entry, with each later line appended as "\n\n" plus its text. From the
                // eleventh on, every print line becomes its own "%01%01pnft" entry. Twelve lines
                // therefore give one merged command plus two single ones.
                sor = "Command="
                var kellTisztit = 0
                var sorok = 0
                for (i in penztargepkuldesek.indices) {
                    if (penztargepkuldesek[i].indexOf("Command=pnft") == -1) {
                        val s = penztargepkuldesek[i].replace("Command=", "")
                        if (i > 0) {
                            sor += "%01%01"
                        }
                        sor += s
                        kellTisztit = 0
                    } else {
                        // Once sorok passes 10, kellTisztit is cleared before each line, so the
                        // next branch always starts a new entry.
                        sorok += 1
                        if (sorok > 10) {
                            if (kellTisztit != 0)
                                kellTisztit = 0
                        }
                        if (kellTisztit == 0) {
                            val s = penztargepkuldesek[i].replace("Command=", "")
                            if (i > 0) {
                                sor += "%01%01"
                            }
                            sor += s
                            kellTisztit = 1
                        } else {
                            sor += "\n\n" + penztargepkuldesek[i]
                                .replace("Command=pnft", "")
                        }
                    }
                }
                val s = penztargepkuldes(sor, 15000)
                val pv = priorvalasz.feldolgoz(s)
                // Busy answers are not retried here. The failure is reported, then after 500 ms
                // "Command=celfr" is sent. Any other non-"F000" code is only reported, and "F000"
                // still has its status bits checked.
                if (pv.errorCode == "F092" || pv.errorCode == "F090") {
                    priorcashkozos.hibajelzes(
                        App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(
                            pv
                        )
                    )
                    Thread.sleep(500)
                    try {
                        penztargepkuldes("Command=celfr")
                    } catch (e: Exception) {
                        priorlog("===\t" + curtime() + "\t" + e.message)
                        hiba(e.message + stacktrace(e))
                    }
                } else if (pv.errorCode != "F000") {
                    priorcashkozos.hibajelzes(
                        App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(
                            pv
                        )
                    )
                }else{
                    var uzit=statusfeldolgozas(pv.status)
                    if(uzit!="")
                        ablakuzenet(uzit)
                }
            }
        }catch(e:Exception){
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            hiba(e.message+stacktrace(e))
        }
    }


    // Prints the order on the kitchen printer of the cash register: builds the print lines
    // (delivery data, header, courses, products, modifiers) and sends them to the machine.
    // Failures are recorded on the returned object.
    fun konyhanyomtato(ujparam: printparameters2, sikertelennyomtatas:String?):priorcashblokknyomvisszatype {
        // okx is only read in the catch below, as the fallback when sikertelennyomtatas is null.
        var okx : String = ""

        // Earlier results passed in through sikertelennyomtatas are kept, and this call appends
        // its own timestamped outcome to them.
        val result = priorcashblokknyomvisszatype()
        result.sikertelennyomtatas = sikertelennyomtatas

        try {
            var lf = UrlEncode("") + '\r'
            val lfDupla = UrlEncode("")  + '\r'

            var csoportszavakszama = szamlarendez("")

            var lf2 = ""
            if(szamlarendez("") / 16 > 1.5){lf2 = lf}


            var ctrl2  = if (csoportszavakszama / 16 > 1.5) "" else ""


            val toprint = ArrayList<String>()

            // Every path adds "Command=onfr" first and "Command=cnfr" last. If the run fails, the
            // finally block sends "Command=cnfr" again.
            toprint.add("Command=onfr")
            var kotojelsor =  ""
            for(i in 0..40) kotojelsor+="-"

            // Delivery data is printed only for home delivery. Each non-empty field gets its own
            // line, cut to 63 characters. The name, phone and notes also pass through
            // specikarakterek, while woltid and the courier do not.
            if (ujparam.hazhozszallitas) {


                ujparam.woltid?.takeIf { it != "" }?.apply { toprint.add("Command=pnft" + lf2 + UrlEncode(this.Subs(63))) }
                ujparam.hazhoznev?.takeIf { it != "" }?.apply { toprint.add("Command=pnft" + lf2 + UrlEncode(specikarakterek(this.Subs(63)))) }
                // The address is filtered first, then wrapped at 42 characters by
                // szodarabolas_prior, so a long address takes several lines instead of being cut
                // off.
                ujparam.hazhozcim?.takeIf { it != "" }?.apply { val ezcim = szodarabolas_prior(specikarakterek(this), 42)
                    for (t in 0 until ezcim.size)
                        toprint.add("Command=pnft" + lf2 + UrlEncode(ezcim[t].Subs(63)))
                }
                ujparam.hazhoztel?.takeIf { it != "" }?.apply {  toprint.add("Command=pnft" + lf2 + UrlEncode(specikarakterek(this.Subs(63)))) }
                // Only the courier value is cut to 63 characters, before "Futár: " is added, so
                // this line can reach 70 characters.
                ujparam.hazhozfutar?.takeIf { it != "" }?.apply { toprint.add("Command=pnft" + lf2 + UrlEncode("Futár: " + this.Subs(63))) }
                ujparam.hazhozmegj?.takeIf { it != "" }?.apply { toprint.add("Command=pnft" + lf2 + UrlEncode(specikarakterek(this.Subs(63)))) }
                ujparam.hazhozmegj2?.takeIf { it != "" }?.apply { toprint.add("Command=pnft" + lf2 + UrlEncode(specikarakterek(this.Subs(63)))) }
                ujparam.hazhozmegj3?.takeIf { it != "" }?.apply { toprint.add("Command=pnft" + lf2 + UrlEncode(specikarakterek(this.Subs(63)))) }
                toprint.add(ctrl2 + UrlEncode(kotojelsor))
            }

            // A null fejlec throws here, and the catch records the whole printout as failed.
            // Header lines that are blank after trimming are skipped.
            ujparam.fejlec!!.split(*charArrayOf()).forEach {  if (it.trim().length > 0) {toprint.add("Command=pnft" + lf2 + UrlEncode(it.Subs(63)))}  }

            toprint.add(ctrl2 + UrlEncode(kotojelsor))


            if (ujparam.stornoblokk)
            {toprint.add("Command=pnft" + lfDupla + UrlEncode(""))}



            // A next-course slip prints the course from termekfelutes.aktiv?.minkor, 0 when no
            // such screen is active, and the table name, which is empty in that case.
            if (ujparam.kovkorblokk)
            {
                toprint.add("Command=pnft" + lfDupla + UrlEncode(App.szava("KÉREM A")))
                toprint.add("Command=pnft" + lfDupla + UrlEncode(App.szava("Fogás") + " " + (termekfelutes.aktiv?.minkor ?: 0) + ""))
                toprint.add("Command=pnft" + lfDupla + UrlEncode((termekfelutes.aktiv?.asztalnev ?: "") + " " + App.szava("")))
                if (beall("rendeles_osszegzes") == "1")
                {
                    toprint.add("Command=pnft" + lfDupla + UrlEncode(App.szava("")))
                }
            }



            // The item list is printed for normal orders, and for next-course slips only when
            // "rendeles_osszegzes" is "1".
            if (!ujparam.kovkorblokk || beall("rendeles_osszegzes") == "1")
            {
                var ezadatbazis = adatbazis.kapcsolat()

                // kor starts at -1 and vendeg at 0, so the first item with a real course number or
                // a non-zero guest gets a header.
                var kor = -1
                var vendeg = 0
                for(t in 0 until ujparam.termeklista.size) {

                    val dr = ujparam.termeklista[t]

                    // A course header is printed each time kor_szam differs from the previous
                    // item's, and it resets vendeg so the guest header repeats inside the new
                    // course. An unsorted termeklista therefore repeats headers. Course headers
                    // never appear on next-course slips or for kor_szam -1.
                    if (kor != dr.kor_szam && (dr.kor_szam != -1 && !ujparam.kovkorblokk))
                    { toprint.add("Command=pnft" + lfDupla + UrlEncode(App.szava("Fogás") + " " + dr.kor_szam + ":"))
                        kor = dr.kor_szam
                        vendeg = 0
                    }
                    // Guest headers appear only when "rendvendegbontas" is "1", each time the
                    // guest number changes from the previous item.
                    if (vendeg != dr.vendeg && (beall("rendvendegbontas") == "1"))
                    { toprint.add("Command=pnft" + lf + UrlEncode(App.szava("Vendég") + dr.vendeg + ":"))
                        vendeg = dr.vendeg
                    }

                    // Items with menu == 1 are indented by two spaces so they sit under their
                    // menu. Both forms print quantity, name and packaging cut to 63 characters.
                    if (dr.menu == 1) {
                        val print1 = UrlEncode(("  " + dr.darab + " " + dr.nev + " " + dr.kiszerelesnev).Subs(63))
                        toprint.add("Command=pnft" + ctrl2 + print1!!)
                    } else {
                        val print1 = UrlEncode((dr.darab.toString() + " " + dr.nev + " " + dr.kiszerelesnev).Subs(63))
                        toprint.add("Command=pnft" + ctrl2 + print1!!)}

                    if (dr.modositok != "" || dr.extra_modos != "")
                    {

                        var tomb = ArrayList<String>()
                        if (dr.modositok != "")
                        {

                            // The modifier IDs are the comma-separated values in the first part of
                            // modositok. Values that do not parse as Long are dropped, so only
                            // numbers go into the SQL text.
                            val modlst = dr.modositok.split(*charArrayOf()).get(0).split(",")
                            // Builds a derived table of IDs with UNION ALL, which keeps
                            // duplicates. After the join with modositok and the GROUP BY, each
                            // modifier shows up once as "name(count)": IDs "5,5,7" give "name(2)"
                            // for 5 and "name(1)" for 7. The -1 row only starts the union.
                            var modossz = "SELECT -1 as modosito_id "
                            for(idxtl in 0 until modlst.size) { val lst  = modlst.get(idxtl)
                                val ilst = lst.trim().toLongOrNull()
                                if(ilst != null) {modossz += " UNION ALL SELECT " + ilst}



                            }
                            val kifelist = "SELECT modosito_nev || '(' || SUM(1) || ')' as modnev  FROM  (" + modossz + ") t JOIN modositok ON  modositoid = modosito_id GROUP by modositoid"
                            adatbazis.ExecuteReader(ezadatbazis,kifelist).use {

                                while (it.moveToNext()) {
                                    val mnev = App.ekezetconvert(adatbazis.mezo(it, "modnev"))
                                    tomb.add(mnev)

                                }
                            }


                        }
                        if (dr.extra_modos != "")
                        {
                            // Free-text extras have "\n" and "\r" removed so they print on one
                            // line. They follow the database modifiers, indented six spaces and
                            // cut to 63 characters.
                            tomb.add(App.ekezetconvert(dr.extra_modos).replace("\n", "").replace("${13.toChar()}", ""))
                        }

                        for(j in 0 until tomb.size) {tomb.apply { val print2 = UrlEncode(("      " + tomb[j]).Subs(63))
                            toprint.add("Command=pnft" + ctrl2 + print2!!)}}
                    }
                }

            }

            // The storno marker is printed both before and after the item list, so a voided slip
            // is marked at both ends.
            if (ujparam.stornoblokk)
            {toprint.add("Command=pnft" + lfDupla + UrlEncode(""))}


            toprint.add("Command=cnfr")
            // Types other than 6 and 11 send one command at a time and stop at the first line that
            // sets result.volthiba. The 6 and 11 branch below joins everything into one request.
            if (beall("penztartipus") != "6" && (beall("penztartipus") != "11"))
            {

                var darab = 0;
                var i = 0
                while (i < toprint.size) {
                    if (result.volthiba != 0) {
                        break;
                    }

                    val visszax = priorvalasz.feldolgoz(penztargepkuldes(toprint[i],15000))
                    if ((visszax.errorCode == "" || visszax.errorCode == "") && darab < 4) {
                        Thread.sleep(500);
                        darab += 1;
                        if (darab == 2) {try{penztargepkuldes("Command=celfr")

                        }
                        catch(ee:Exception){
                            val xcurtime = globals.curtime()
                            priorlog("===\t" + xcurtime + "\t" + ee.message)
                            globals.hiba(ee.message+ globals.stacktrace(ee))
                        }}
                        // send every line again from the first one
                        i = -1
                    } else if (visszax.errorCode != "") {
                        priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(visszax))
                        result.sikertelennyomtatas = (result.sikertelennyomtatas ?: "") + globals.curtime() + " Sikertelen\n"
                        result.volthiba = 1
                    }
                    i++
                }


            } else {

                // The joining follows uzenet. The first ten print lines are merged into one "pnft"
                // entry with "\n\n" between lines, and each print line after the tenth starts its
                // own "%01%01pnft" entry.
                var sbprint = StringBuilder("Command=")

                var nyomtat = false
                var toprintelt = 0
                var ok: String


                for(index in 0 until toprint.size ) {var nyomtatfelulir = false

                    ok = toprint[index]

                    if (ok.indexOf("Command=pnft") == -1)
                    { var mondjparancs = ok.replace("Command=","")
                        if(index > 0){sbprint.append("%01%01")}
                        sbprint.append(mondjparancs)
                        nyomtat = false

                    }
                    else {toprintelt++;
                        // nyomtatfelulir is true only past the tenth print line while a merge is
                        // open; it forces a new entry for that line.
                        if (toprintelt > 10 && nyomtat)
                        {
                            nyomtatfelulir = true
                        }
                        if (nyomtat == false || nyomtatfelulir)
                        { var mondjparancs = ok.replace("Command=","");
                            if(index > 0){sbprint.append("%01%01")}
                            sbprint.append(mondjparancs)
                            nyomtat = true
                        }
                        else
                        {sbprint.append("\n\n").append(ok.replace("Command=pnft",""))
                        }
                    }

                }
                val dtxx= sbprint.toString()
                var koz = penztargepkuldes(dtxx, 15000)
                val visszax = priorvalasz.feldolgoz(koz)
                if(visszax.errorCode!="" && visszax.errorCode!="") {
                    if(visszax.errorCode!="") {
                        priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(visszax))
                        result.sikertelennyomtatas = (result.sikertelennyomtatas ?: "") + globals.curtime() + " Sikertelen\n"
                        result.volthiba = 1
                    }
                    else{

                        val sttus = statusfeldolgozas(visszax.status)
                        if(sttus != ""){
                            result.sikertelennyomtatas = (result.sikertelennyomtatas ?: "") + globals.curtime() + " Sikertelen\n"
                            result.volthiba = 1
                            ablakuzenet(sttus)
                        }}

                }
                else {
                    priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" + priorcashkozos.hibaszoveg(visszax))


                    Thread.sleep(500);
                    try {
                        penztargepkuldes("Command=celfr")
                    }
                    catch(ee:Exception){
                        priorlog("===\t" + globals.curtime() + "\t" + ee.message)
                        globals.hiba(ee.message + globals.stacktrace(ee))
                    }

                    result.sikertelennyomtatas = (result.sikertelennyomtatas ?: "") + globals.curtime() + " Sikertelen\n"
                    result.volthiba = 1}
            }

            // A successful run adds a timestamped "Sikeres" with no trailing newline, while
            // failures add a line ending in "\n".
            if (result.volthiba == 0) {

                result.sikertelennyomtatas = (result.sikertelennyomtatas ?: "") + globals.curtime() + " Sikeres"
            }
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép nyomtatás sikertelen!") + "\n" +   priorcashkozos.kivetelszoveg(e))
            result.volthiba = 1
            result.sikertelennyomtatas = (result.sikertelennyomtatas ?: okx) + globals.curtime() + " Sikertelen\n"

            globals.hiba(e.message+ globals.stacktrace(e))
        } finally {
            // After any failure, including an exception, "Command=cnfr" is sent so the register
            // closes the printout; an error from that call is only logged.
            if (result.volthiba == 1)
            {

                try {penztargepkuldes("Command=cnfr")


                }
                catch(ee:Exception){
                    val xcurtime = globals.curtime()
                    priorlog("===\t" + xcurtime + "\t" + ee.message)
                    globals.hiba(ee.message+ globals.stacktrace(ee))
                }
            }
        }

        return result
    }


    /**
     * Pays out with two copies (peldany 2), no card data and currency code "P". The overload
     * already catches its own exceptions and returns 0, so this catch only guards the call itself.
     */
    fun kifizetes(osszeg : Double) : Int {
        return try { kifizetes(osszeg, 2, null, "P") }
        catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            0
        }
    }

    /**
     * Pays out osszeg with a "po" command and returns 1 only when the register answers "F000" and
     * statusfeldolgozas finds nothing to report. Any other code, or status text, is shown in a
     * dialog and gives 0. Unlike befizetes, the amount is rounded to App.alappenzkerek decimals,
     * not to 5.
     */
    fun kifizetes(osszeg: Double, peldany : Int, tranzakcioadatok : vivovalasz?, penznem5 : String) : Int {
        var nyomtatando = ""
        try {
            try {
                // The card-slip text is built only for types 6 and 11 with card data present. A
                // null transzam, cardnum, expirationdate, cardholderprint or stan throws into the
                // catch below, which only logs, so the payout goes on.
                if ((beall("penztartipus") == "6" || beall("penztartipus") == "11") && tranzakcioadatok != null) {
                    //Nyugta nyomtatás
                    val transzakcioID = tranzakcioadatok.tid ?: ""
                    // This slip uses a fixed width of 42, not the "adougyikarszam" setting that
                    // befizetes and eladas use.
                    val transzakcioID_Datum_Atlag_Hossz = 42
                    var res = "TID:$transzakcioID"
                    var datumstring = vivodatum(tranzakcioadatok.datum)
                    //Dátum kiiratása
                    for (i in 1..(transzakcioID_Datum_Atlag_Hossz - datumstring.length - res.length)) res += " "
                    res += datumstring
                    res += "[LF]\n"
                    //Tranzakcioazonosítót itt adjuk hozzá a nyugtához.
                    res += ("TXID:")
                    for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 5 - tranzakcioadatok.transzam!!.length)) res += " "
                    res += tranzakcioadatok.transzam
                    res += "[LF]\n"
                    //Kártyatípus:
                    res += tranzakcioadatok.cardtype ?: ""
                    res += "[LF]\n"
                    //Válaszüzenet:
                    if (tranzakcioadatok.respMessageResp != "") res += (tranzakcioadatok.respMessageResp ?: "") + "[LF]\n"
                    //Kártyaszám:
                    datumstring = tranzakcioadatok.cardnum!!
                    for (i in 1..(transzakcioID_Datum_Atlag_Hossz - datumstring.length - tranzakcioadatok.expirationdate!!.length)) datumstring += " "
                    res += datumstring + tranzakcioadatok.expirationdate
                    res += "[LF]\n"
                    //Ha a PAN mellett a CardholderName a PFC értéke pedig 1, akkor hozzuk ki a bolt bizonylatán
                    if (tranzakcioadatok.cardholderprint!!.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") res += (tranzakcioadatok.cardholdername ?: "") + "[LF]\n"
                    //STAN: Rendszerazonosító
                    res += "STAN:"
                    for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 5 - tranzakcioadatok.stan!!.length)) res+= " "
                    res += tranzakcioadatok.stan
                    res += "[LF]\n"
                    //STORNO: Itt a nyugtán egy stornóra utaló infót kell kirakni
                    //Itt a matematikai kerekítés kell.
                    res += "STORNO:"
                    // Rounded to App.alappenzkerek decimals and right-aligned after the
                    // 7-character "STORNO:" label.
                    var pragmatikusosszeg: String = Math.ToString(Math.Round(tranzakcioadatok.fizosszeg, App.alappenzkerek))
                    for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 7 - pragmatikusosszeg.length)) res += " "
                    res += pragmatikusosszeg
                    res += "[LF]\n         [LF]\n"
                    nyomtatando = res
                } else {
                    nyomtatando = ""
                }
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
            var res: String = ""

            // res is reused as a 41-dash separator (0..40 inclusive).
            for (i in 0..40) res += "-"
            if(nyomtatando != "" ){
                val nyomtatandopirosfekete = nyomtatando.replace("[LF]", "\n")
                nyomtatando = "\n" + kozeprerendez + "\r         \n" + kozeprerendez + "\r" + res + "\n" + kozeprerendez + "\r         \n" + kozeprerendez + "\r" + nyomtatandopirosfekete
            }
            //A nyugtaszöveg nem kerül a pénztárgépre
            nyomtatando = ""
            var valasz = ""
            // Type 11 expects an extra empty field before the currency, which is why there are two
            // tabs. peldany 1 appends "|COPY1"; any other count leaves it off.
            if (beall("penztartipus") == "11") {
                // The amount is rounded to App.alappenzkerek decimals and follows the currency
                // code after a comma, so penznem5 "P" gives "P," plus the rounded amount as
                // Math.ToString formats it.
                valasz = "Command=po\t10\t\t" + penznem5 + "," + Math.ToString(Math.Round(osszeg, App.alappenzkerek))
                if (peldany == 1) valasz += "|COPY1"
            } else {
                valasz = "Command=po\t10\t" + penznem5 + "," + Math.ToString(Math.Round(osszeg, App.alappenzkerek))
                if (peldany == 1) valasz += "|COPY1"
            }
            if (nyomtatando != "") valasz += "%01%019T\t$nyomtatando"

            // Sent with the default 15-second timeout; a thrown IOException or
            // InterruptedException reaches the outer catch and gives 0.
            valasz = penztargepkuldes(valasz)
            var zart = hu.ixsavan.fruitmobil.priorvalasz.feldolgoz(valasz)
            // Register errors show a dialog through ablakuzenet, which blocks a worker thread
            // until it is closed, and return 0. Exceptions outside this part go through hibajelzes
            // instead.
            if (zart.errorCode == "F000") {
                val valaszolas = statusfeldolgozas(zart.status)
                if (valaszolas != "") {
                    ablakuzenet(valaszolas)
                    return 0
                }
                return 1
            } else {
                try {
                    ablakuzenet("Pénztárgép kifizetés sikertelen!\n" + priorcashkozos.hibaszoveg(zart))
                    return 0
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                    ablakuzenet(App.szava("Hiba!") + " " + priorcashkozos.kivetelszoveg(e))
                    return 0
                }
            }
        } catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép kifizetés sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
            return 0
        }
    }

    //************************************************************************************************************************************************************************
    //BEFIZETÉS inditása
    //************************************************************************************************************************************************************************
    fun befizetes(osszeg: Double) : Int {
        // Pays in with currency "P", type "0", two copies and no card data, through the
        // six-argument overload with kellnyitas 0.
        return try {befizetes(osszeg, "P", "0", 2, null)}
        catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            0
        }
    }

    fun befizetes(osszeg: Double, penznem5: String, tipus: String, peldany: Int, tranzakcioadatok: vivovalasz?): Int {
        // Passes kellnyitas 0, so type 11 never adds the drawer-opening command from this
        // overload.
        return try{befizetes(osszeg, penznem5, tipus, peldany, tranzakcioadatok, 0)}
        catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
            0
        }
    }

    /**
     * Pays in with an "ra" command for type tipus in currency penznem5. Amounts are rounded to a
     * multiple of 5 first. For types 6 and 11 with card data, the slip text is sent first in a
     * "pcd" command within the same request. Returns 1 only on "F000" with no status text;
     * everything else returns 0.
     */
    fun befizetes(osszeg0: Double, penznem5: String, tipus: String, peldany: Int, tranzakcioadatok: vivovalasz?, kellnyitas : Int): Int {
        try {
            // Remainders of 2 or less round down, above 2 round up: 1232 gives 1230, 1233 and
            // 1232.5 give 1235. Kotlin's % keeps the sign, so -7 has remainder -2, which is ≤ 2,
            // and becomes -5.
            var osszeg = osszeg0
            var nyomtatando = ""
            //Kerekítés 5-re
            if (osszeg % 5 != 0.0) {
                if (osszeg % 5 <= 2) osszeg -= (osszeg % 5)
                else osszeg = (osszeg - (osszeg % 5)) + 5
            }
            //**********************************************************************
            //Tranzakcioadatok
            //**********************************************************************
            val transzakcioID_Datum_Atlag_Hossz :Int = inttryparse(beall("adougyikarszam"))
            // The card lines are right-aligned to the "adougyikarszam" width, and each ends with
            // "\n\r". With width 0 every padding range is empty and labels touch their values.
            try {
                if (beall("penztartipus") == "6" || beall("penztartipus") == "11") {
                    if (tranzakcioadatok != null) {
                        var res : String
                        if (tranzakcioadatok.tid != null) {
                            //I. rész - Terminal ID
                            res = "Terminal ID:"
                            // Terminal ID is printed only when tid is set; the date, TXID and
                            // card-type lines are always built.
                            for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 12 - tranzakcioadatok.tid!!.length))  res+= " "
                            res += tranzakcioadatok.tid
                            nyomtatando += res + "\n\r"
                        }

                        //II. rész - dátum
                        res = "Ido/Time:"//Dátuma
                        var datumstring : String
                        if (!tranzakcioadatok.datumstring.isNullOrEmpty()) datumstring = tranzakcioadatok.datumstring!! else datumstring = vivodatum(tranzakcioadatok.datum)
                        for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 9 - datumstring.length)) res += " "
                        res += datumstring
                        nyomtatando += res + "\n\r"

                        //III. rész - Tranzakcioazonosító
                        res = "TXID:"
                        for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 5 - tranzakcioadatok.transzam!!.length)) res += " "
                        res += tranzakcioadatok.transzam
                        nyomtatando += res + "\n\r"

                        //IV. rész - kártyatípus infó
                        res = "Kartya/Card:"
                        // transzam and cardtype are dereferenced with !!. A null stops the
                        // building, and the catch only logs, so whatever text was built so far is
                        // still sent.
                        for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 12 - tranzakcioadatok.cardtype!!.length)) res += " "
                        res += tranzakcioadatok.cardtype
                        nyomtatando += res + "\n\r"

                        //V. rész kártyaszám ha nem üres.
                        if (tranzakcioadatok.cardnum != null && tranzakcioadatok.cardnum != "") {
                            // Centres the card number, together with the expiry and a space when
                            // present, in the same way as bankkartyaadat: a 16+5+1 = 22 character
                            // line at width 42 gets 10 leading spaces.
                            var kiiras = tranzakcioadatok.cardnum!!.trim().length
                            if (tranzakcioadatok.expirationdate != null)
                                if (tranzakcioadatok.expirationdate!!.trim() != "") kiiras+= tranzakcioadatok.expirationdate!!.trim().length + 1
                            kiiras = (transzakcioID_Datum_Atlag_Hossz - kiiras) / 2
                            datumstring = ""
                            for (i in 1..kiiras) datumstring += " "
                            datumstring += tranzakcioadatok.cardnum!!.trim()
                            if (tranzakcioadatok.expirationdate != null)
                                if (tranzakcioadatok.expirationdate!!.trim() != "") datumstring += " " + tranzakcioadatok.expirationdate!!.trim()
                            nyomtatando += datumstring + "\n\r"
                        }
                        if (tranzakcioadatok.respMessageResp != null && tranzakcioadatok.respMessageResp != ""){
                            //VI. rész - válasz infó ha nem üres.
                            res = "Valasz/Resp:"
                            for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 12 - tranzakcioadatok.respMessageResp!!.length)) res += " "
                            res += tranzakcioadatok.respMessageResp
                            nyomtatando += res + "\n\r"
                        }
                        if(tranzakcioadatok.auth != null && tranzakcioadatok.auth != "") {
                            //VII. rész - Engedélyezési szám
                            res = "Eng.sz/Auth:"
                            for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 12 - tranzakcioadatok.auth!!.length)) res += " "
                            res += tranzakcioadatok.auth
                            nyomtatando += res + "\n\r"
                        }
                        if(tranzakcioadatok.cardholderprint != null && tranzakcioadatok.cardholderprint != "" && tranzakcioadatok.cardholderprint!!.length > 1)
                            if(tranzakcioadatok.cardholderprint!!.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") nyomtatando += (tranzakcioadatok.cardholdername ?: "") + "\n\r"
                        if (tranzakcioadatok.orderCode != null && tranzakcioadatok.orderCode != "") {
                            //Ne legyen null,ne legyen üres
                            res = "ORDER:"
                            for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 6 - tranzakcioadatok.orderCode!!.length)) res += " "
                            res += tranzakcioadatok.orderCode
                            nyomtatando += res + "\n\r"
                        }
                        if (tranzakcioadatok.stan != null && tranzakcioadatok.stan != "") {
                            //IX. rész - Rendszer azonosító -
                            res = "STAN:"
                            for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 5 - tranzakcioadatok.stan!!.length)) res += " "
                            res += tranzakcioadatok.stan
                            nyomtatando += res + "\n\r"
                        }
                        if (tranzakcioadatok.fizosszeg != 0.0) {
                            //X. rész - összeg
                            res = "Osszeg/Total:"
                            var aranyos = Math.ToString(tranzakcioadatok.fizosszeg)
                            for (i in 1..(transzakcioID_Datum_Atlag_Hossz - 13 - aranyos.length)) res += " "
                            res += aranyos
                            nyomtatando += res + "\n\r"
                        }
                    } else nyomtatando = ""
                } else nyomtatando = ""
            } catch (e: Exception){
                // A failure while building the slip is only logged; the payment command is still
                // sent, with any partial text.
                globals.hiba(e.message + globals.stacktrace(e))
            }
            var res : String = ""
            for (i in 0..40) res += "-"
            if (nyomtatando != ""){
                val nyomtatandopirosfekete = nyomtatando.replace("[LF]", "\n")
                // Slip text is sent with the kozeprerendez character and "\r" in front of the dash
                // line and the spacer. A card line built with "\n\r" keeps its own line break.
                nyomtatando = kozeprerendez.toString() + "\r" + res + "\n" + kozeprerendez + "\r         \n" + kozeprerendez + "\r" + nyomtatandopirosfekete
            } else nyomtatando = ""
            var valasz: String
            // Without slip text, only "ra" is sent. With slip text, "pcd\tT\t" plus the text goes
            // first and "ra" follows after "%01%01" in the same request, so a rejected request
            // prints neither.
            if (nyomtatando == ""){
                // Only type 11 has the extra empty field, and only type 11 appends "%01%01od", the
                // drawer command kasszanyitas also sends, when kellnyitas is 1.
                if (beall("penztartipus") == "11") {
                    valasz = "Command=ra\t" + tipus + "\t\t" + penznem5 + "," + Math.ToString(osszeg)
                    if (peldany == 1) valasz += "|COPY1"
                    if(kellnyitas == 1) valasz += "%01%01od"
                } else {
                    valasz = "Command=ra\t" + tipus + "\t" + penznem5 + "," + Math.ToString(osszeg)
                    if (peldany == 1) valasz += "|COPY1"
                }
            } else {
                valasz = "Command=pcd\tT\t" + nyomtatando
                if (beall("penztartipus") == "11") {
                    valasz += "%01%01ra\t" + tipus + "\t\t" + penznem5 + "," + Math.ToString(osszeg)
                    if (peldany == 1) valasz += "|COPY1"
                    if (kellnyitas == 1)  valasz += "%01%01od"
                } else {
                    valasz += "%01%01ra\t" + tipus + "\t" + penznem5 + "," + Math.ToString(osszeg)
                    if (peldany == 1) valasz += "|COPY1"
                }
            }
            // One request with the default 15-second timeout carries the whole sequence for every
            // register type, unlike the per-command sending used for printouts.
            valasz = penztargepkuldes(valasz)
            var zart = hu.ixsavan.fruitmobil.priorvalasz.feldolgoz(valasz)
            // "F000" with empty status text returns 1. Status text, or any other result code, is
            // shown with ablakuzenet and gives 0.
            if (zart.errorCode == "F000") {
                val valaszolas = statusfeldolgozas(zart.status)
                if (valaszolas != "") {
                    ablakuzenet(valaszolas)
                    return 0
                }
                return 1
            }
            else {
                try {
                    ablakuzenet("Pénztárgép befizetés sikertelen!\n" + priorcashkozos.hibaszoveg(zart))
                    return 0
                }
                catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                    ablakuzenet(App.szava("Hiba!") + " " + priorcashkozos.kivetelszoveg(e))
                    return 0
                }
            }
        }
        catch (e: Exception) {
            priorcashkozos.hibajelzes(App.szava("Pénztárgép befizetés sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(e))
            globals.hiba(e.message + globals.stacktrace(e))
        }
        return 0
    }


    /**
     * Writes to the "prlogs" log through priorcashkozos.naplo. A failure there is passed to
     * globals.hiba and not rethrown, so callers can log from inside their own catch blocks.
     */
    fun priorlog(uzenet: String) {
        try {
            priorcashkozos.naplo("prlogs", uzenet)
        } catch (e: Exception) {
            globals.hiba(e.message + globals.stacktrace(e))
        }

    }

    /**
     * Uses the standard 15000 ms timeout, the same one most direct calls in this object pass
     * explicitly.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun penztargepkuldes(str: String): String {
        return penztargepkuldes(str, 15000)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun penztargepkuldes(str: String, timeout: Int): String {
        // Every '&' is removed before sending. UrlEncode has already turned '&' into "%26" in
        // encoded text, so this only affects text put into a command unencoded: "A&B" arrives as
        // "AB".
        val param = str.replace("&", "")
        val result = priorcashkozos.kuldes("Request", param, timeout, naplo = PriorcashPenztargepkuldes)

        return result
    }

    /**
     * Opens the business day with change money valto and, when non-zero, exchange rate
     * euroarfolyam. Types 6 and 11 also send currency rates from the database ("wcfc") and payment
     * names ("wcpm"). Types 6 and 11 send all commands joined in one request; others send msgLista
     * one command at a time and stop at the first failure. Returns 1 only when every reply is
     * "F000" with clean status.
     */
    fun napnyitas(valto: Double, euroarfolyam: Double): Int {
        try {

            // Státusz ellenőrzése (ha nyitva a nap, előbb zárjuk)

            var status = 0
            // getstatus returns 1 when the register's status line contains "Pénztáros", and then
            // the day is closed first. The opening goes on whatever napzaras returns.
            status = getstatus()
            if (status == 1) {
                napzaras()
            }

            var statuskijelzes: String
            var sorszam: Int
            var find: Int
            var nev: String
            var arfolyam: String
            var adoparos: String
            var valasz: priorvalasz
            var msg: String
            var wcfccommand: String
            var napnyitascommand: String

            // a parancsokat listába is rakja, hogy darabonként is lehessen küldeni
            val msgLista = ArrayList<String>()

            // wcfccommand is empty unless currency rates are found, and that choice decides how
            // napnyitascommand starts below.
            wcfccommand = ""
            // WCFC Devizárfolyamok bekérése
            if (beall("penztartipus") == "6" || beall("penztartipus") == "11") {
                val dbu = adatbazis.kapcsolat()
                adoparos = ""
                sorszam = 1
                find = 1
                // Keys F1 to F4 are checked in order, and the loop stops at the first key with no
                // rows. With rows for F1 and F3 only, F3 is never reached.
                while (sorszam < 5 && find == 1) {
                    val kulcs = "F$sorszam"
                    adatbazis.ExecuteReader(dbu, "select hosszunev, IFNULL(arfolyam, 1) as arfolyam from fizetoeszkoz  JOIN munkanap_arfolyam ON munkanap_id = '" + App.aktmunkanap + "' AND fizetoeszkoz_id = fizetoeszkozid WHERE adoparos1 = '" + kulcs + "'").use { c ->
                        if (c.count > 0) {
                            while (c.moveToNext()) {
                                if (adoparos != "") {
                                    adoparos += "\t"
                                }
                                nev = App.ekezetconvert_vissza(adatbazis.mezo(c, "hosszunev"))
                                arfolyam = adatbazis.mezo(c, "arfolyam")
                                // Each row adds "name\trate", and rows are separated by tabs, so
                                // two currencies give "name1\trate1\tname2\trate2". A null rate
                                // comes back as 1 through IFNULL.
                                adoparos += nev + "\t" + arfolyam
                            }
                        } else {
                            find = 0
                        }
                    }

                    sorszam++
                }
                if (adoparos != "") {
                    wcfccommand = "command=wcfc\t" + adoparos
                    msgLista.add(wcfccommand)
                }

            }

            // az összevont parancs a devizaárfolyamokkal kezdődik, ha vannak
            if (wcfccommand == "") {
                napnyitascommand = "command=fod\tR"
            } else {
                napnyitascommand = wcfccommand + "%01%01fod\tR"
            }
            // The change amount has ',' replaced by '.', while the rate further down has '.'
            // replaced by ','. The two fields go out with opposite decimal separators.
            napnyitascommand += "%01%01fod\tP," + hu.ixsavan.fruitmobil.tableload.Math.ToString(valto).replace(",", ".")

            // msgLista gets the same commands in the same order as the joined request, so both
            // send styles carry the same data.
            msgLista.add("command=fod\tR")
            msgLista.add("command=fod\tP," + hu.ixsavan.fruitmobil.tableload.Math.ToString(valto).replace(",", "."))
            // ha megvan deviza árfolyam, elküldjük a wfc-t is
            if (euroarfolyam != 0.0) {
                wcfccommand = "command=wfc\t" + hu.ixsavan.fruitmobil.tableload.Math.ToString(euroarfolyam).replace(".", ",")
                msgLista.add(wcfccommand)
                napnyitascommand += "%01%01wfc\t" + hu.ixsavan.fruitmobil.tableload.Math.ToString(euroarfolyam).replace(".", ",")
            }

            // Usser nevek bekérése
            if (beall("penztartipus") == "6" || beall("penztartipus") == "11") {
                // Payment names for keys U1 to U8 are collected the same way, stopping at the
                // first key with no rows. Names are separated by "\n", not by tabs.
                val dbu = adatbazis.kapcsolat()
                adoparos = ""
                find = 1
                sorszam = 1
                while (sorszam < 9 && find == 1) {
                    val kulcs = "U$sorszam"
                    adatbazis.ExecuteReader(dbu, "select * from fizetoeszkoz WHERE adoparos1 = '$kulcs'").use { c ->
                        if (c.count > 0) {
                            while (c.moveToNext()) {
                                if (adoparos != "") {
                                    adoparos += "\n"
                                }
                                nev = App.ekezetconvert_vissza(adatbazis.mezo(c, "hosszunev"))

                                adoparos += nev
                            }
                        } else {
                            find = 0
                        }
                    }

                    sorszam++
                }
                if (adoparos != "") {
                    wcfccommand = "command=wcpm\t" + adoparos
                    msgLista.add(wcfccommand)
                    napnyitascommand = napnyitascommand + "%01%01wcpm\t" + adoparos
                }

            }

            // In the joined request, one "F000" reply with clean status counts for every command
            // in it.
            if (beall("penztartipus") == "6" || beall("penztartipus") == "11") {
                msg = penztargepkuldes(napnyitascommand)

                valasz = priorvalasz.feldolgoz(msg)
                if (valasz.errorCode == "F000") {
                    statuskijelzes = statusfeldolgozas(valasz.status)

                    if (statuskijelzes != "") {
                        ablakuzenet(statuskijelzes)
                        return 0
                    }
                } else {
                    ablakuzenet("Pénztárgép nap nyitás sikertelen!\n" + priorcashkozos.hibaszoveg(valasz))
                    return 0
                }
            } else {
                // Each command needs its own "F000" and clean status. The first failure shows a
                // dialog and returns 0 without sending the rest, which can leave the day partly
                // set up.
                for (i in msgLista.indices) {
                    msg = penztargepkuldes(msgLista.get(i))
                    valasz = priorvalasz.feldolgoz(msg)
                    if (valasz.errorCode == "F000") {
                        statuskijelzes = statusfeldolgozas(valasz.status)

                        if (statuskijelzes != "") {
                            ablakuzenet(statuskijelzes)
                            return 0
                        }
                    } else {
                        ablakuzenet("Pénztárgép nap nyitás sikertelen!\n" + priorcashkozos.hibaszoveg(valasz))
                        return 0
                    }
                }
            }

            return 1
        } catch (ex: Exception) {
            priorcashkozos.hibajelzes((App.szava("Pénztárgép nap nyitás sikertelen!") + "\n" + priorcashkozos.kivetelszoveg(ex)))

            val kiiras = ex is IOException
            priorlog("===\t" + globals.curtime() + "\t" + ex.message)
            globals.hiba(ex.message + globals.stacktrace(ex))
            return 0
        }

    }

    /**
     * Reads the status string as six '-' separated hex fields and returns user-facing text for the
     * problem bits it checks; an empty result means no problem was found. Null status, a field
     * that is not hex or a different field count all give an empty string. Every sender in this
     * object treats a non-empty result as a failure.
     */
    fun statusfeldolgozas(status: String?): String {
        var statuskijelzes = ""
        try {
            // A null status throws at the !!, and the catch logs it and returns whatever has been
            // collected, which is still empty.
            val statuskod = status!!.split('-')
            var rs2: String?
            var rs3: String?
            if (statuskod.size == 6) {
                // toBinaryString drops leading zeros, so a field is checked only when its binary
                // form has exactly 8 digits, that is a value from 0x80 to 0xFF. "A0" gives
                // "10100000", while "20" gives "100000" and is skipped.
                rs2 = java.lang.Integer.toBinaryString(statuskod[1].toInt(16))
                rs3 = java.lang.Integer.toBinaryString(statuskod[2].toInt(16))
                var rs4 = java.lang.Integer.toBinaryString(statuskod[3].toInt(16))
                // Index 0 is the most significant bit, so index 2 tests 0x20: for "A0", index 2 is
                // '1' and the printer-open text is set.
                if (rs2.length == 8) {
                    if (rs2[2] == '1') {
                        statuskijelzes = "" + App.szava("Adóügyi hiba!\nA nyomtató nyitva van!")
                    }
                }
                // Index 6 tests 0x02 and index 7 tests 0x01.
                if (rs3.length == 8) {
                    if (rs3[6] == '1') {
                        // The checks append with no separator.
                        statuskijelzes += App.szava("Hiba, a nyugta megszakítva")
                    }
                    if (rs3[7] == '1') {
                        statuskijelzes += App.szava("Adóügyi hiba!\nKifogyott a papír")
                    }
                }
                // Index 6 tests 0x02, index 3 tests 0x10 and index 2 tests 0x20. Several set bits
                // give their texts one after another.
                if (rs4.length == 8) {
                    if (rs4[6] == '1') {
                        statuskijelzes += App.szava("Adóügyi hiba!\nVevőkijelző nem elérhető")
                    }
                    if (rs4[3] == '1') {
                        statuskijelzes += App.szava("Adóügyi hiba!\nA nyomtató ki van kapcsolva!")
                    }
                    if (rs4[2] == '1') {
                        statuskijelzes += App.szava("Adóügyi hiba!\nA nyomtató nem működik!")
                    }
                }
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }

        return statuskijelzes
    }

    fun getstatus(): Int {
        var msg: String
        var valasz: priorvalasz
        var ls = 0

        try {
            // Any failure, including a missing LineText, which throws at the !! below, returns 0
            // and so reads as "no open day" to napnyitas.
            msg = priorcashkozos.kuldes("Request", "command=rs", 15000, naplo = PriorcashGetstatusContent)
            valasz = priorvalasz.feldolgoz(msg)
            val szoveg = valasz.ut("Data", "RequestLine1", "LineText")
            // Returns 1 only when the status text contains "Pénztáros"; the match is exact and
            // case-sensitive.
            ls = if (szoveg!!.indexOf("Pénztáros") != -1) 1 else 0

        } catch (ex: Exception) {
            priorlog("===\t" + globals.curtime() + "\t" + ex.message + if (ex.cause != null) ex.cause else "")
            globals.hiba(ex.message + (if (ex.cause != null) ex.cause else "") + globals.stacktrace(ex))
            return 0
        }

        return ls
    }

    //region eladas
    /**
     * Adóügyi nyugta a 3, 6 és 11 típusú pénztárgépen: a tételek (visszárú külön nyugtán), a
     * díjak, a fizetőeszközök és a lábléc a "Request" végpontra mennek. A 6 és 11 típus a
     * parancsokat "%01%01"-gyel összefűzve, legfeljebb kb. 512 karakteres csomagokban kapja, a
     * többi típus parancsonként. Foglalt vagy hibás válasznál Újra/Mégsem kérdés jön (ujra).
     * Sikernél a tranzakciószám "nyugtaszám/AP szám".
     */
    @Throws(InterruptedException::class)
    fun eladas(
        fizetgrid: termekgridtype_alap,
        fizetoeszkozok: List<fizetestype>,
        afalist: List<afabonttype>,
        szamlaosszeg: Double,
        rendelesszam: String?,
        kerekites: Double,
        futardijbrutto: Double,
        asztal: String,
        maradekkiutes: Int,
        borravalo: List<fizetestype>,
        van_ugyfel_fizetes_pont: Double,
        tranzakcioadatok: vivovalasz?,
        visszajaro: Int,
        szamlakid: Long?,
        egyebinfo: Any?,
        nyelv: Int
    ): prioreladasvalasztype {
        // a termék-, kiszerelés- és módosítónevek a nyugta nyelvén
        val blokknevek = prior_blokkforditas.betolt(fizetgrid, nyelv)
        // nyugtaszam is filled from the sale receipt's reply and becomes the first part of
        // valasz.transzam.
        var nyugtaszam = ""
        val valasz = prioreladasvalasztype()
        var repoharfizetesek: MutableList<fizetestype> = ArrayList()
        val sorhossz = inttryparse(beall("adougyikarszam"))
        var vonal = ""
        for (i in 0 until sorhossz) vonal += "-"
        // 6 és 11: egy kérésben több parancs, a többi típus parancsonként
        val egyben = beall("penztartipus") == "6" || beall("penztartipus") == "11"
        // repoharpenz is the deposit-cup amount kept off the fiscal receipt. It raises the amount
        // the payments must cover and is settled afterwards with befizetes or kifizetes.
        var repoharpenz = 0.0
        var nyomtatva = 0
        var hibavolt = 0
        var repoharvolt = 0
        try {
            val eladassorok = ArrayList<String>()
            val visszarusorok = ArrayList<String>()
            // The opening line carries customer data from priorszamlaadatok when a tax number or
            // name is set; otherwise it uses a fixed form.
            val adoszam = priorszamlaadatok.adoszam
            val nev = priorszamlaadatok.nev
            if (adoszam == "" && nev == "") {
                eladassorok.add("" + "\t0\t")
            } else {
                eladassorok.add(
                    "" + "" + adoszam + "\t" + nev +
                        "\t" + priorszamlaadatok.ira + "\t" + priorszamlaadatok.varos +
                        "\t" + priorszamlaadatok.utca + "\t\t" + priorszamlaadatok.hazszam
                )
            }
            // The return receipt gets its own opening line; it is sent only when at least one
            // return item is added.
            visszarusorok.add("" + "")
            val termekek: fruitlista<termekgridtyp_alap> = fizetgrid.termekek
            // a menük fejtételei a menüár tételekre osztásához
            val menuk = ArrayList<menuarany>()
            // A menu header is the item whose menu_id equals its own rendelesid. Its price is
            // rounded away from zero. For headers with a non-zero price, the other items sharing
            // the menu_id give the item count, their summed teljesarmod and the index of the last
            // one. A zero-price header keeps count 0 and is later treated as a standalone product.
            for (i in 0 until termekek.size) {
                val menuId = termekek[i].menu_id
                if (menuId != null && menuId == termekek[i].rendelesid) {
                    val menu = menuarany()
                    menu.menu_id = menuId
                    menu.menudarabszam = termekek[i].termekdarab
                    menu.menufizetendoosszeg = Math.Round(
                        termekek[i].termekarmod, App.alappenzkerek, MidpointRounding.AwayFromZero
                    )
                    // The scan over all items makes this quadratic in the item count.
                    if (menu.menufizetendoosszeg != 0.0) {
                        for (j in 0 until termekek.size) {
                            if (termekek[i].menu_id == termekek[j].menu_id && i != j) {
                                menu.menutetelekszama = menu.menutetelekszama + 1
                                menu.menutetelekosszege = menu.menutetelekosszege + termekek[j].teljesarmod
                                menu.utolsoelem = j
                            }
                        }
                    }
                    menuk.add(menu)
                }
            }
            var visszarusorszam = 0
            var eladassorszam = 0
            var tetelszam = 0
            var egyebosszeg = 0.0
            var repoharosszeg = 0.0
            var repohardarab = 0.0
            var visszaruosszeg = 0.0
            // 0. kör: eladás, 1. kör: visszárú
            for (kor in 0 until 2) {
                // Each item is checked in both rounds; the price sign decides which round prints
                // it.
                for (i in 0 until termekek.size) {
                    val termek = termekek[i]
                    // The setting is read again for every item in both rounds.
                    val repoharado = beall("repoharadougyi")
                    // With "repoharadougyi" set to "1", every deposit-cup item is a normal fiscal
                    // line. With "2", only some repohar == 1 items are. Deposit items that are not
                    // fiscal are left off the receipt.
                    if (termek.repohar != 0) {
                        val rendestetel = repoharado == "1" ||
                            (repoharado == "2" && termek.repohar == 1 &&
                                (termek.termekarmod > 0.0 || (termek.termekarmod == 0.0 && termek.teljesarmod > 0.0))) ||
                            (repoharado == "2" && termek.repohar == 1 && termek.termekarmod < 0.0 && "" == "")
                        if (!rendestetel) {
                            // a nem adóügyi repohár a nyugta után befizetésként vagy kifizetésként megy
                            if (kor == 0 && termek.repohar == 1) {
                                // Only round 0 collects them, so each item counts once. Negative
                                // prices lower repoharpenz, and only positive-priced items add to
                                // the printed piece count.
                                if (termek.termekarmod > 0.0) {
                                    repohardarab += termek.termekdarab
                                }
                                // The unit price is rounded to 4 decimals away from zero and
                                // multiplied by the quantity, then rounded to App.alappenzkerek.
                                // 0.12345 × 3 becomes 0.1235 × 3 = 0.3705, which is 0 at zero
                                // decimals.
                                repoharosszeg += Math.Round(
                                    Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                    App.alappenzkerek, MidpointRounding.AwayFromZero
                                )
                                repoharpenz += Math.Round(
                                    Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                    App.alappenzkerek, MidpointRounding.AwayFromZero
                                )
                                repoharvolt = 1
                            }
                            continue
                        }
                    }
                    // tetelszam counts each item that reaches this point once, plus the delivery
                    // fee and every afalist entry. When it stays 0, nothing is sent to the
                    // register.
                    if (kor == 0) {
                        tetelszam++
                    }
                    // a tételek nélküli menü fejtétele sima termékként megy
                    var onallomenu = 0
                    // A header is standalone when its menu entry has no items, which also covers
                    // every zero-price header, and it is then printed like a normal product.
                    if (termek.menu_id != null && termek.menu_id == termek.rendelesid) {
                        for (j in 0 until menuk.size) {
                            if (menuk[j].menu_id == termek.menu_id && menuk[j].menutetelekszama == 0) {
                                onallomenu = 1
                            }
                        }
                    }
                    if (termek.menu_id != null && onallomenu != 1) {
                        // For types 6 and 11, a menu header with items is not printed; its price
                        // goes into egyebosszeg so the payment check covers it. For other types
                        // the header is skipped without being counted there.
                        if (termek.menu_id == termek.rendelesid && kor == 0) {
                            if (egyben) {
                                egyebosszeg += Math.Round(
                                    Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                    App.alappenzkerek, MidpointRounding.AwayFromZero
                                )
                                continue
                            }
                        }
                        // Menu items are printed only in the round that matches the menu price's
                        // sign: round 0 for positive menus, round 1 (returns) for negative ones.
                        if (termek.menu_id != termek.rendelesid) {
                            var menu: menuarany? = null
                            for (j in 0 until menuk.size) {
                                if (menuk[j].menu_id == termek.menu_id) {
                                    menu = menuk[j]
                                }
                            }
                            if (menu != null &&
                                ((kor == 0 && menu.menufizetendoosszeg > 0.0) || (kor == 1 && menu.menufizetendoosszeg < 0.0))
                            ) {
                                val afakod = epriorcash.afacode(termek.afa_ertek)
                                val tetelosszeg: Double
                                // The last item gets the menu price minus what is already used, so
                                // the shares add up to the menu price. The others get their full
                                // price times |menu price / item sum|. For a 1000 menu with three
                                // 500 items the ratio is 0.6667, giving 333, 333 and then 1000 −
                                // 666 = 334. Shares are rounded to 0 decimals whatever
                                // App.alappenzkerek is.
                                if (menu.utolsoelem == i) {
                                    // az utolsó tétel kapja a menüár maradékát
                                    tetelosszeg = Math.Round(
                                        menu.menufizetendoosszeg - menu.eddigfelhasznalt, 0, MidpointRounding.AwayFromZero
                                    )
                                } else if (menu.menutetelekosszege != 0.0 && menu.menufizetendoosszeg != 0.0) {
                                    val arany = abs(menu.menufizetendoosszeg / menu.menutetelekosszege)
                                    tetelosszeg = Math.Round(termek.teljesarmod * arany, 0, MidpointRounding.AwayFromZero)
                                } else if (menu.menutetelekosszege == 0.0 && menu.menufizetendoosszeg != 0.0 &&
                                    menu.menutetelekszama != 0
                                ) {
                                    // When the items have no full price, the menu price is split
                                    // evenly: 1000 over 3 items gives 333 each, apart from the
                                    // last item, which takes the remainder as above.
                                    tetelosszeg = Math.Round(
                                        menu.menufizetendoosszeg / menu.menutetelekszama, 0, MidpointRounding.AwayFromZero
                                    )
                                } else {
                                    tetelosszeg = 0.0
                                }
                                // eddigfelhasznalt is stored on the shared menuarany object, so
                                // later items of the same menu see the running total.
                                menu.eddigfelhasznalt = menu.eddigfelhasznalt + tetelosszeg
                                // Zero shares are not printed. The quantity printed is the menu
                                // header's quantity, not the item's own.
                                if (tetelosszeg != 0.0) {
                                    if (kor == 0) {
                                        eladassorszam++
                                        eladassorok.add(
                                            "" + blokknevek.termeknev[i] + "\t\t" + blokknevek.kiszerelesnev[i].Subs(5) +
                                                "\t\t" + "" + "\t" + afakod + "\t00\t" +
                                                Math.ToString(tetelosszeg).replace(".", ",") + "\t" +
                                                Math.ToString(menu.menudarabszam).replace(".", ",") + "\t0"
                                        )
                                    } else {
                                        visszarusorszam++
                                        visszarusorok.add(
                                            "" + blokknevek.termeknev[i] + "\t\t" + blokknevek.kiszerelesnev[i].Subs(5) +
                                                "\t\t\t" + afakod + "\t00\t" +
                                                Math.ToString(abs(tetelosszeg)).replace(".", ",") + "\t" +
                                                Math.ToString(menu.menudarabszam).replace(".", ",") + "\t0"
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // Round 0 prints positive prices, or a zero price with a positive full
                        // price, as sales; round 1 prints negative prices as returns.
                        // Zero-quantity items are never printed.
                        if (((kor == 0 && (termek.termekarmod > 0.0 ||
                                    (termek.termekarmod == 0.0 && termek.teljesarmod > 0.0))) ||
                                (kor == 1 && termek.termekarmod < 0.0)) &&
                            termek.termekdarab != 0.0
                        ) {
                            if (termek.repohar == 1) {
                                if (termek.termekarmod > 0.0) {
                                    repohardarab += termek.termekdarab
                                }
                                repoharosszeg += Math.Round(
                                    Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero) * termek.termekdarab,
                                    App.alappenzkerek, MidpointRounding.AwayFromZero
                                )
                            }
                            val afakod = epriorcash.afacode(termek.afa_ertek)
                            // modositas is the line total at the actual price minus the line total
                            // at the full price, both rounded to App.alappenzkerek. Full price
                            // 1000, actual 1100 and quantity 2 give 2200 − 2000 = 200, sent as
                            // ";+200"; an actual price of 900 gives −200.
                            val teljesar = Math.Round(termek.teljesarmod, 4, MidpointRounding.AwayFromZero)
                            // a módosítók felára vagy a kedvezmény a tétel összegének eltérése
                            val modositas = Math.Round(
                                termek.termekarmod * termek.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero
                            ) - Math.Round(
                                termek.teljesarmod * termek.termekdarab, App.alappenzkerek, MidpointRounding.AwayFromZero
                            )
                            var modositok = ""
                            // Modifier names are accent-stripped, each cut to 47 characters and
                            // passed to epriorcash.kitolt with 50. '+' signs are then removed and
                            // spaces become "%20", so the names can go inside the command.
                            if (blokknevek.fizetosmodositonevek[i] != "") {
                                val modositonevek = epriorcash.ekezettorles(blokknevek.fizetosmodositonevek[i]).split(*charArrayOf())
                                for (j in 0 until modositonevek.size) {
                                    val modositonev = modositonevek[j].Subs(47)
                                    modositok = modositok + epriorcash.kitolt("  " + modositonev, 50)
                                        .replace("+", "")
                                        .replace(" ", "%20")
                                }
                            }
                            // The packaging name is cut to 10 characters and the modifier block
                            // sits between the packaging and the product name, separated by "\n".
                            val tetelsor = "Command=sbd\t0,00," + blokknevek.kiszerelesnev[i].Subs(10) + "\n" + modositok +
                                "\n" + blokknevek.termeknev[i] + "\t" + afakod + ""
                            if (kor == 0) {
                                eladassorszam++
                                if (modositas == 0.0) {
                                    eladassorok.add(
                                        tetelsor + Math.ToString(teljesar).replace(",", ".") + "" +
                                            Math.ToString(termek.termekdarab).replace(",", ".")
                                    )
                                } else {
                                    var modositasszoveg = Math.ToString(Math.Round(modositas, App.alappenzkerek)).replace(",", ".")
                                    if (modositas > 0.0) {
                                        modositasszoveg = "+" + modositasszoveg
                                    }
                                    eladassorok.add(
                                        tetelsor + Math.ToString(teljesar).replace(",", ".") + "" +
                                            Math.ToString(termek.termekdarab).replace(",", ".") + ";" + modositasszoveg
                                    )
                                }
                            } else {
                                // visszaruosszeg sums |unit price rounded to 4 decimals| ×
                                // quantity; it becomes the amount on the return receipt's closing
                                // line.
                                visszaruosszeg += abs(Math.Round(termek.termekarmod, 4, MidpointRounding.AwayFromZero)) * termek.termekdarab
                                visszarusorszam++
                                visszarusorok.add(
                                    tetelsor + Math.ToString(abs(teljesar)).replace(",", ".") + "" +
                                        Math.ToString(termek.termekdarab).replace(",", ".")
                                )
                            }
                        }
                    }
                }
            }
            // futárdíj, szervizdíj és borravaló külön tételként
            if (futardijbrutto > 0.0) {
                // The delivery fee is a separate line and counts toward egyebosszeg, which the
                // payments must cover.
                eladassorszam++
                val futarfelirat = prior_blokkforditas.felirat("", App.szava(""), nyelv)
                eladassorok.add("" + futarfelirat + "" + Math.ToString(futardijbrutto).replace(",", ".") + "")
                tetelszam++
                egyebosszeg += futardijbrutto
            }
            // Every VAT entry counts toward tetelszam, but a service-fee line is printed only for
            // entries with szervizdije 1 and a positive gross amount.
            for (j in 0 until afalist.size) {
                tetelszam++
                if (afalist[j].szervizdije == 1 && afalist[j].brutto > 0.0) {
                    eladassorszam++
                    val afakod = epriorcash.afacode(afalist[j].afa_ertek)
                    // The service label comes from "szernev" and is passed to
                    // prior_blokkforditas.felirat for the receipt language.
                    val szervizfelirat = prior_blokkforditas.felirat(beall("szernev"), beall("szernev"), nyelv)
                    eladassorok.add("" + szervizfelirat + "\t" + afakod + "" + Math.ToString(afalist[j].brutto).replace(",", ".") + "")
                    egyebosszeg += afalist[j].brutto
                }
            }
            // The tip line is printed only when "borravaloqr" is "1" and there is no change due.
            // Each tip is converted with its rate and rounded before being summed.
            if (beall("borravaloqr") == "1" && visszajaro == 0) {
                var borravaloosszeg = 0.0
                for (j in 0 until borravalo.size) {
                    borravaloosszeg += Math.Round(borravalo[j].osszeg * borravalo[j].arfolyam, App.alappenzkerek)
                }
                if (borravaloosszeg > 0.0) {
                    eladassorszam++
                    val borravalofelirat = prior_blokkforditas.felirat("Borraval\u00f3", App.szava("Borraval\u00f3"), nyelv)
                    eladassorok.add("" + borravalofelirat + "" + Math.ToString(borravaloosszeg).replace(".", ",") + "\t1\t0")
                }
                egyebosszeg += borravaloosszeg
            }
            // kerekites is added to egyebosszeg, and egyebfizetendo plus repoharpenz is the
            // minimum the payments are topped up to below.
            val egyebfizetendo = egyebosszeg + kerekites
            // This changes the caller's fizetestype objects: base-currency amounts (rate 1.0) are
            // rounded to App.alappenzkerek decimals, others to 2 decimals.
            for (j in 0 until fizetoeszkozok.size) {
                if (fizetoeszkozok[j].arfolyam == 1.0) {
                    fizetoeszkozok[j].osszeg = Math.Round(fizetoeszkozok[j].osszeg, App.alappenzkerek)
                } else {
                    fizetoeszkozok[j].osszeg = Math.Round(fizetoeszkozok[j].osszeg, 2)
                }
            }
            // Sum of the payments in base currency (amount × rate). Tips count as paid when the QR
            // tip mode is on or change is due.
            var fizetett = 0.0
            for (j in 0 until fizetoeszkozok.size) {
                fizetett += fizetoeszkozok[j].osszeg * fizetoeszkozok[j].arfolyam
            }
            if (beall("borravaloqr") == "1" || visszajaro == 1) {
                for (j in 0 until borravalo.size) {
                    fizetett += borravalo[j].osszeg * borravalo[j].arfolyam
                }
            }
            // When the total paid is not negative but falls short, the first payment grows by 0.01
            // per step, at most 1000 steps (10.00). A shortfall of 0.03 at rate 1.0 takes 3 steps.
            // Nothing changes when the list is empty or the total is negative.
            if (!(fizetett < 0.0)) {
                // a kerekítési hiány az első fizetőeszközre kerül
                var lepes = 0
                while (fizetett < egyebfizetendo + repoharpenz && lepes < 1000 && fizetoeszkozok.isNotEmpty()) {
                    fizetoeszkozok[0].osszeg += 0.01
                    fizetett += fizetoeszkozok[0].arfolyam * 0.01
                    lepes++
                }
            }
            // a kártyás fizetés adatai a nyugta aljára (mint a befizetésnél)
            var nyomtatasiadatok = ""
            // Pre-formatted slip text from the terminal is used as it is. Otherwise lines are
            // right-aligned to sorhossz like in befizetes, each ending in "\n\r". A null transzam
            // throws into the catch, which logs it and keeps the lines already built.
            if (tranzakcioadatok != null) {
                try {
                    val kapottadatok = tranzakcioadatok.nyomtatasiadatok
                    if (kapottadatok != null && kapottadatok != "") {
                        nyomtatasiadatok = kapottadatok
                    } else {
                        var res: String
                        if (tranzakcioadatok.tid != null) {
                            res = "Terminal ID:"
                            for (i in 1..(sorhossz - 12 - tranzakcioadatok.tid!!.length)) res += " "
                            nyomtatasiadatok += res + tranzakcioadatok.tid + "\n\r"
                        }
                        // datumstring takes priority; vivodatum formats datum only when
                        // datumstring is null or empty.
                        val datumstring = if (tranzakcioadatok.datumstring != null && tranzakcioadatok.datumstring != "") tranzakcioadatok.datumstring!! else vivodatum(tranzakcioadatok.datum)
                        res = "Ido/Time:"
                        for (i in 1..(sorhossz - 9 - datumstring.length)) res += " "
                        nyomtatasiadatok += res + datumstring + "\n\r"
                        res = "TXID:"
                        for (i in 1..(sorhossz - 5 - tranzakcioadatok.transzam!!.length)) res += " "
                        nyomtatasiadatok += res + tranzakcioadatok.transzam + "\n\r"
                        if (tranzakcioadatok.cardtype != null && tranzakcioadatok.cardtype != "") {
                            res = "Kartya/Card:"
                            for (i in 1..(sorhossz - 12 - tranzakcioadatok.cardtype!!.length)) res += " "
                            nyomtatasiadatok += res + tranzakcioadatok.cardtype + "\n\r"
                        }
                        if (tranzakcioadatok.cardnum != null && tranzakcioadatok.cardnum != "") {
                            var kartyasor = tranzakcioadatok.cardnum!!.trim()
                            if (tranzakcioadatok.expirationdate != null && tranzakcioadatok.expirationdate!!.trim() != "") kartyasor += " " + tranzakcioadatok.expirationdate!!.trim()
                            res = ""
                            // The card number and expiry are centred: (sorhossz − length) / 2
                            // leading spaces, none when the line is longer than the width.
                            for (i in 1..((sorhossz - kartyasor.length) / 2)) res += " "
                            nyomtatasiadatok += res + kartyasor + "\n\r"
                        }
                        if (tranzakcioadatok.respMessageResp != null && tranzakcioadatok.respMessageResp != "") {
                            res = "Valasz/Resp:"
                            for (i in 1..(sorhossz - 12 - tranzakcioadatok.respMessageResp!!.length)) res += " "
                            nyomtatasiadatok += res + tranzakcioadatok.respMessageResp + "\n\r"
                        }
                        if (tranzakcioadatok.auth != null && tranzakcioadatok.auth != "") {
                            res = "Eng.sz/Auth:"
                            for (i in 1..(sorhossz - 12 - tranzakcioadatok.auth!!.length)) res += " "
                            nyomtatasiadatok += res + tranzakcioadatok.auth + "\n\r"
                        }
                        if (tranzakcioadatok.cardholderprint != null && tranzakcioadatok.cardholderprint!!.length > 1)
                            if (tranzakcioadatok.cardholderprint!!.substring(1, 2) == "1" && tranzakcioadatok.cardholdername != "") nyomtatasiadatok += (tranzakcioadatok.cardholdername ?: "") + "\n\r"
                        if (tranzakcioadatok.orderCode != null && tranzakcioadatok.orderCode != "") {
                            res = "ORDER:"
                            for (i in 1..(sorhossz - 6 - tranzakcioadatok.orderCode!!.length)) res += " "
                            nyomtatasiadatok += res + tranzakcioadatok.orderCode + "\n\r"
                        }
                        if (tranzakcioadatok.stan != null && tranzakcioadatok.stan != "") {
                            res = "STAN:"
                            for (i in 1..(sorhossz - 5 - tranzakcioadatok.stan!!.length)) res += " "
                            nyomtatasiadatok += res + tranzakcioadatok.stan + "\n\r"
                        }
                        if (tranzakcioadatok.fizosszeg != 0.0) {
                            res = "Osszeg/Total:"
                            val osszegszoveg = Math.ToString(tranzakcioadatok.fizosszeg)
                            for (i in 1..(sorhossz - 13 - osszegszoveg.length)) res += " "
                            nyomtatasiadatok += res + osszegszoveg + "\n\r"
                        }
                    }
                } catch (e: Exception) {
                    globals.hiba(e.message + globals.stacktrace(e))
                }
            }
            // a lábléc hibája nem állítja meg az eladást
            try {
                val megjegyzes = priorszamlaadatok.megjegyzes
                // Receipt placeholders: "!:euroar:!" becomes szamlaosszeg / App.euroar rounded to
                // 2 decimals, so 4000 at 400 gives 10, or is removed when there is no rate.
                // "!:pincer:!" becomes the translated label plus the accent-stripped user name.
                // The deposit-cup placeholders print their totals, or nothing when zero.
                var lablec = ((if (megjegyzes != "") megjegyzes + "" else "") + App.ekezetconvert(beall("")))
                    .replace("\r", "")
                    .replace("\n", "")
                if (lablec.indexOf("!:euroar:!") != -1) {
                    val euroar = App.euroar
                    lablec = if (euroar != null) {
                        lablec.replace("!:euroar:!", Math.ToString(Math.Round(szamlaosszeg / euroar, 2)))
                    } else {
                        lablec.replace("!:euroar:!", "")
                    }
                }
                if (lablec.indexOf("!:pincer:!") != -1) {
                    lablec = lablec.replace("!:pincer:!", prior_blokkforditas.felirat("Pinc\u00e9r:", "Pincer:", nyelv) + epriorcash.ekezettorles(globals.username))
                }
                var lablecbenvan = 0
                // When "!:terminal:!" is present, the terminal id is filled in and lablecbenvan
                // suppresses the order-number line added below.
                if (lablec.indexOf("!:terminal:!") != -1) {
                    lablec = lablec.replace("!:terminal:!", "Terminal:" + App.gepid)
                    lablecbenvan = 1
                }
                if (lablec.indexOf("!:repohar:!") != -1) {
                    lablec = if (repoharosszeg == 0.0) {
                        lablec.replace("!:repohar:!", "")
                    } else {
                        lablec.replace("!:repohar:!", prior_blokkforditas.felirat("Repoh\u00e1r \u00f6sszeg:", "Repohar osszeg:", nyelv) + Math.ToString(repoharosszeg))
                    }
                }
                if (lablec.indexOf("!:repohardb:!") != -1) {
                    lablec = if (repohardarab == 0.0) {
                        lablec.replace("!:repohardb:!", "")
                    } else {
                        lablec.replace("!:repohardb:!", prior_blokkforditas.felirat("Repoh\u00e1r darab:", "Repohar darab:", nyelv) + Math.ToString(repohardarab))
                    }
                }
                val lablecsorok = ArrayList<String>()
                if (lablec != "") lablecsorok.add(lablec)
                // Only kaszinovendegtipus is handled: its name is printed, followed by the grade
                // in parentheses when the grade is set. Any other non-null egyebinfo is only
                // logged.
                if (egyebinfo is kaszinovendegtipus) {
                    lablecsorok.add(if (egyebinfo.grade != "") egyebinfo.nev + " (" + egyebinfo.grade + ")" else egyebinfo.nev)
                } else if (egyebinfo != null) {
                    globals.hiba("priorcash.eladas: egyebinfo nincs kezelve: " + egyebinfo.javaClass.name)
                }
                if (rendelesszam != null && rendelesszam != "" && lablecbenvan == 0) {
                    lablecsorok.add(prior_blokkforditas.felirat("Rendel\u00e9s sz\u00e1m:", "Rendeles szam:", nyelv) + rendelesszam)
                }
                // legfeljebb 80 sor, mindegyik a kozeprerendez vezérlővel
                var szoveg = ""
                // At most 80 footer lines are printed, each cut to 63 characters and encoded, with
                // the kozeprerendez character and "\r" in front.
                for (j in 0 until lablecsorok.size) {
                    if (j >= 80) break
                    if (j > 0) szoveg += "\n"
                    szoveg = szoveg + kozeprerendez + "\r" + (UrlEncode(lablecsorok[j].Subs(63)) ?: "")
                }
                if (nyomtatasiadatok != "") {
                    szoveg = szoveg + "\n" + kozeprerendez + "\r         "
                    szoveg = szoveg + "\n" + kozeprerendez + "\r" + vonal
                    // Each card line is encoded on its own, and empty segments between '\r' marks
                    // are skipped.
                    for (kartyasor in nyomtatasiadatok.replace("\n", "").split('\r')) {
                        if (kartyasor != "") szoveg = szoveg + "\n" + kozeprerendez + "\r" + (UrlEncode(kartyasor.Subs(63)) ?: "")
                    }
                }
                if (szoveg != "") {
                    eladassorok.add("" + szoveg)
                }
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
            if (beall("") != "") {
                eladassorok.add("" + beall(""))
            }
            // Tips are included in the payment summary in QR tip mode without change, or in change
            // mode with exactly one payment.
            val borravaloval = if (beall("borravaloqr") == "1" && visszajaro == 0) {
                true
            } else {
                visszajaro == 1 && fizetoeszkozok.size == 1
            }
            // toMutableList lets the deposit-cup split and the removal of zero entries below work
            // on a copy of the list, though the fizetestype objects inside it can be the ones the
            // summary returned.
            val osszesitett = epriorcash.fizetesosszegzesszamol(fizetoeszkozok, borravalo, borravaloval).toMutableList()
            // With fiscal items, a positive repoharpenz is taken from the summarised payments in
            // order, and each part is recorded in repoharfizetesek for befizetes later. Payments
            // 1000 cash and 500 card with a cup amount of 1200 give parts 1000 cash and 200 card,
            // leaving 300 on the card. Without fiscal items, all payments go to the deposit
            // settlement.
            if (tetelszam > 0) {
                if (repoharpenz > 0.0) {
                    // a repohár összegét sorban a fizetőeszközökből vesszük el
                    var maradek = repoharpenz
                    var j = 0
                    while (j < osszesitett.size && maradek > 0.0) {
                        val fizetes = osszesitett[j]
                        val resz = fizetestype()
                        resz.hosszunev = fizetes.hosszunev
                        resz.rovidnev = fizetes.rovidnev
                        resz.penznem = fizetes.penznem
                        resz.arfolyam = fizetes.arfolyam
                        // A payment that fits the remaining amount is taken whole and set to 0;
                        // otherwise only the remainder, converted at its rate, is taken, rounded
                        // to 0 decimals in base currency and 2 otherwise.
                        if (!(fizetes.osszeg * fizetes.arfolyam > maradek)) {
                            resz.osszeg = fizetes.osszeg
                            maradek -= Math.Round(fizetes.osszeg * fizetes.arfolyam, if (fizetes.arfolyam == 1.0) 0 else 2)
                            fizetes.osszeg = 0.0
                        } else {
                            val levonas = Math.Round(maradek / fizetes.arfolyam, if (fizetes.arfolyam == 1.0) 0 else 2)
                            fizetes.osszeg -= levonas
                            resz.osszeg = levonas
                            maradek = 0.0
                        }
                        repoharfizetesek.add(resz)
                        j++
                    }
                } else if (repoharpenz < 0.0) {
                    // A negative repoharpenz is a refund, so subtracting it raises the first
                    // payment by that amount.
                    if (osszesitett.isNotEmpty()) {
                        osszesitett[0].osszeg -= repoharpenz
                    }
                }
            } else {
                repoharfizetesek = osszesitett
            }
            // Zero or negative payments are removed from the end backwards, so removing one does
            // not shift the entries still to be checked.
            for (k in osszesitett.size - 1 downTo 0) {
                if (osszesitett[k].osszeg <= 0.0) {
                    osszesitett.removeAt(k)
                }
            }
            // fizetőeszközök; az utolsó összeg nélkül, ha nincs visszajáró
            for (k in 0 until osszesitett.size) {
                // Only the printed amount is rounded here. The summary entry itself keeps its
                // value.
                var osszeg = osszesitett[k].osszeg
                if (osszesitett[k].penznem == 0L) {
                    // alap pénznemben a készpénz 5-re kerekítve
                    val otos = 5.0
                    // Base-currency amounts are rounded to a multiple of 5: a remainder below 3
                    // goes down, 3 or more goes up, so 1232 gives 1230 and 1233 gives 1235. Unlike
                    // befizetes, 1232.5 rounds down here because 2.5 < 3.
                    if (osszeg % otos != 0.0) {
                        val otoskerekites = if (Math.Round(osszesitett[k].osszeg, App.alappenzkerek) % otos < 3.0) {
                            -1 * osszesitett[k].osszeg % otos
                        } else {
                            otos - osszesitett[k].osszeg % otos
                        }
                        osszeg += otoskerekites
                    }
                }
                // epriorcash.penznemkod turns the currency id into the code written before each
                // amount.
                val kod = epriorcash.penznemkod(osszesitett[k].penznem)
                // Normally the last payment, when no change is due, is sent with "\t0" in base
                // currency or with its amount rounded to 2 decimals otherwise. Other payments
                // carry their amounts, and payments that round to 0 are left out.
                if (maradekkiutes != 1) {
                    if (Math.Round(osszeg, 2) > 0.0) {
                        if (k == osszesitett.size - 1 && visszajaro == 0) {
                            if (osszesitett[k].arfolyam == 1.0) {
                                eladassorok.add("" + kod + "\t0")
                            } else {
                                eladassorok.add("" + kod + "\t" + Math.ToString(Math.Round(osszeg, 2)).replace(".", ","))
                            }
                        } else if (osszesitett[k].arfolyam == 1.0) {
                            eladassorok.add("" + kod + "\t" + Math.ToString(osszeg).replace(".", ","))
                        } else {
                            eladassorok.add("" + kod + "\t" + Math.ToString(Math.Round(osszeg, 2)).replace(".", ","))
                        }
                    }
                } else if (k != osszesitett.size - 1) {
                    // With maradekkiutes 1, every payment but the last carries its unrounded
                    // amount and the last always gets "\t0", even when it rounds to zero.
                    eladassorok.add("" + kod + "\t" + Math.ToString(osszeg).replace(".", ","))
                } else {
                    eladassorok.add("" + kod + "\t0")
                }
            }
            // When no payment is left but items exist, a fixed line is added so the receipt still
            // gets a payment entry.
            if (osszesitett.isEmpty() && tetelszam > 0) {
                eladassorok.add("")
            }
            // Closes the sale receipt. The return receipt below ends with its own closing line.
            eladassorok.add("Command=cfr")
            var visszaruzaras = "Command=cfr\t1"
            // The return receipt is closed in the first payment's currency with visszaruosszeg
            // rounded to 0 decimals; without payments it keeps the plain "Command=cfr\t1".
            val elsopenznem = if (fizetoeszkozok.isNotEmpty()) epriorcash.penznemkod(fizetoeszkozok[0].penznem) else ""
            if (elsopenznem != "") {
                visszaruzaras = "" + elsopenznem + "," + Math.ToString(Math.Round(visszaruosszeg, 0)).replace(",", ".")
            }
            visszarusorok.add(visszaruzaras)
            // The sale receipt goes first, then the return receipt, each only when it has lines,
            // and only when tetelszam is above 0.
            if (tetelszam > 0) {
                for (blokkszam in 0 until 2) {
                    if ((blokkszam == 0 && eladassorszam > 0) || (blokkszam == 1 && visszarusorszam > 0)) {
                        // kesz marks the receipt as fully sent; the while loop below also stops as
                        // soon as hibavolt is set.
                        var kesz = 0
                        var probalkozas = 0
                        var elkuldve = 0
                        val sorok = if (blokkszam == 0) eladassorok else visszarusorok
                        // Between the two receipts the code waits "priorcashwait" + 100 ms, never
                        // less than 0: "200" gives 300 ms, a missing value gives 100 ms and "-500"
                        // gives 0.
                        if (blokkszam == 1 && eladassorszam > 0) {
                            Thread.sleep((inttryparse(beall("priorcashwait")) + 100).coerceAtLeast(0).toLong())
                        }
                        // Each pass sends one package. Types 6 and 11 wait the same delay before
                        // every package after the first.
                        while (kesz == 0 && hibavolt == 0) {
                            probalkozas++
                            if (elkuldve > 0 && egyben) {
                                Thread.sleep((inttryparse(beall("priorcashwait")) + 100).coerceAtLeast(0).toLong())
                            }
                            // A package takes commands while it is shorter than 512 characters,
                            // and it always takes the last two commands together. Other types send
                            // one command per package, because csomagban > 0 ends their loop after
                            // one command.
                            var parancs = "Command="
                            var csomagban = 0
                            // 6 és 11: kb. 512 karakteres csomag, az utolsó két sor mindig együtt megy
                            while (elkuldve < sorok.size &&
                                (csomagban == 0 || (egyben && (parancs.length < 512 || elkuldve >= sorok.size - 2)))
                            ) {
                                if (csomagban > 0) {
                                    parancs = parancs + "%01%01"
                                }
                                parancs = parancs + sorok[elkuldve].replace("Command=", "")
                                elkuldve++
                                csomagban++
                            }
                            if (elkuldve == sorok.size) {
                                kesz = 1
                            }
                            // The timeout gives 100 ms per command in the package on top of 15000
                            // ms.
                            val pv = priorvalasz.feldolgoz(penztargepkuldes(parancs, csomagban * 100 + 15000))
                            // A busy code aborts the open receipt with "Command=celfr" after 500
                            // ms and asks the user through epriorcash.uzenetujra whether to retry;
                            // the answer is stored in valasz.ujra. hibavolt then stops any further
                            // sending.
                            if (pv.errorCode == "F092" || pv.errorCode == "F090") {
                                // nyitott bizonylat: megszakítjuk, és megkérdezzük, próbálja-e újra
                                Thread.sleep(500L)
                                try {
                                    penztargepkuldes("Command=celfr")
                                } catch (e: Exception) {
                                    priorlog("===\t" + globals.curtime() + "\t" + e.message)
                                    globals.hiba(e.message + globals.stacktrace(e))
                                }
                                val hibaszoveg = priorcashkozos.hibaszoveg(pv)
                                valasz.ujra = epriorcash.uzenetujra(
                                    "P\u00e9nzt\u00e1rg\u00e9p hiba!\n" + hibaszoveg + "\n" + App.szava("\u00d6sszeg:") + " " +
                                        Math.ToString(szamlaosszeg) + App.alappenznem, afalist
                                )
                                valasz.hiba = valasz.hiba + hibaszoveg + " "
                                hibavolt = 1
                            } else if (pv.errorCode == "F000") {
                                // A clean status lets the receipt number come from the sale
                                // receipt's first package. A later reply is used only while
                                // nyugtaszam is still empty.
                                val statusz = statusfeldolgozas(pv.status)
                                if (statusz == "") {
                                    // a nyugtaszám az első válaszból jön ("nap,sorszám" -> "nap/sorszám")
                                    if (nyugtaszam == "" || (blokkszam == 0 && probalkozas == 1)) {
                                        pv.receiptno("RequestLine1")?.let { nyugtaszam = it.replace(",", "/") }
                                    }
                                } else {
                                    valasz.ujra = epriorcash.uzenetujra(
                                        statusz + "\n" + App.szava("\u00d6sszeg:") + " " + Math.ToString(szamlaosszeg) +
                                            App.alappenznem, afalist
                                    )
                                    valasz.hiba = valasz.hiba + statusz + " " + (pv.status ?: "")
                                    hibavolt = 1
                                }
                            } else {
                                // Any other code is handled like the busy case, including the
                                // retry question, except that "Command=celfr" is not sent here;
                                // the code below sends it.
                                val hibaszoveg = priorcashkozos.hibaszoveg(pv)
                                valasz.ujra = epriorcash.uzenetujra(
                                    "P\u00e9nzt\u00e1rg\u00e9p hiba!\n" + hibaszoveg + "\n" + App.szava("\u00d6sszeg:") +
                                        " " + Math.ToString(szamlaosszeg) + App.alappenznem, afalist
                                )
                                valasz.hiba = valasz.hiba + hibaszoveg + " "
                                hibavolt = 1
                            }
                        }
                    }
                }
                // nyomtatva is 1 whenever there were items, even when sending failed. It only
                // decides below whether card data goes with the deposit-cup payments.
                nyomtatva = 1
            }
        } catch (e: Exception) {
            // An exception anywhere in building or sending also asks the user about a retry and
            // marks the sale as failed.
            priorlog("===\t" + globals.curtime() + "\t" + e.message)
            valasz.ujra = epriorcash.uzenetujra(
                "P\u00e9nzt\u00e1rg\u00e9p hiba!\n" + priorcashkozos.kivetelszoveg(e) + "\n" +
                    App.szava("\u00d6sszeg:") + " " + Math.ToString(szamlaosszeg) + App.alappenznem, afalist
            )
            valasz.hiba = valasz.hiba + e.message + " "
            globals.hiba(e.message + globals.stacktrace(e))
            hibavolt = 1
        }
        // Any failure sends "Command=celfr", which clears a partial receipt left on the register,
        // and returns siker 0.
        if (hibavolt == 1) {
            // a félbemaradt nyugtát töröljük
            try {
                penztargepkuldes("Command=celfr")
            } catch (e: Exception) {
                priorlog("===\t" + globals.curtime() + "\t" + e.message)
                globals.hiba(e.message + globals.stacktrace(e))
            }
            valasz.siker = 0
        } else if (apszam == "") {
            // az AP szám egyszer, az első nyugta után kérdezzük le
            try {
                // The AP number is queried only while apszam is empty. transzam becomes "receipt
                // number/AP number": "12/345" with AP number X gives "12/345/X".
                val pv = priorvalasz.feldolgoz(penztargepkuldes("Command=rd"))
                if (pv.errorCode == "F000") {
                    apszam = pv.ut("Data", "RequestLine1", "ApNum") ?: ""
                    valasz.siker = 1
                    valasz.transzam = nyugtaszam + "/" + apszam
                    valasz.hiba = ""
                } else {
                    valasz.siker = 0
                    valasz.hiba = valasz.hiba + (pv.errorCode ?: "") + " "
                    priorcashkozos.hibajelzes(App.szava("P\u00e9nzt\u00e1rg\u00e9p hiba!") + "\n" + priorcashkozos.hibaszoveg(pv))
                }
            } catch (e: Exception) {
                priorlog("===\t" + globals.curtime() + "\t" + e.message)
                valasz.ujra = epriorcash.uzenetujra(
                    "P\u00e9nzt\u00e1rg\u00e9p hiba!\n" + priorcashkozos.kivetelszoveg(e) + "\n" +
                        App.szava("\u00d6sszeg:") + " " + Math.ToString(szamlaosszeg) + App.alappenznem, afalist
                )
                valasz.siker = 0
                valasz.hiba = valasz.hiba + e.message
                globals.hiba(e.message + globals.stacktrace(e))
            }
        } else {
            valasz.siker = 1
            valasz.transzam = nyugtaszam + "/" + apszam
            valasz.hiba = ""
        }
        // a nem adóügyi repohár a 6 és 11 típusnál befizetés vagy kifizetés
        if (repoharvolt == 1 && hibavolt == 0) {
            // Deposit-cup settlement runs only for types 6 and 11 and only after a successful
            // sale. Errors here are logged and do not change valasz.
            try {
                if (egyben) {
                    // "priorrepohar" set to "1" means one copy for refunds; anything else means
                    // two. Pay-ins below always use one copy.
                    val peldany = if (beall("priorrepohar") == "1") 1 else 2
                    // Card data goes with the deposit-cup payments only when no receipt was
                    // printed, which happens when there were no items.
                    val kartya = if (nyomtatva == 0) tranzakcioadatok else null
                    // Each recorded part is paid in with type "7" in its own currency, so a split
                    // like 1000 cash plus 200 card gives two befizetes calls.
                    if (repoharpenz > 0.0) {
                        for (j in 0 until repoharfizetesek.size) {
                            befizetes(repoharfizetesek[j].osszeg, epriorcash.penznemkod(repoharfizetesek[j].penznem), "7", 1, kartya)
                        }
                    } else if (repoharpenz < 0.0) {
                        // The refund goes to the single payment when there is one. With several
                        // payments it is spread in order, and the loop stops once the remaining
                        // amount fits. With no payments it goes out without a currency code.
                        var visszafizetendo = abs(repoharpenz)
                        if (fizetoeszkozok.size == 1) {
                            kifizetes(visszafizetendo, peldany, kartya, epriorcash.penznemkod(fizetoeszkozok[0].penznem))
                        } else if (fizetoeszkozok.isNotEmpty()) {
                            for (j in 0 until fizetoeszkozok.size) {
                                val kod = epriorcash.penznemkod(fizetoeszkozok[j].penznem)
                                // A refund of 800 over payments of 500 and 1000 gives 500 from the
                                // first and 300 from the second.
                                if (visszafizetendo <= fizetoeszkozok[j].osszeg) {
                                    kifizetes(visszafizetendo, peldany, kartya, kod)
                                    break
                                }
                                visszafizetendo -= fizetoeszkozok[j].osszeg
                                kifizetes(abs(fizetoeszkozok[j].osszeg), peldany, kartya, kod)
                            }
                        } else {
                            kifizetes(visszafizetendo, peldany, kartya, "")
                        }
                    }
                }
            } catch (e: Exception) {
                globals.hiba(e.message + globals.stacktrace(e))
            }
        }
        // When no receipt number was read, transzam would be just "/" plus the AP number; it is
        // cleared so callers never get an AP number without a receipt number.
        if (apszam != "" && valasz.transzam == "/" + apszam) {
            valasz.transzam = ""
        }
        return valasz
    }

    //endregion
}
