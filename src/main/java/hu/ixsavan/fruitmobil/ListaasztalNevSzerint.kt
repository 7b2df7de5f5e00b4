/*
 * Orders listaasztal values by nev; compareValues puts null names first.
 */
package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.asztalterkep.listaasztal

internal class ListaasztalNevSzerint : Comparator<listaasztal> {
    override fun compare(a:listaasztal, b:listaasztal) = compareValues(a.nev, b.nev)

}
