/*
 * Parses a Priorcash XML reply and reads values from it by element path. feldolgoz builds a DOM
 * from the trimmed text, rejects any document whose root is not Response, and wraps that root.
 * elem walks one child level per path name, ut returns the text found there, and the getters and
 * receiptno are fixed paths under the root.
 */
package hu.ixsavan.fruitmobil

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Element
import org.xml.sax.InputSource

//-----------------------------------------------------------------------------
// Priorcash XML-válasz kezelése.
class priorvalasz(val gyoker: Element?) {
    companion object {
        // a Response-gyökeret adja vissza, vagy kivételt dob
        @Throws(Exception::class)
        fun feldolgoz(content: String): priorvalasz {
            val factory = DocumentBuilderFactory.newInstance()
            // külső entitások tiltása, ahol a parser támogatja
            try {
                // If the parser does not support these features, the exception is swallowed and
                // parsing continues with the parser's defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: ParserConfigurationException) {
            }
            val parser = factory.newDocumentBuilder()
            // Malformed XML makes parse throw, and the exception propagates to the caller.
            val doc = parser.parse(InputSource(StringReader(content.trim().trimStart(*charArrayOf()))))
            val gyoker = doc.documentElement
            if (gyoker == null || gyoker.nodeName != "Response") {
                throw Exception("priorcash: hibás válasz (nincs Response)")
            }
            return priorvalasz(gyoker)
        }
    }

    // első gyerek a nevére
    fun elem(vararg utvonal: String): Element? {
        // A null root yields null, and an empty path returns the root itself. Only direct children
        // are searched. For example, elem("Data","Row") returns the first Row child of the first
        // Data child, or null if either is missing.
        var elem: Element = gyoker ?: return null
        for (nev in utvonal) {
            val lista = elem.childNodes
            var talalt = false
            for (i in 0 until lista.length) {
                val node = lista.item(i)
                if (node is Element && node.nodeName == nev) {
                    elem = node
                    talalt = true
                    break
                }
            }
            if (!talalt) {
                return null
            }
        }
        return elem
    }

    // szöveg: a megadott útvonal tartalma
    fun ut(vararg utvonal: String): String? {
        return elem(*utvonal)?.textContent
    }

    // a Data megadott sorából a számla azonosítója, ReceiptNo előnyben, ReceiptNum tartalék
    fun receiptno(sor: String): String? {
        // Falls back to ReceiptNum only when ReceiptNo is absent; an existing but empty ReceiptNo
        // still wins, because textContent returns an empty string, not null.
        return ut("Data", sor, "ReceiptNo") ?: ut("Data", sor, "ReceiptNum")
    }

    val errorCode: String?
        get() = ut("ErrorCode")

    val status: String?
        get() = ut("Status")

    val data: String?
        get() = ut("Data")
}
