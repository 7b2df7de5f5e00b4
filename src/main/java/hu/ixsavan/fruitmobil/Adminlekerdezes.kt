package hu.ixsavan.fruitmobil

/**
 * Szerverforrásnál a munkát először rögzítő forrással futtatja, az összegyűjtött utasításokat
 * egy kötegben hajtja végre, majd a munkát az eredményeket visszajátszó forrással újra lefuttatja.
 */
fun <T> adatforras.kotegben(munka: (adatforras) -> T): T {
    if (this !is szerverforras) {
        return munka(this)
    }
    // On a server source munka runs twice: first to collect statements, then against replayed
    // results. Only the second result is returned, so munka must tolerate running twice.
    val gyujt = rogzitoforras(mysql)
    munka(gyujt)
    val eredmenyek = kotegfuttat(gyujt.utasitasok)
    return munka(visszajatszoforras(mysql, gyujt.utasitasok, eredmenyek))
}

/**
 * Az oszlop értékét számként adja; a tizedesvesszőt pontra cseréli, hiányzó vagy hibás értéknél 0.0.
 */
fun Map<String, String?>.d(oszlop: String): Double =
    this[oszlop]?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0

/**
 * Az oszlop szöveges értéke, hiányzó értéknél üres szöveg.
 */
fun Map<String, String?>.s(oszlop: String): String = this[oszlop] ?: ""

/**
 * Igaz, ha az oszlopnak nincs értéke.
 */
fun Map<String, String?>.nul(oszlop: String): Boolean = this[oszlop] == null
