/*
 * Wraps a Boolean callback as a function object that passes each value on unchanged.
 */
package hu.ixsavan.fruitmobil

internal class KapcsoloLambda(
    private val valtozas: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        valtozas(value)
    }
}
