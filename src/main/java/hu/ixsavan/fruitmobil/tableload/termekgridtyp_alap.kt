/*
 * Holds one order line for a Compose UI and keeps its derived prices and display texts in step
 * with their inputs. Many values come in pairs: a raw field or mutableStateOf-backed property
 * ending in "e", which Compose reads and clonemezok copies, and a public property without the
 * suffix whose setter also calls OnPropertyChanged with the names of dependent values. The
 * modifier list modositok drives modositovaltozas, which rebuilds the modifier texts, the modifier
 * sum and the quantity offset termek_db_modos. Prices such as termekarmod, teljesarmod and
 * autofizetendoosszeg are computed again on every read. A comma-separated tariff string starts a
 * per-minute main-thread timer that calls the overridable Timer1_Tick, and round and extra-text
 * changes are announced to the korchange listeners.
 */
package hu.ixsavan.fruitmobil.tableload

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The open members Clone, Timer1_Tick, hiba and alappenzkerekbetolt are the points a subclass can
 * override; clonemezok is protected so an overriding Clone can reuse the field copy.
 */
open class termekgridtyp_alap {
    var jegy: Int = 0
    @JvmField
    var alappenzkerek = 0
    @JvmField
    var alappenznem = " Ft"
    @JvmField
    var kor = "Kör";
    /**
     * Each listener gets a korchangetype holding this row and the old and new kor_szam. Listeners
     * are called on a snapshot of the list, so one may unsubscribe while it is being notified.
     */
    val korchange = ArrayList<(korchangetype) -> Unit>()

    /**
     * Always returns a base instance, so a subclass that needs its own type must override this and
     * call clonemezok on its own new object.
     */
    open fun Clone() : termekgridtyp_alap {
        val uj=termekgridtyp_alap()
        clonemezok(uj)
        return uj
    }

    /**
     * Writes backing fields rather than the notifying properties, so no PropertyChanged fires,
     * uj's timer is not started even when a tariff is copied, and the PropertyChanged and
     * korchange lists are not copied. State holders kept apart from the copied fields, such as
     * elvitelallapot, tarifaallapot and tar_startallapot, keep their defaults in uj; their getters
     * still return the copied field values.
     */
    protected fun clonemezok(uj: termekgridtyp_alap)
    {
        // Inside with(uj) an unqualified name resolves to uj first, so every source value has to
        // be qualified with this@termekgridtyp_alap.
        with(uj) {
            this.alappenzkerek = this@termekgridtyp_alap.alappenzkerek
            this.alappenznem = this@termekgridtyp_alap.alappenznem
            this.kor = this@termekgridtyp_alap.kor

            this.syncfel = this@termekgridtyp_alap.syncfel
            this.jegy= this@termekgridtyp_alap.jegy

            this.elvitelese = this@termekgridtyp_alap.elvitelese

            this.szamlanyomtatasar = this@termekgridtyp_alap.szamlanyomtatasar
            this.drs = this@termekgridtyp_alap.drs
            this.rkapcsid = this@termekgridtyp_alap.rkapcsid
            this.szervizdijment = this@termekgridtyp_alap.szervizdijment
            this.kedvezmenyszazaleke = this@termekgridtyp_alap.kedvezmenyszazaleke
            this.tarifae = this@termekgridtyp_alap.tarifae
            this.tarifaatmenetistop = this@termekgridtyp_alap.tarifaatmenetistop
            this.kapkedvez = this@termekgridtyp_alap.kapkedvez
            this.repohar = this@termekgridtyp_alap.repohar
            this.termekszerviz = this@termekgridtyp_alap.termekszerviz

            //tarifás termékek
            this.tar_alap = this@termekgridtyp_alap.tar_alap
            this.tar_kezd = this@termekgridtyp_alap.tar_kezd
            this.tar_idokoz = this@termekgridtyp_alap.tar_idokoz
            this.tar_ar = this@termekgridtyp_alap.tar_ar
            this.tar_starte = this@termekgridtyp_alap.tar_starte
            this.tar_ido = this@termekgridtyp_alap.tar_ido

            this.termekdarabe = this@termekgridtyp_alap.termekdarabe
            this.termeknev_teljese = this@termekgridtyp_alap.termeknev_teljese
            this.termekare = this@termekgridtyp_alap.termekare
            this.sorszine = this@termekgridtyp_alap.sorszine
            this.termekid = this@termekgridtyp_alap.termekid
            this.kds_kiadva = this@termekgridtyp_alap.kds_kiadva
            this.termekkiszerelesid = this@termekgridtyp_alap.termekkiszerelesid
            this.rendelesid = this@termekgridtyp_alap.rendelesid

            this.afaid = this@termekgridtyp_alap.afaid
            this.afa_ertek = this@termekgridtyp_alap.afa_ertek

            this.szulo = this@termekgridtyp_alap.szulo
            this.fokat = this@termekgridtyp_alap.fokat

            this.termeknev = this@termekgridtyp_alap.termeknev

            this.menu_id = this@termekgridtyp_alap.menu_id

            this.kedvezmeny_szaz = this@termekgridtyp_alap.kedvezmeny_szaz
            this.kedvezmeny_id = this@termekgridtyp_alap.kedvezmeny_id

            this.modositoosszege = this@termekgridtyp_alap.modositoosszege
            this.extramodose = this@termekgridtyp_alap.extramodose
            this.fizetosmodositoneveke = this@termekgridtyp_alap.fizetosmodositoneveke
            this.modositoneveke = this@termekgridtyp_alap.modositoneveke
            this.modosito_mennyiseg_neveke = this@termekgridtyp_alap.modosito_mennyiseg_neveke
            this.kiszerelesneve = this@termekgridtyp_alap.kiszerelesneve
            this.termek_db_modose = this@termekgridtyp_alap.termek_db_modose
            this.teljesar = this@termekgridtyp_alap.teljesar
            this.fizetendoosszeg = this@termekgridtyp_alap.fizetendoosszeg
            this.aktive = this@termekgridtyp_alap.aktive
            this.usernev = this@termekgridtyp_alap.usernev
            this.kor_szame = this@termekgridtyp_alap.kor_szame
            this.nyomt = this@termekgridtyp_alap.nyomt
            this.userid = this@termekgridtyp_alap.userid
            this.felutesiido = this@termekgridtyp_alap.felutesiido
            this.rendelesiido = this@termekgridtyp_alap.rendelesiido
            //Másolás közben leválasztjuk a figyelőt, mert az minden hozzáadáskor újraszámolja a szöveges mezőket
            this.modositok.valtozas.remove(this.modositofigyelo)
            //A módosítókat klónozva másoljuk
            this.modositok.clear()
            // Each modifier is copied through its own Clone instead of being shared by reference
            // with the source row.
            for(item in this@termekgridtyp_alap.modositok)
            {
                this.modositok.add(item.Clone())
            }
            // Because the observer is re-attached only after the bulk add, the additions raise no
            // Add events. The call with null below therefore takes the full-rebuild branch, which
            // also subscribes every copied modifier whose flag is still 0.
            this.modositok.valtozas.add(this.modositofigyelo)
            modositovaltozas(null) //a szöveges mezők és összegek újraszámolása
        }
    }

