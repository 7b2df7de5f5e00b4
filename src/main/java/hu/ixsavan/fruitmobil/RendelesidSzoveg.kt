package hu.ixsavan.fruitmobil

/** Rendelésidők összefűzésének `transform` függvénye. */
object RendelesidSzoveg : (termekfelutes.tetel) -> CharSequence { override fun invoke(it: termekfelutes.tetel): CharSequence = it.rendelesid.toString() }
