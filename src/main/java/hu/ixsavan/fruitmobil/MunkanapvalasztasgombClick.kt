/*
 * Provides a click callback whose invocation has no effect.
 */
package hu.ixsavan.fruitmobil

internal object MunkanapvalasztasgombClick : () -> Unit {
    override fun invoke() {
        // nincs teendő
    }
}
