/*
 * Turns an Int code into one-character text; toChar keeps the low 16 bits.
 */
package hu.ixsavan.fruitmobil

// Karakterkódból egykarakteres szöveg (joinToString-hez).
internal object FeltoltesblokkCharMapper : Function1<Int, CharSequence> {
    override fun invoke(c: Int): CharSequence = c.toChar().toString()
}
