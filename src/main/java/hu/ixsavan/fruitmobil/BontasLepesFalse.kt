/*
 * Callback that runs termekfelutes.bontas_lepes for its stored bontas with false.
 */
package hu.ixsavan.fruitmobil

internal class BontasLepesFalse(
    private val termekfelutes: termekfelutes,
    private val bontas: termekfelutes.bontastype
): Function0<Unit> {

    override fun invoke() {
        termekfelutes.bontas_lepes(bontas, false)
    }
}
