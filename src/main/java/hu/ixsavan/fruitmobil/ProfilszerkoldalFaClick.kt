/*
 * Click handler that calls termekfa_Click on the owner's profilfa with the row it captured.
 */
package hu.ixsavan.fruitmobil

class ProfilszerkoldalFaClick(private val owner : beallitasok,
                              private val profilfatype : beallitasok.profilfatype ) : () -> Unit {
    override fun invoke() {
        owner.termekfa_Click(owner.profilfa, profilfatype)
    }
}
