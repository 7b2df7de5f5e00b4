/*
 * Click handler: when fo is true it runs nyit and does nothing if nyit is null; otherwise it runs
 * szerk.
 */
package hu.ixsavan.fruitmobil

private class KatsorKattintas(
    private val fo: Boolean,
    private val nyit: (() -> Unit)?,
    private val szerk: () -> Unit,
) : () -> Unit {
    override operator fun invoke() { (if (fo) nyit ?: return else szerk).invoke() }
}
