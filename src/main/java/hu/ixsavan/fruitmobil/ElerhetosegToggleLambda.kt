package hu.ixsavan.fruitmobil

/**
 * Az adott óra elérhetőségét átkapcsolja, ha az óra a tszorak listán belül van.
 */
internal class ElerhetosegToggleLambda(private val ora: Int, private val owner: beallitasok) : () -> Unit {
    override fun invoke() {
        // An ora at or beyond tszorak.size does nothing and raises no error.
        if (ora < owner.tszorak.size) {
            owner.tszorak[ora] = !owner.tszorak[ora]
        }
    }
}