    /**
     * Runs from init, before any subclass property initializer, so an override must not depend on
     * subclass fields.
     */
    open fun alappenzkerekbetolt() {
        alappenzkerek = globals.alappenzkerek
        alappenznem = globals.alappenznem
        kor=globals.szava("Kör");
    }

    var fokat: Long = 0
    //A körök két sorban jelennek meg: 0-8 az első, a többi a második sor
    val kornormal: Int
        get() {
            // Example: kor_szam 3 gives 4 in row 0, kor_szam 10 gives 1 in row 1, and kor_szam -1
            // gives 0 in row 0.
            val temp = kor_szam
            return if (temp < 9) temp + 1 else temp - 9
        }

    val kornormalsor: Int
        get() {
            val temp = kor_szam
            // Uses the same split as kornormal: any value below 9, including -1, is row 0, and 9
            // or more is row 1.
            return if (temp < 9) 0 else 1
        }

    @JvmField
    var elvitelese = 0

    /**
     * A counter rather than a copy of the value, so every write to elviteles changes the state and
     * invalidates Compose readers, even when it writes the same value again.
     */
    private var elvitelallapot:Int by mutableStateOf(0)

    var elviteles: Int
        get() {
            elvitelallapot //Feliratkozás az állapotra
            // The value comes from the plain field elvitelese, so a direct write to that field, as
            // in clonemezok, does not invalidate readers.
            return elvitelese
        }
        set(value) {
            elvitelese= value
            elvitelallapot++
        }

    //A módosító lista elemeinek hozzáadását/törlését figyeli
    internal val modositofigyelo: (listavaltozas<modositokgridtype>) -> Unit =
        { e -> modositovaltozas ( e) }

    //A módosító elemek tulajdonságváltozására íratkozik fel
    private val modositovaltozas2: (String) ->Unit = { modositovaltozas(null)}

    /**
     * Ordered modifier list. Its valtozas listeners receive the add and remove events handled by
     * modositovaltozas. modositofigyelo is one stored lambda, which lets clonemezok remove and
     * re-add the same reference.
     */
    val modositok = fruitlista<modositokgridtype>()

