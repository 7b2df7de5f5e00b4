/*
 * Forwards each received String unchanged to the wrapped valt function, adding nothing.
 */
package hu.ixsavan.fruitmobil

internal class TarifaValasztasCallback(private val valt: Function1<String, Unit>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        this.valt.invoke(value)
    }
}
