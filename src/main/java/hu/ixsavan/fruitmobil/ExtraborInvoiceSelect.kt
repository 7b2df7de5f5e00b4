package hu.ixsavan.fruitmobil

/**
 * Represents the action triggered when an invoice is selected
 */
internal class ExtraborInvoiceSelect(
    private val owner: extrabor,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Stores the list position, so the selection follows the index, not the invoice.
        owner.szamlakijelolt = index
    }
}
