/*
 * Callable that, when invoked, makes this table's asztal_id outer's current athelyezkijelolt
 * selection.
 */
package hu.ixsavan.fruitmobil

/** Asztal-választó sor: `λ{ athelyezkijelolt = a.asztal_id }` */
class AthelyezAsztalKijeloles(private val outer: termekfelutes, private val a: termekfelutes.athelyezasztaltype) : () -> Unit {
    override fun invoke() { outer.athelyezkijelolt = a.asztal_id }
}