    /**
     * Empty list: resets all modifier texts, the sum and the quantity offset. Add event: appends
     * only the items from e.ujkezdoindex onward to the current texts and sums. Null or any other
     * event: rebuilds everything from index 0. Type 1 modifiers change the quantity offset by
     * darab × mennyiseg, and every other type changes the price sum by darab × teljesar. Each item
     * is subscribed once, guarded by its flag, so its own property changes trigger a full rebuild
     * through modositovaltozas2.
     */
    internal fun modositovaltozas(e:listavaltozas<modositokgridtype>?)
    {//A módosítók alapján újraszámolja az összeget és a szöveges mezőket
        if (modositok.size == 0) {
            modositonevek = ""
            modosito_mennyiseg_nevek = ""
            modositoosszeg = 0.0
            fizetosmodositonevek = ""

            termek_db_modos = 0.0
        } else if (e?.tipus == listavaltozastipus.Add) {
            //Csak az újonnan hozzáadott elemeket fűzzük a meglévő szövegekhez
            var modositoossz = 0.0
            // Starts from the raw current texts (modositoneveke, not the combined modositonevek)
            // so the new pieces are appended to what earlier events built.
            var modositone = modositoneveke
            var moditosonevekmeny = modosito_mennyiseg_nevek
            var fizetosmodositomodosito = fizetosmodositoneveke

            // Items before ujkezdoindex were counted by earlier events and are skipped here.
            for (i in e.ujkezdoindex until this.modositok.size) {
                val temp = this.modositok[i]
                if (temp.modosito_tipus == 1) {
                    // Example: darab 2 and mennyiseg 25 add 50 to the offset and append "+", the
                    // formatted 50, kiszerelesnev and the name in parentheses.
                    modositoossz += temp.modosito_darab * temp.modosito_mennyiseg
                    if (moditosonevekmeny != "") {
                        moditosonevekmeny += "\n"
                    }
                    // Only positive amounts get the "+" prefix; zero and negative amounts are
                    // written without one.
                    if (temp.modosito_darab * temp.modosito_mennyiseg > 0) {
                        moditosonevekmeny += "+" + Math.ToString(temp.modosito_darab * temp.modosito_mennyiseg) + kiszerelesnev + " (" + temp.modosito_nev + ")"
                    } else {
                        moditosonevekmeny += Math.ToString(temp.modosito_darab * temp.modosito_mennyiseg) + kiszerelesnev + " (" + temp.modosito_nev + ")"
                    }
                    // A quantity modifier whose amount is zero still appears in the quantity text
                    // but is left out of the paid-modifier text.
                    if (temp.modosito_darab * temp.modosito_mennyiseg != 0.0) {
                        if (fizetosmodositomodosito != "") {
                            fizetosmodositomodosito += "\n"
                        }
                        fizetosmodositomodosito += temp.modosito_nev + " (" +
                                Math.ToString(temp.modosito_darab * temp.modosito_mennyiseg) + " " + kiszerelesnev + ")"
                    }
                    // flag 0 means not yet subscribed, and setting it to 1 keeps later events from
                    // adding modositovaltozas2 to the same item again.
                    if (temp.flag == 0) {
                        temp.PropertyChanged.add(modositovaltozas2)
                        temp.flag = 1
                    }
                } else {
                    if (modositone != "") {
                        modositone += ", "
                    }
                    // Non-quantity modifiers form a comma-separated list of the name followed by
                    // darab, "x" and the formatted teljesar in parentheses.
                    modositone += temp.modosito_nev + " (" + temp.modosito_darab + "x" + Math.ToString(
                        temp.modosito_teljesar
                    ) + ")"
                    // Reads the raw modositoosszege, because the modositoosszeg getter divides by
                    // termekdarab for g and dkg. Example: a stored 100 plus darab 2 × teljesar 150
                    // stores 400. Each assignment fires the modifier notifications.
                    modositoosszeg = modositoosszege + temp.modosito_darab * temp.modosito_teljesar
                    // Modifiers with teljesar 0.0 stay in the comma list but are not listed as
                    // paid.
                    if (temp.modosito_teljesar != 0.0) {
                        if (fizetosmodositomodosito != "") {
                            fizetosmodositomodosito += "\n"
                        }
                        fizetosmodositomodosito += temp.modosito_nev + " (" + temp.modosito_darab + "x" +
                                Math.ToString(temp.modosito_teljesar) + ")"
                    }
                    if (temp.flag == 0) {
                        temp.PropertyChanged.add(modositovaltozas2)
                        temp.flag = 1
                    }
                }
            }
            // The offset grows only by the new items' total; quantity changes on existing items
            // reach it only through a full rebuild.
            termek_db_modos += modositoossz
            modositonevek = modositone
            fizetosmodositonevek = fizetosmodositomodosito
            modosito_mennyiseg_nevek = moditosonevekmeny
        } else {
            // Zeroed first because the loop adds each item onto the current modositoosszege.
            modositoosszeg = 0.0
            var modositone = ""
            var fizetosmodositomodosito = ""
            var moditosonevekmeny = ""
            var darabossz = 0.0
            for (i in 0 until this.modositok.size) {
                val temp = this.modositok[i]
                if (temp.modosito_tipus == 1) {
                    // The quantity total is gathered locally and assigned once after the loop,
                    // while the price sum is written after each item.
                    darabossz += temp.modosito_darab * temp.modosito_mennyiseg
                    if (moditosonevekmeny != "") {
                        moditosonevekmeny += "\n"
                    }
                    if (temp.modosito_darab * temp.modosito_mennyiseg > 0) {
                        moditosonevekmeny += "+" + Math.ToString(
                            temp.modosito_darab * temp.modosito_mennyiseg
                        ) + kiszerelesnev + " (" + temp.modosito_nev + ")"
                    } else {
                        moditosonevekmeny += Math.ToString(temp.modosito_darab * temp.modosito_mennyiseg) + kiszerelesnev + " (" + temp.modosito_nev + ")"
                    }
                    if (temp.flag == 0) {
                        temp.PropertyChanged.add(modositovaltozas2)
                        temp.flag = 1
                    }
                    if (temp.modosito_darab * temp.modosito_mennyiseg != 0.0){
                        if (fizetosmodositomodosito != "") {
                            fizetosmodositomodosito += "\n"
                        }
                        fizetosmodositomodosito += temp.modosito_nev + " (" +
                                Math.ToString(temp.modosito_darab * temp.modosito_mennyiseg) + " " + kiszerelesnev + ")"
                    }
                } else {
                    if (modositone != "") {
                        modositone += ", "
                    }
                    modositone += temp.modosito_nev + " (" + temp.modosito_darab + "x" +
                            Math.ToString(temp.modosito_teljesar) + ")"
                    if (temp.modosito_teljesar != 0.0){
                        if (fizetosmodositomodosito != "") {
                            fizetosmodositomodosito += "\n"
                        }
                        fizetosmodositomodosito +=  temp.modosito_nev + " (" + temp.modosito_darab + "x" +
                                Math.ToString(temp.modosito_teljesar) + ")"
                    }
                    modositoosszeg = modositoosszege + temp.modosito_darab * temp.modosito_teljesar
                    if (temp.flag == 0) {
                        temp.PropertyChanged.add(modositovaltozas2)
                        temp.flag = 1
                    }
                }
            }
            // Goes through the setter, which fires "darab" only when the offset actually changes.
            termek_db_modos =darabossz
            fizetosmodositonevek = fizetosmodositomodosito
            modositonevek = modositone
            modosito_mennyiseg_nevek = moditosonevekmeny
        }
    }

