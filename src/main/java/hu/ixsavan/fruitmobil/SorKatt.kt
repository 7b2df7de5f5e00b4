/*
 * Wraps a row click action in a named function object that calls it unchanged, and is usable
 * across the module.
 */
package hu.ixsavan.fruitmobil

internal class SorKatt(private val katt: () -> Unit) : () -> Unit {
    override fun invoke() = katt()
}
