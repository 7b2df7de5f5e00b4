/*
 * Plain fields sit beside three values in Compose state; a setter given a different value stores
 * it, then passes the property name to each PropertyChanged listener. Clone copies every field but
 * flag into a fresh instance.
 */
package hu.ixsavan.fruitmobil.tableload

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class modositokgridtype {

    private fun OnPropertyChanged(nev: String) {
        // Iterating a copy lets a listener remove itself mid-notification without a
        // ConcurrentModificationException.
        for (x in PropertyChanged.toTypedArray())
            x.invoke(nev)
    }
    val PropertyChanged = ArrayList<(String) -> Unit>()
    var flag = 0
    var modosito_mennyiseg = 0.0
    var modosito_nev  = ""
    var modosito_tipus = 0
    var modositoid: Long = 0
    private var modosito_teljesare by mutableStateOf(0.0)
    var modosito_teljesar : Double
    get() = modosito_teljesare
    set(value) {
        // Equal values neither store nor notify; NaN never equals itself, so setting NaN notifies
        // every time.
        if (modosito_teljesare != value) {
            modosito_teljesare = value
            OnPropertyChanged("modosito_teljesar")
        }
    }
    private var modosito_are by mutableStateOf(0.0)

    var modosito_ar: Double
        get() = modosito_are
        set(value) {
            if (modosito_are != value) {
                modosito_are = value
                OnPropertyChanged("modosito_ar")
            }
        }

    private var modosito_darabe by mutableStateOf(0)
    var modosito_darab: Int
        get() = modosito_darabe
        set(value) {
            if (modosito_darabe != value) {
                modosito_darabe = value
                OnPropertyChanged("modosito_darab")
            }
        }
    fun Clone(): modositokgridtype {
        // The new instance has no listeners yet, so the setter calls below notify nobody.
        val p = modositokgridtype()
        p.flag = 0
        p.modositoid = modositoid
        p.modosito_nev = modosito_nev
        p.modosito_teljesar = modosito_teljesar
        p.modosito_tipus = modosito_tipus
        p.modosito_mennyiseg = modosito_mennyiseg
        p.modosito_ar = modosito_ar
        p.modosito_darab = modosito_darab
        return p
    }
}
