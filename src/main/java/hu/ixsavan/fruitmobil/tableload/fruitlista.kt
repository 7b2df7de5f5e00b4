/*
 * Keeps items in a Compose SnapshotStateList so reads are observed, and after each insert,
 * removal, replacement or clear passes a listavaltozas to every listener in valtozas; inherited
 * calls such as add(element) reach these overrides.
 */
package hu.ixsavan.fruitmobil.tableload

import androidx.compose.runtime.snapshots.SnapshotStateList

class fruitlista<T>: AbstractMutableList<T>() {
    private val elemek = SnapshotStateList<T>()
    private fun ertesit(e: listavaltozas<T>) {
        // Looping over a copy lets a listener unregister during notification.
        for (x in valtozas.toTypedArray()){
            x.invoke(e)
        }
    }
    val valtozas = ArrayList<(listavaltozas<T>) -> Unit>()
    override fun get(index: Int): T {
        // will throw if missing
        return elemek[index]
    }
    override fun add(index: Int, element: T) {
        elemek.add(index,element)
        // Listeners run after the change, so they already see the new contents.
        ertesit(listavaltozas(listavaltozastipus.Add,listOf(element),index))
    }
    override fun removeAt(index: Int): T {
        val o = elemek.removeAt(index)
        ertesit(listavaltozas(listavaltozastipus.Remove, regielemek = listOf(o), regikezdoindex = index))
        return o
    }
    override val size: Int
        get() = elemek.size
    override fun set(index: Int, element: T): T {
        val o = elemek.set(index,element)
        ertesit(listavaltozas(listavaltozastipus.Replace, listOf(element), index, listOf(o), index))
        return o
    }
    override fun clear() {
        elemek.clear()
        // Reset carries no items, and both indices stay at -1.
        ertesit(listavaltozas(listavaltozastipus.Reset))
    }
}
