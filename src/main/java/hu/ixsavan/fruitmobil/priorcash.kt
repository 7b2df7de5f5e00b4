package hu.ixsavan.fruitmobil

import android.app.Activity
import android.os.Looper
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object priorcash {

    /**
     * JvmField exposes the map directly as a static field to Java callers.
     */
    @JvmField
    val hibalista: HashMap<String, String> = HashMap<String, String>()

    fun beall(kulcs: String): String {
        val app = App.beallitasok
        // Returns "" when there are no settings or the key has no value, so callers cannot tell
        // "unset" from an empty value.
        return app?.ertek(kulcs) ?: ""
    }

    fun inttryparse(s:String?): Int {
        // Null, blank and non-numeric input all give 0, the same result as a parsed "0".
        // Surrounding whitespace is ignored.
        if(s == null) return 0
        return s.trim().toIntOrNull() ?: 0
    }

    fun String.Subs(hossz: Int): String {
        // Cuts the string to at most hossz characters. A negative hossz makes substring throw.
        if (this.length >= hossz) {
            return this.substring(0, hossz)
        } else {
            return this
        }
    }

    fun UrlEncode(decodedURL: String?): String? {
        if (decodedURL == null) return null
        val sb = StringBuilder()
        // Works on UTF-8 bytes, not chars, so every non-ASCII character turns into several %xx
        // groups.
        for (b in decodedURL.toByteArray(Charsets.UTF_8)) {
            // Masking with 0xFF makes the byte unsigned, so 0xC3 reads as 195 rather than -61 and
            // formats as two hex digits.
            val c = b.toInt() and 0xFF
            val ch = c.toChar()
            if (ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' ||
                ch == '-' || ch == '_' || ch == '.' || ch == '!' || ch == '*' ||
                ch == '(' || ch == ')'
            ) {
                sb.append(ch)
            } else if (ch == ' ') {
                // Space becomes '+' as in form encoding, not "%20".
                sb.append('+')
            } else {
                sb.append('%')
                // Lowercase hex because of %02x, so "é" (UTF-8 bytes C3 A9) becomes "%c3%a9".
                sb.append(String.format(java.util.Locale.US, "%02x", c))
            }
        }
        return sb.toString()
    }

    fun specikarakterek(decodedURL: String?) : String
    {
        // Null becomes "" rather than null, unlike UrlEncode.
        if (decodedURL == null) return ""
        val engedelyezett = ".-+:, !?áÁéÉíÍőŐúÚüÜöÖóÓűŰ"
        val sb = StringBuilder()
        // Keeps ASCII letters, digits, the listed punctuation and the Hungarian accented vowels.
        // Every other character is dropped silently, not replaced.
        for (ch in decodedURL) {
            if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' ||
                engedelyezett.indexOf(ch) != -1) {
                sb.append(ch)
            }
        }
        return sb.toString()
    }

    fun vivodatum(datum: String?): String {
        // A null date yields the minimum placeholder rather than null.
        if (datum == null) return "0001-01-01 00:00:00"
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Tries an offset timestamp first, then an ISO local one, then the dotted local format
        try {
            // An offset timestamp is shifted to the device's default zone before formatting, so
            // the wall-clock time can differ from the input.
            return OffsetDateTime.parse(datum.trim())
                .atZoneSameInstant(ZoneId.systemDefault()).format(formatter)
        } catch (ex: Exception) {
            try {
                // Accepts a space-separated local timestamp by turning the space into the ISO 'T'.
                return LocalDateTime.parse(datum.trim().replace(' ', 'T')).format(formatter)
            } catch (ex1: Exception) {
                try {
                    return LocalDateTime.parse(
                        datum.trim(),
                        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss", Locale.US)
                    ).format(formatter)
                } catch (ex2: Exception) {
                    // If no format matches, the input is returned untrimmed and unconverted, so
                    // callers may get a non-normalised string.
                    return datum
                }
            }
        }
    }

    fun getcurrentwindow(): Activity? {
        val aktualis = FruitForm.elol
        // The front form wins only while it is still alive. Otherwise the fallbacks are tried in
        // the listed order, and null comes back if none is usable.
        if (aktualis != null && !aktualis.isFinishing && !aktualis.isDestroyed)
            return aktualis

        val jeloltek = listOf<Activity?>(
            termekfelutes.Companion.aktiv,
            App.asztalform,
            admin.Companion.aktiv,
            App.loginform
        )
        return jeloltek.firstOrNull { it != null && !it.isFinishing && !it.isDestroyed }
    }

    /**
     * Fills hibalista by key. Set overwrites, so calling it again leaves the same contents. Until
     * it runs, every lookup in hibalista yields null.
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

            hibalista.set("F000", "Exec OK")
            hibalista.set("F998", "Pc Should Update")
            hibalista.set("F999", "Unknown Error")
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    fun ablakuzenet(mit: String) {
        try {
            val formsave = getcurrentwindow()
            // On the main thread the message is shown without waiting, so the UI thread is never
            // blocked on the latch.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                App.uzenet(formsave, mit, null)
                return
            }

            // Off the main thread, the caller blocks until the message callback counts down.
            val fut = CountDownLatch(1)
            App.uzenet(formsave, mit) { fut.countDown() }

            // Waits in one-second steps so a window that closes before the callback fires ends the
            // wait instead of blocking this thread forever. With a null window the loop stops
            // after the first second.
            while (!fut.await(1, TimeUnit.SECONDS)) {
                if (formsave == null || formsave.isFinishing || formsave.isDestroyed) break
            }
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    public fun updatestatus(): String {
        var valasz: String = ""
        try {
            val hivas: String = priorcash.penztargepkuldes("Command=rs")
            val uzenet: priorvalasz = priorvalasz.Companion.feldolgoz(hivas)
            // Only a success code reads the update state. Any other code, a missing path or an
            // exception leaves the result "".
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

    fun szamlarendez(mit: String): Int {
        try {
            // The "szamlarendez" setting holds lines. The third line is "forint,euro", e.g. "2,3"
            // gives forintkiemeles 2 and eurokiemeles 3.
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
                        // With "rendelesblokk" = "20,18" this gives 18. A missing second field or
                        // non-numeric text falls back to 16.
                        beall("rendelesblokk").split(',')[1].trim().toInt()
                    } catch (ex: Exception) {
                        16
                    }
                }

                "forintkiemeles" -> {
                    if (sor.size < 3) return 0
                    val lista: List<String> = sor[2].split(',')
                    // Blank or non-numeric entries read as 0, the same as an unset line.
                    return inttryparse(lista[0])
                }

                "eurokiemeles" -> {
                    if (sor.size < 3) return 0
                    val lista: List<String> = sor[2].split(',')
                    // A third line without a comma throws on the index, and the outer catch turns
                    // that into 0.
                    return inttryparse(lista[1])
                }

                else -> return 0
            }
        } catch (ex: Exception) {
            return 0
        }
    }

    private val kozeprerendez = 'B'

    public fun update() {
        try {
            // The clear command's result is not reported back. Failures are only logged.
            var hivas: String = priorcash.penztargepkuldes("Command=clr")
            var uzenet: priorvalasz = priorvalasz.Companion.feldolgoz(hivas)
            uzenet.errorCode == "F000"
        } catch (ex: Exception) {
            globals.hiba(ex.message + globals.stacktrace(ex))
        }
    }

    @JvmField
    public var apszam: String = ""

}