    /**
     * Subscribers receive plain property names, including derived values such as "termekarmod" or
     * "darab" that have no setter.
     */
    val PropertyChanged = ArrayList<(String) -> Unit>()
    protected fun OnPropertyChanged(nev: String)
    {
        for (b in PropertyChanged.toList())//másolaton iterálunk, hogy a feliratkozók módosíthassák a listát
            b(nev)
    }

    /**
     * Same value as termekarmod, taken to the display precision of alappenzkerek + 2.
     */
    val termekarmod_kerek: Double
        get() {
            return Math.Round(termekarmod, alappenzkerek + 2, MidpointRounding.AwayFromZero)
        }
    val termekarmod: Double
        get()
        {
            // Example: termekar 1000, modositoosszeg 200 and discount 20 give a factor of 0.8 and
            // 1000 + 200 × 0.8 = 1160. Null and 0 both mean no discount.
            val kedv = this.kedvezmenyszazalek
            //A kedvezmény 0-100 közötti százalék, a módosítók összegére vonatkozik
            val szzaz = if (kedv == null || kedv == 0.0) 1.0 else 1 - kedv / 100
            return Math.Round(termekar + modositoosszeg * szzaz, alappenzkerek + 10, MidpointRounding.AwayFromZero)
        }

    @JvmField
    var kedvezmenyszazaleke: Double? = null

    /**
     * Mirrors the value only to drive Compose; mutableStateOf ignores a write of an equal value,
     * so setting the same discount again does not invalidate readers.
     */
    private var kedvezmenyszazalekallapot: Double? by mutableStateOf(null)

    var kedvezmenyszazalek: Double?
        get() {
            kedvezmenyszazalekallapot //Feliratkozás az állapotra
            return kedvezmenyszazaleke
        }
        set(new_value) {
            // The setter notifies every price and display value that reads the discount, even when
            // the value is unchanged.
            kedvezmenyszazaleke = new_value
            kedvezmenyszazalekallapot = new_value
            OnPropertyChanged("teljesarmod")
            OnPropertyChanged("termekarmod")
            OnPropertyChanged("autofizetendoosszeg")
            OnPropertyChanged("termekarbov1")
            OnPropertyChanged("termekarbov2")
            OnPropertyChanged("modositoosszeg")
        }


