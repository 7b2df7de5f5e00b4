/*
 * Ignores the Int it receives and runs the optional utana callback, if there is one.
 */
package hu.ixsavan.fruitmobil

internal class MessageFinished(private val utana: Runnable?) : Function1<Int, Unit> {
    override fun invoke(i: Int) {
        utana?.run()
    }
}
