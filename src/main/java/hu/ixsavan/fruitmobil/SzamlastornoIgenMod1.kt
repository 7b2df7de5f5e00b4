package hu.ixsavan.fruitmobil

// Lambda wrapper for szamlastorno
internal class SzamlastornoIgenMod1(private val owner: admin) : (Int) -> Unit {   override fun invoke(it: Int) { if (it == 1) owner.szamlastorno_vegrehajt(1)  } }
