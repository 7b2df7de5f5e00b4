package hu.ixsavan.fruitmobil

// Lambda wrapper for szunetablakpanel
private object SzunetablakpanelLambda : () -> Unit {   override fun invoke() {  } }
