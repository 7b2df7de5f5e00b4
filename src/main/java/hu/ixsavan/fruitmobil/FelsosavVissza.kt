/*
 * Callback that forwards each invocation to the owner's visszaclick method.
 */
package hu.ixsavan.fruitmobil

internal class FelsosavVissza(
    private val outer: termekfelutes
) : Function0<Unit> {
    override fun invoke(): Unit = outer.visszaclick()
}