    /**
     * True when menu_id is set and differs from rendelesid. A null menu_id, or one equal to this
     * row's own rendelesid, gives false.
     */
    val menutetele: Boolean
        get() = menu_id?.let{ it !=rendelesid}?:false

    val teljesarmod: Double
        get()
        {
            // Counterpart of termekarmod without the discount. Example: teljesar 1000 and
            // modifiers 200 give 1200.
            return Math.Round(teljesar + modositoosszeg, alappenzkerek + 10, MidpointRounding.AwayFromZero)
        }

    val bovitettbetuszin: Color
        get() {
            // Only a tariff row with a null tar_start gets the second color pair; rows with no
            // tariff or a started tariff use White when aktiv is 1 and Black otherwise.
            if (tarifa == "")
                return if (aktiv == 1) Color.White else Color.Black
            else if (tar_start != null) //start
                return if (aktiv == 1) Color.White else Color.Black
            else  //stop
                return if (aktiv == 1) Color(0xFFFFA07A) else Color.Red
        }

    /**
     * Raw tariff text; clonemezok copies it without parsing it or starting the timer.
     */
    @JvmField
    var tarifae = ""
    private var tarifaallapot:String by mutableStateOf("")

    @JvmField
    var tar_alap = 0.0
    @JvmField
    var tar_kezd = 0.0
    @JvmField
    var tar_idokoz = 0.0
    @JvmField
    var tar_ar = 0.0
    @JvmField
    var tarifaatmenetistop = 0
    @JvmField
    var kapkedvez = 1

    //A tarifa vesszővel elválasztva: alapár, kezdés, időköz, ár
    var tarifa: String
        get ()
        {
            tarifaallapot //Feliratkozás az állapotra
            return tarifae
        }
        set(value)
        {
            tarifae = value
            tarifaallapot= value
            // An empty text leaves the parsed tar_ fields and the timer unchanged and sends
            // nothing. Otherwise the first four comma-separated parts are parsed in order. Fewer
            // parts or a non-number throws, the message goes to hiba, and fields parsed before the
            // failure keep their new values. Example: "100,0,15,50" sets tar_alap 100, tar_kezd 0,
            // tar_idokoz 15 and tar_ar 50.
            if (tarifae != "") {
                try{
                    val tarifas= tarifa.split(',')
                    tar_alap = tarifas[0].toDouble();
                    tar_kezd = tarifas[1].toDouble();
                    tar_idokoz = tarifas [2].toDouble();
                    tar_ar = tarifas [3].toDouble();
                    // Ticks once right away because the timer's first step comes only after 60
                    // seconds; Start does nothing if the timer is already running.
                    Timer1_Tick()
                    timer1.Start()
                }catch(ex: Exception)
                {
                    hiba(ex.message + hu.ixsavan.fruitmobil.globals.stacktrace(ex))
                }
                // Sent even when parsing failed.
                OnPropertyChanged("bovitettbetuszin")
            }
        }


    /**
     * The base version passes the text to globals.hiba.
     */
    open fun hiba(hiba: String) {
        globals.hiba(hiba)
    }

    @JvmField
    var tar_starte:Int? = null
    @JvmField
    var tar_ido: Int? = null
    private var tar_startallapot:Int? by mutableStateOf( null)

    //Percenként hívódik; az alaposztályban nem csinál semmit
    open fun Timer1_Tick() {}

    var tar_start:Int?
    get ()
    {
        tar_startallapot //Feliratkozás az állapotra
        return tar_starte
    }
    set(value)
    {
        // An equal value returns before any timer action, so repeating null or the same start
        // neither ticks nor notifies.
        if (value == tar_starte)
            return;
        tar_starte = value;
        tar_startallapot = value

        // Going to null with a tariff set ticks once more and then stops the timer; with no tariff
        // nothing runs. A non-null value starts the timer, which is a no-op if it is already
        // running, and then ticks at once.
        if (value == null)
        {
            if (tarifa != "")
            {
                Timer1_Tick();
                timer1.Stop();
            }
        }else{
            timer1.Start();
            Timer1_Tick();
        }

        // The name suffix and the text color both depend on tar_start.
        OnPropertyChanged("bovitettbetuszin")
        OnPropertyChanged("termeknev_teljes");
    }


    /**
     * State-backed so Compose sees it; the public setter notifies only on a real change.
     */
    private var termekdarabe: Double by mutableStateOf(0.0)
    var termekdarab: Double
        get() = termekdarabe
        set(value) {
            if (termekdarabe == value)
                return
            termekdarabe = value
            OnPropertyChanged("termekdarab");
            OnPropertyChanged("autofizetendoosszeg");
            OnPropertyChanged("darab");
        }

