/*
 * Forwards directly to outer.kijeloltfizetes_Click; Menusorlap2Fizetheto wraps it in egykatt.
 */
package hu.ixsavan.fruitmobil

internal class Menusorlap2KijeloltfizetesClick(private val outer: termekfelutes) : () -> Unit {
    override fun invoke() = outer.kijeloltfizetes_Click()
}
