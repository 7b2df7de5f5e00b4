/*
 * Click handler that forwards each invocation directly to the szerk callback.
 */
package hu.ixsavan.fruitmobil

private class KatsorSzerk(
    private val szerk: () -> Unit,
) : () -> Unit {
    override operator fun invoke() { szerk.invoke() }
}
