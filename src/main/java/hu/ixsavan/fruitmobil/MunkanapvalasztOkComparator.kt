/*
 * Orders munkanaptipus values by ascending nyitas_ido through compareValues, which puts null
 * values first.
 */
package hu.ixsavan.fruitmobil

import kotlin.comparisons.compareValues

/** Munkanapok rendezése nyitási idő szerint. */
class MunkanapvalasztOkComparator<T> : Comparator<munkanaptipus> {
    override fun compare(elso: munkanaptipus, masodik: munkanaptipus) = compareValues(elso.nyitas_ido, masodik.nyitas_ido)
}
