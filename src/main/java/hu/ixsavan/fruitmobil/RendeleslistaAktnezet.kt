/*
 * Persists each emitted Int under the key aktnezet through the editor from outer.pref().
 */
package hu.ixsavan.fruitmobil

import kotlinx.coroutines.flow.FlowCollector

internal class RendeleslistaAktnezet<T : Any?>(private val outer: termekfelutes) : FlowCollector<Int> {
    override suspend fun emit(value: Int) { outer.pref().edit().putInt("aktnezet", value).apply() }
}
