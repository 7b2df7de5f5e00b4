package hu.ixsavan.fruitmobil

/** Print job of konyhanyomtato.nyomtatas: sends the bytes to the printer. */
internal class konyhanyomtatoNyomtatas(
    private val bytes: ByteArray,
    private val printer: konyhanyomtato.printertype,
    private val copies: Int,
) : () -> Boolean {
    /**
     * The result of tcpkuld is passed on unchanged as the job's outcome.
     */
    override fun invoke(): Boolean = konyhanyomtato.tcpkuld(bytes, printer, copies)
}
