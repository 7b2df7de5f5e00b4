package hu.ixsavan.fruitmobil

/** Asztal-frissítés: újratölti a tételeket, a kijelölést megőrzi, ha lehet. */
class AsztalFrissitLambda(private val outer: termekfelutes) : () -> Unit {
    override fun invoke() {
        // Refresh only while the product screen is on top, and never during printing or finishing.
        if (globals.aktstack != "termek") return
        if (outer.nyomtatasfolyamatban || outer.isFinishing) return
        // Copy the selection before asztalfeltolt, so it survives the clear below.
        val korabban = outer.kijeloltek.toList()
        outer.asztalfeltolt()
        outer.kijeloltek.clear()
        // csak azok maradnak kijelölve, amelyek rendelésidje még szerepel a tételek között
        outer.kijeloltek.addAll(korabban.filter { id -> outer.tetelek.any { it.rendelesid == id } })
        outer.valtozas++
    }
}
