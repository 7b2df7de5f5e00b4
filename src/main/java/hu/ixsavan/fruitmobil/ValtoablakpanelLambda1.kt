package hu.ixsavan.fruitmobil

// Lambda wrapper for valtoablakpanel
internal class ValtoablakpanelLambda1(private val owner: admin) : (String) -> Unit {   override fun invoke(it: String) { owner.valtoertek = it  } }
