package hu.ixsavan.fruitmobil

/**
 * A már kiválasztott vendég újbóli érintése: a vendég tételeinek kijelölése, ha már mind ki van
 * jelölve, a kijelölésük törlése. A 0. vendég (mind) az összes tételt jelöli.
 */
internal class ValasztosavKattintas(private val owner: termekfelutes, private val v: Int) : () -> Unit {
    override fun invoke() {
        owner.vendegkijeloles(v)
    }
}
