/*
 * A shared no-argument callback that does nothing when invoked.
 */
package hu.ixsavan.fruitmobil

internal object AsztalzarasoldalNoop : () -> Unit {
    override fun invoke() { }
}
