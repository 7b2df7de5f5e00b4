/*
 * Stores valaszt and m, and calling it later runs valaszt(m).
 */
package hu.ixsavan.fruitmobil

internal class BlokkmeretValasztLambda(private val valaszt: (Int) -> Unit, private val m: Int) : () -> Unit {
    override fun invoke() = valaszt(m)
}
