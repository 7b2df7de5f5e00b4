package hu.ixsavan.fruitmobil

// Számlakép-szöveg stílusa: betűméret, félkövér, dőlt, aláhúzott
data class szamlastilus(
    val meret:Int=16,
    val b:Boolean=false,
    val i:Boolean=false,
    val u:Boolean=false
)
