/*
 * Text-change callback that stores each new string in the owner's szer0 property.
 */
package hu.ixsavan.fruitmobil

private class KedvezmenyfulSzer0Setter(
    private val owner: kedvezmeny
) : (String) -> Unit {
    override fun invoke(p1: String) {
        owner.szer0 = p1
    }
}
