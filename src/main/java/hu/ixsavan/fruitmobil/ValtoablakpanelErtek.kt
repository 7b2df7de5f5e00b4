package hu.ixsavan.fruitmobil

// Lambda wrapper for valtoablakpanel
internal class ValtoablakpanelErtek(private val owner: admin) : (String) -> Unit {   override fun invoke(it: String) { owner.valtoertek = it  } }