    private var modositoosszegeallapot:Double by mutableStateOf(0.0)

    /**
     * State-backed with no notifications. modositovaltozas accumulates into it through the
     * modositoosszeg setter.
     */
    var modositoosszege : Double
        get() =modositoosszegeallapot
        set(value) {
           modositoosszegeallapot=value
    }

    //Grammos kiszerelésnél a módosítók összege egységnyi mennyiségre vetítve
    var modositoosszeg: Double
        get() {
            // Example: a stored sum of 300 with termekdarab 150 in g gives 2. With termekdarab 0.0
            // the Double division yields Infinity or NaN. Other units return the sum unchanged.
            return if (kiszerelesnev == "g" || kiszerelesnev == "dkg") this.modositoosszege / this.termekdarab else this.modositoosszege
        }
        set(value) {
            // Stores the value as given and does not multiply it back, so callers write totals,
            // not per-unit values.
            modositoosszege=value
            OnPropertyChanged("modositonevek")
            OnPropertyChanged("termekarmod")
            OnPropertyChanged("autofizetendoosszeg")
            OnPropertyChanged("teljesarmod")
            OnPropertyChanged("termekarbov1")
            OnPropertyChanged("termekarbov2")
        }

    private var extramodoseallapot: String by mutableStateOf("")
    var extramodose: String
        get() = extramodoseallapot
        set(value) {
            extramodoseallapot = value
        }
    var extramodos: String
        get() = extramodose
        set(value) {
            extramodose = value
            OnPropertyChanged("modositonevek")
            OnPropertyChanged("extramodos")
            // Listeners get old and new both equal to the current kor_szam, so they learn of a
            // text change on a row whose round did not move.
            if (korchange.any())
            {
                var item= korchangetype( )
                with(item)
                {
                    this.changeditem=this@termekgridtyp_alap
                    this.oldvalue=kor_szam;
                    this.newvalue= this.oldvalue
                }
                korchange.toList().forEach(){
                    (it)(item)
                }
            }
        }

    private var fizetosmodositonevekeallapot: String by mutableStateOf("")
    var fizetosmodositoneveke : String
        get() = fizetosmodositonevekeallapot
        set(value) {
            fizetosmodositonevekeallapot = value
        }
    var fizetosmodositonevek: String
        get() = fizetosmodositoneveke
        set(value) { fizetosmodositoneveke = value
            OnPropertyChanged("fizetosmodositonevek")
        }


    private var modositonevekeallapot: String by mutableStateOf("")
    var modositoneveke: String
        get() = modositonevekeallapot
        set(value) {
            modositonevekeallapot = value
        }
    var modositonevek: String
        get()  {
            // Example: quantity text "Q", comma list "M" and extra "E" give "Q\nM, E"; without M
            // the result is "Q\nE", and with neither M nor E it is just "Q".
            var temp = modosito_mennyiseg_neveke;
               if ((modositoneveke != "" || extramodos != "") && temp != "")
                    temp += "\n";
                if (modositoneveke != "") temp += modositoneveke;
                if (extramodos != "" && modositoneveke != "")
                    temp += ", " + extramodos
                else
                    temp += extramodos;
                return temp;
        }
        set(value) {
        // The setter replaces only the comma-list part, so reading back returns the combined text,
        // and it notifies only on a real change.
        if( modositoneveke != value)
        {
            modositoneveke= value;
            OnPropertyChanged("modositonevek")
        }

        }

    private var modosito_mennyiseg_nevekeallapot: String by mutableStateOf("")
    var modosito_mennyiseg_neveke:String
        get() = modosito_mennyiseg_nevekeallapot
        set(value) {
            modosito_mennyiseg_nevekeallapot = value
        }
    var modosito_mennyiseg_nevek: String
        get()  {
            return modosito_mennyiseg_neveke
        }
        set(value) {
            if (modosito_mennyiseg_neveke != value)
            {
                modosito_mennyiseg_neveke=value;
                OnPropertyChanged("modositonevek");
            }

        }



    var rendelesid = 0L

    var termekid:Long= 0

    var termekkiszerelesid: Long = 0

    //A -1, -2, -3 rendelésazonosítójú sorokhoz és a menü tételeihez nem írunk darabszámot
    val darab: String
        get( ) {
        // Example: termekdarab 3 and termek_db_modos 0.5 give 2.5 before "x". A menu row, where
        // menu_id is set and not equal to rendelesid, gives an empty string just like the special
        // ids.
        val temp= rendelesid
        if ( temp!= -1L && temp != -2L && temp != -3L)
            {
                val temp2=menu_id;
               if (temp2 != null && temp2 != temp)
                    return ""
               return Math.ToString(Math.Round(termekdarab-termek_db_modos, 3))+"x" ;
            }
            return ""
        }

