package hu.ixsavan.fruitmobil

// Lambda wrapper for valtoablakpanel
internal class ValtoablakpanelLambda2(private val owner: admin) : () -> Unit {   override fun invoke() { owner.valtoablak = false  } }
