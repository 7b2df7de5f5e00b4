package hu.ixsavan.fruitmobil

/** Felirat: 1-nél nagyobb nyelvnél a magyar szöveg fordítása, különben az eredeti szöveg. */
internal class EpriorcashEladasFelirat(private val nyelv: Int) : (String, String) -> String {
    /**
     * Language 1 and below return the original text without translation.
     */
    override fun invoke(magyar: String, eredeti: String): String = if (nyelv > 1) App.szava(magyar, nyelv) else eredeti
}
