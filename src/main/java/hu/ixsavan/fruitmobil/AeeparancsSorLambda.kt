package hu.ixsavan.fruitmobil

import org.w3c.dom.Element

/**
 * Egy XML-elem "nev: ertek" alakban, a szöveg belső szóközei egyre összevonva.
 */
internal object AeeparancsSorLambda : (Element) -> CharSequence {
    /**
     * Example: element a with text " x\n  y " gives "a: x y".
     */
    override fun invoke(e: Element) =
        e.nodeName + ": " + e.textContent.trim().replace(Regex("\\s+"), " ")
}
