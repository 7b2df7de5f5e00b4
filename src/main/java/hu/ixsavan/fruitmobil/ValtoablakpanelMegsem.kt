package hu.ixsavan.fruitmobil

// Lambda wrapper for valtoablakpanel
internal class ValtoablakpanelMegsem(private val owner: admin) : () -> Unit {   override fun invoke() { owner.valtoablak = false  } }
