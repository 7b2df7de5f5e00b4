/*
 * Runs kijeloltfizetes_Click through egykatt only if fizetheto was true at construction; otherwise
 * does nothing.
 */
package hu.ixsavan.fruitmobil

internal class Menusorlap2Fizetheto(private val fizetheto: Boolean, private val outer: termekfelutes) : () -> Unit {
    override fun invoke() {
        if (fizetheto) egykatt(Menusorlap2KijeloltfizetesClick(outer))
    }
}
