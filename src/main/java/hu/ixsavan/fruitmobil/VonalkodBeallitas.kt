/*
 * String callback that stores each value it receives in k.vonalkod, replacing the previous one.
 */
package hu.ixsavan.fruitmobil

internal class VonalkodBeallitas ( private val k: beallitasok.kiszerelestypeext) : (String) -> Unit {
	override fun invoke(p1: String) {
		k.vonalkod = p1
	}
}
