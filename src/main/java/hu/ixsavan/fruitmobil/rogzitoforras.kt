package hu.ixsavan.fruitmobil

//-----------------------------------------------------------------------------
// Csak-rögzítő adatforrás: az utasításokat nem hajtja végre, csak eltárolja.
class rogzitoforras(override val mysql: Boolean) : adatforras() {
    val utasitasok = ArrayList<Pair<String, Boolean>>()		// utasítás-szöveg, lekérdezés-e

    override fun query(sql: String): List<Map<String, String>> {
        utasitasok.add(Pair(sql, true))
        return emptyList()
    }

    override fun exec(sql: String) {
        utasitasok.add(Pair(sql, false))
    }

    override fun close() {
    }
}