    /**
     * Follows the same rules as darab but prints the full termekdarab, without subtracting the
     * quantity modifiers.
     */
    val darabnyomtat: String
        get() {
            val temp= rendelesid
            if (temp!= -1L && temp != -2L && temp != -3L)
            {
                val temp2=menu_id
                if (temp2 != null && temp2 != temp)
                    return ""
                return Math.ToString(Math.Round(termekdarab, 3))+"x";
            }
            return ""; }
    private var termeknev_teljese: String by mutableStateOf("")
    /**
     * The STOP!/START! suffix is added only on read, and the setter stores the raw name, so
     * assigning the read value back would add a second suffix.
     */
    var termeknev_teljes: String
        get() {
            if (tarifa == "")
                return termeknev_teljese
            else
            {
                if(tar_start == null)
                    return termeknev_teljese + " STOP!";
                else
                    return termeknev_teljese + " START!";
            }

        }
                set(value) {
                if (termeknev_teljese!= value)
                {
                    termeknev_teljese=value;
                    OnPropertyChanged("termeknev_teljes")
                }
            }
        /**
         * Plain field; nothing here keeps it in step with termeknev_teljes.
         */
        var termeknev = ""

    /**
     * Null means no menu link for menutetele, darab and darabnyomtat.
     */
    var menu_id: Long? = null

    var kedvezmeny_szaz: Double? = null

    private var kiszerelesneveallapot:String by mutableStateOf("")
    var kiszerelesneve: String
        get() = kiszerelesneveallapot
        set(value) {
            kiszerelesneveallapot= value
        }
    var kiszerelesnev: String
        get() = kiszerelesneve
        set(value) {
            // The modifier texts embed kiszerelesnev when they are built and are not rebuilt here;
            // only modositoosszeg, whose g/dkg division depends on it, is announced.
            kiszerelesneve=value
            OnPropertyChanged("kiszerelesnev");
            OnPropertyChanged("modositoosszeg");
        }

    /**
     * Uses the raw field, so it is the same number darab shows, before rounding.
     */
    val termekdarabfelütött: Double
        get() = termekdarabe - termek_db_modos;

    private var termek_db_modoseallapot: Double by mutableStateOf(0.0)
    var termek_db_modose: Double
        set(value)
        {
            termek_db_modoseallapot=value
        }
    get()
    {
        return termek_db_modoseallapot
    }
    var termek_db_modos: Double
        get() { return termek_db_modose; }
        set(value) {
            // Only "darab" is notified on a change.
            if (termek_db_modose == value) {
                return;
            }
            termek_db_modose = value;
            OnPropertyChanged("darab");
        }

    private var termekare:Double  by mutableStateOf(0.0)

    var termekar: Double
        get() = termekare
        set(value) {
            if (termekare == value) {
                return
            }
            // termekarbov1 is not notified because it reads teljesarmod, which does not use
            // termekar.
            termekare = value
            OnPropertyChanged("termekar")
            OnPropertyChanged("termekarmod")
            OnPropertyChanged("autofizetendoosszeg")
            OnPropertyChanged("termekarbov2")
        }

    /**
     * Example: teljesarmod 1200 with the default alappenznem gives the formatted 1200 followed by
     * " Ft".
     */
    val termekarbov1: String
        get() = Math.ToString(
                    Math.Round(
                        teljesarmod,
                        alappenzkerek + 2
                    )
                ) + alappenznem

    //Csak akkor jelenik meg, ha a módosított ár eltér a teljes ártól
    val termekarbov2: String
        get() = if (Math.Round(termekarmod, alappenzkerek + 2) == Math.Round(teljesarmod, alappenzkerek + 2))
                ""
            else
                Math.ToString(Math.Round(termekarmod - teljesarmod, alappenzkerek + 2)) + alappenznem

    /**
     * Null means no explicit row color.
     */
    private var sorszine: Color? by mutableStateOf(null)
    var sorszin: Color?
        get() = sorszine
        set(value) {
            if (sorszine != value) {
                sorszine = value
                OnPropertyChanged("sorszin")
            }
        }

    private var teljesarallapot:Double by mutableStateOf(0.0)
    var teljesar: Double
        get() {
            return teljesarallapot
        }
        set(value) {
            // Updates Compose state only and sends no PropertyChanged, although teljesarmod and
            // termekarbov1 read it.
            teljesarallapot= value
        }


    /**
     * Example: termekarmod 1160 and termekdarab 2 give 2320, rounded to alappenzkerek digits away
     * from zero.
     */
    val autofizetendoosszeg: Double
        get() = Math.Round(termekarmod * termekdarab, alappenzkerek, MidpointRounding.AwayFromZero)
    /**
     * Plain text; nothing in this code derives it from autofizetendoosszeg.
     */
    var fizetendoosszeg: String = ""

