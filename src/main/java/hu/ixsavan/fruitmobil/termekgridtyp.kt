package hu.ixsavan.fruitmobil

import hu.ixsavan.fruitmobil.tableload.termekgridtyp_alap

/**
 * The app's grid row for one ordered product, as rendelesbetoltes loads it and the VIP settlement
 * downloads it. Everything it holds comes from termekgridtyp_alap; a copy stays a termekgridtyp.
 */
class termekgridtyp : termekgridtyp_alap() {

    override fun Clone(): termekgridtyp_alap {
        val uj = termekgridtyp()
        clonemezok(uj)
        return uj
    }
}
