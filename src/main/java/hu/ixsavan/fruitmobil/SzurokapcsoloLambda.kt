package hu.ixsavan.fruitmobil

// Lambda wrapper for szurokapcsolo
private class SzurokapcsoloLambda(private val valtozas: (Boolean) -> Unit) : (Boolean) -> Unit {   override fun invoke(p1: Boolean) { valtozas.invoke(p1)  } }
