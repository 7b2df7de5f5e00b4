package hu.ixsavan.fruitmobil

internal class KategoriafeltoltUjszuro(
    private val outer: termekfelutes
) : Function0<Unit> {
    override fun invoke() {
        // 1. feltöltés ELŐTT mentsük el a választott kategória azonosítóját
        //    – az új lista sorrendje eltérhet, ezért nem az indexet mentjük.
        val elozoKatId = outer.kategorialista.getOrNull(outer.katkijelolt)?.kategoriaid
        outer.kategoriafeltolt()
        // 2. az azonosító alapján keressük meg az ÚJ lista szerinti indexet;
        //    nem található → -1
        outer.katkijelolt = if (elozoKatId != null)
            outer.kategorialista.indexOfFirst { it.kategoriaid == elozoKatId }
        else -1
        // When there is no selection, alkatszuro is reset to 0 before ujszuro runs, so the old
        // value is not kept.
        if (outer.katkijelolt == -1) {
            outer.alkatszuro = 0
        }
        outer.ujszuro()
    }
}
