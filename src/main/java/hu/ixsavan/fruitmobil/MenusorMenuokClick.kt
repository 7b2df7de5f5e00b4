/*
 * Callback that forwards straight to outer.menuok_Click with no checks.
 */
package hu.ixsavan.fruitmobil

internal class MenusorMenuokClick(private val outer: termekfelutes) : () -> Unit {
    override fun invoke() = outer.menuok_Click()
}
