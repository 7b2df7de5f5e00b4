/*
 * Callback that forwards each invocation to the owner's ujszuro method.
 */
package hu.ixsavan.fruitmobil

internal class CsempefrissitUjszuro(
    private val outer: termekfelutes
) : Function0<Unit> {
    override fun invoke(): Unit = outer.ujszuro()
}
