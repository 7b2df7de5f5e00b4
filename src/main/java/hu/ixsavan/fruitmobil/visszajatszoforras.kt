package hu.ixsavan.fruitmobil

/**
 * Visszajátszó adatforrás: a kiadott SQL-eknek sorrendben egyezniük kell a köteg
 * utasításaival, és mindegyikre a hozzá tartozó eredménysorokat adja vissza.
 * Eltérő sorrend esetén IllegalStateException-t dob.
 */
class visszajatszoforras(
    override val mysql: Boolean,
    private val utasitasok: List<Pair<String, Boolean>>,
    private val eredmenyek: List<List<Map<String, String>>>
) : adatforras() {
    /**
     * Index of the next expected statement; it only advances on a match.
     */
    private var i = 0

    private fun kovetkezo(sql: String): List<Map<String, String>> {
        if (i >= utasitasok.size || utasitasok[i].first != sql)
            throw IllegalStateException("adminlekerdezes: a köteg sorrendje eltér")
        // A missing result list counts as empty, so exec statements need no entry.
        return eredmenyek.getOrElse(i++) { emptyList() }
    }

    override fun exec(sql: String) {
        kovetkezo(sql)
    }

    override fun query(sql: String): List<Map<String, String>> = kovetkezo(sql)

    override fun close() = Unit
}
