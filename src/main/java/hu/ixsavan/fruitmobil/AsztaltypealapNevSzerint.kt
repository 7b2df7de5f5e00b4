/*
 * Orders asztaltypealap values by nev; compareValues puts null names first.
 */
package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.asztalterkep.asztaltypealap

internal class AsztaltypealapNevSzerint: Comparator<asztaltypealap> {
    override fun compare(a:asztaltypealap, b:asztaltypealap) = compareValues(a.nev, b.nev)
}
