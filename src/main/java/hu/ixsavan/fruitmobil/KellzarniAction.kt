package hu.ixsavan.fruitmobil

// Az adott gép minden munkanap-sorát zárandóra jelöli, majd újratölti a listát.
internal class KellzarniAction(
    private val owner: admin,
    private val gep: munkanapalsotype,
) : () -> Unit {
    override fun invoke() {
        // Marks every row of this machine, not only the first match.
        for( l in owner.munkanapalsolista ) {
            if( gep.gepid == l.gepid ) l.kellzarni = 1
        }
        owner.munkanapfeltolt()
    }
}
