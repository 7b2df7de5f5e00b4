/*
 * Describes one list change; unused item lists default to empty and unused indices to -1.
 */
package hu.ixsavan.fruitmobil.tableload

class listavaltozas<T>(
    val tipus: listavaltozastipus,
    val ujelemek: List<T> = listOf(),
    val ujkezdoindex: Int = -1,
    val regielemek: List<T> = listOf(),
    val regikezdoindex: Int = -1
) {}