    private var aktiveallapot: Int by mutableStateOf(0)
    var aktive: Int
        get() = aktiveallapot
        set(value) {
            aktiveallapot = value
        }

    /**
     * aktiv 1 selects the first color of each pair in bovitettbetuszin. The aktiv=0 in init equals
     * the default, so it notifies no one.
     */
    var aktiv: Int
        get() = aktive
        set(value) {
            if (aktive != value) {
                aktive = value
                OnPropertyChanged("aktiv");
                OnPropertyChanged("bovitettbetuszin");
            }
        }

    var rendelesiido:Date = Date(0L)
    val rendelesidobov: String
        get() {
            // Compares the year and day of year with now in the default time zone: the same day
            // shows "HH:mm", and any other day "MM.dd HH:mm". The unset Date(0L) therefore shows
            // in the longer form.
            var temp= Calendar.getInstance()
            temp.setTime(this.rendelesiido)
            var akt_ido=Calendar.getInstance()
            //Mai rendelésnél csak az időt mutatjuk
            if (temp.get(Calendar.YEAR) == akt_ido.get(Calendar.YEAR) && temp.get(
                    Calendar.DAY_OF_YEAR
                ) == akt_ido.get(
                    Calendar.DAY_OF_YEAR
                )
            )
                return SimpleDateFormat("HH:mm", Locale.US).format(rendelesiido)
            else
                return SimpleDateFormat("MM.dd HH:mm", Locale.US).format(rendelesiido)
        }
    var usernev: String = ""
    private var kor_szameallapot: Int by mutableStateOf(0)
    var kor_szame: Int
        get() = kor_szameallapot
        set(value) {
            kor_szameallapot = value
        }
    var kor_szam: Int
        get()
        {
            return kor_szame
        }
        set(value)  {
            if (kor_szame == value)
            {
                return;
            }
            // The old value is captured before the write so listeners receive both values; an
            // equal value has already returned without notifying anyone.
            var old_kor = kor_szame
            kor_szame = value
            OnPropertyChanged("kor_szam")
            OnPropertyChanged("kornormal");
            OnPropertyChanged("kornormalsor");
            if (korchange.any())
            {   var item= korchangetype( )
                with(item)
                {
                    this.changeditem=this@termekgridtyp_alap
                    this.oldvalue=old_kor
                    this.newvalue= value
                }
                korchange.toList().forEach(){
                    (it)(item)
                }
            }
        }
    /**
     * -1 shows "-"; any other value gives the number, ". " and kor, so 2 becomes "2. " followed by
     * kor.
     */
    val kor_szambov:String
        get() { return if (kor_szam==-1)"-" else  kor_szam.toString()+". "+kor   }


    var szervizdijment:Double = 0.0;
    var drs = 0
    /**
     * drs 0 gives 0.0, 1 gives 50.0, and any other value gives 70.0.
     */
    val drsar:Double
    get(){
    return if (drs == 0)0.0 else if (drs == 1)50.0 else 70.0;  }
    var rkapcsid: Long? = null
    var kedvezmeny_id: Long? = null

    var afaid: Long = 0

    var afa_ertek = 0.0

    var szulo: Long = 0

    var nyomt = 0
    var userid: Long = 0
    var felutesiido: Long = 0

    var szamlanyomtatasar = 0.0
    var syncfel = 0
    var kds_kiadva = 0
    var repohar = 0
    var termekszerviz = 0

    @JvmField
    val timer1 = percidozito()

    init {
        // Registers the modifier observer before anything can add modifiers, then loads the global
        // settings through the open alappenzkerekbetolt.
        aktiv=0
        modositok.valtozas.add(modositofigyelo)
        alappenzkerekbetolt()
    }

    //Percenként meghívja a Timer1_Tick-et, amíg fut
    inner class percidozito
        {
           // Posts to the main looper, so Timer1_Tick runs on the UI thread; as an inner class it
           // calls the owning row's Timer1_Tick.
           private var kezelo=Handler(Looper.getMainLooper())

            private var fut=false
            fun Start()
            {
                // A second Start while running returns at once, so repeated calls do not queue
                // extra runnables.
                if (fut) return
                fut= true
                //az első lépés egy perc múlva
                kezelo.postDelayed (  lepes , 60000)
            }
           fun Stop()
           {
               fut= false
               // Clears fut as well, and lepes checks fut before it ticks.
               kezelo.removeCallbacks (  lepes )
           }
        private val lepes: java.lang.Runnable = object : java.lang.Runnable{
            override  fun run() {
                if (!fut)
                    return
                Timer1_Tick();
                // Reposts after each tick, so the next minute is counted from the end of the
                // current tick.
                kezelo.postDelayed (this, 60000)
            }
        }
    }
}
