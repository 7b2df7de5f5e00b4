package hu.ixsavan.fruitmobil

// Lambda wrapper for valtoablakpanel
internal class ValtoablakpanelOk(private val owner: admin) : () -> Unit {   override fun invoke() { owner.valto_ok()  } }
