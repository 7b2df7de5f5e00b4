/*
 * Keeps a guest's price, discount and service fee as Compose state and sorts the guest's products
 * into per-round lists. Each add, remove or reset on termekek is mirrored into termekkorok by the
 * collection listener, which then notifies every adatvaltozas callback. Subclasses can override
 * getalapbontas and korchange.
 */
package hu.ixsavan.fruitmobil.tableload

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

open class termekgridtype_alap {
    /**
     * Backed by mutableStateOf, so Compose reads of vendegar are tracked and each write triggers
     * recomposition; the other two fees work the same way.
     */
    private var vendegarallapot by mutableStateOf(0.0)
    var vendegar: Double
        get() {
            return vendegarallapot
        }
        set(value) {
            vendegarallapot = value
        }
    private var vendegkedvezmenyallapot by mutableStateOf(0.0)
    var vendegkedvezmeny: Double
        get() {
            return vendegkedvezmenyallapot
        }
        set(value) {
            vendegkedvezmenyallapot = value
        }
    private var vendegszervizdijallapot by mutableStateOf(0.0)
    var vendegszervizdij: Double
        get() {
            return vendegszervizdijallapot
        }
        set(value) {
            vendegszervizdijallapot = value
        }

    /**
     * vendegkedvezmeny is not part of this sum; only the service fee passes through Math.Round
     * with MidpointRounding.AwayFromZero before it is added to vendegar.
     */
    val vendegosszeg: Double
        get() {
            return vendegar + Math.Round(vendegszervizdij, MidpointRounding.AwayFromZero)
        }

    open fun getalapbontas(): Int {
        return globals.alapbontas
    }


    var vendeg_idx: Int = 0


    val termekek: fruitlista<termekgridtyp_alap> = fruitlista<termekgridtyp_alap>()
    /**
     * Twenty buckets, indexed by kor_szam + 1, so kor_szam must lie between -1 and 18.
     */
    val termekkorok: Array<fruitlista<termekgridtyp_alap>> = Array<fruitlista<termekgridtyp_alap>>(20) { fruitlista<termekgridtyp_alap>() }

    val adatvaltozas: ArrayList<() -> Unit> = ArrayList<() -> Unit>()

    init {
        termekek.valtozas.add { e -> termekek_CollectionChanged(e) }
    }

    private fun termekek_CollectionChanged(e: listavaltozas<termekgridtyp_alap>) {
        try {
            // Each new product gets the shared korchangefigyelo listener. With alapbontas 3 every
            // product goes into bucket 0; otherwise kor_szam 2 lands in bucket 3.
            if (e.tipus == listavaltozastipus.Add) {
                for (termek in e.ujelemek) {
                    termek.korchange.add(korchangefigyelo)
                    if (getalapbontas() == 3) {
                        termekkorok[0].add(termek)
                    } else {
                        termekkorok[termek.kor_szam + 1].add(termek)
                    }
                }
            }
            if (e.tipus == listavaltozastipus.Reset) {
                for (lista in termekkorok) {
                    if (lista.size > 0) {
                        lista.clear()
                    }
                }
            }
            if (e.tipus == listavaltozastipus.Remove) {
                for (termek in e.regielemek) {
                    // ez lefut, ha törlünk
                    val lista = (if (getalapbontas() == 3) {
                        termekkorok[0]
                    } else {
                        termekkorok[termek.kor_szam + 1]
                    })
                    var size = lista.size
                    // Only the first product with the same rendelesid is removed; the break stops
                    // the loop before the shrunken list is indexed past its end.
                    for (i in 0 until size) {
                        if (lista[i].rendelesid == termek.rendelesid) {
                            lista.removeAt(i)
                            break
                        }
                    }
                }
            }
            // Iterates over a copy, so a callback may add or remove callbacks without disturbing
            // this loop.
            for (function in adatvaltozas.toList()) {
                function.invoke()
            }
        } catch (ex: Exception) {
            // Any failure here, including an out-of-range bucket index or a throwing callback, is
            // reported through globals.hiba instead of being rethrown.
            globals.hiba(ex.message + hu.ixsavan.fruitmobil.globals.stacktrace(ex))
        }
    }

    /**
     * One stored lambda instance, so every product registers the same reference.
     */
    internal val korchangefigyelo: (korchangetype) -> Unit = { k -> korchange(k) }

    open fun korchange(sender: korchangetype) {
    }
}
