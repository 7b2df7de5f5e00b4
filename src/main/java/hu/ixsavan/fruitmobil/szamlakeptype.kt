/*
 * Holds the parts of a receipt image: text blocks paired with their alignment, tetelek and afak
 * rows as string arrays, and fizetendosor lists.
 */
package hu.ixsavan.fruitmobil

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign

class szamlakeptype {
    var szamlainfo:Pair<AnnotatedString,TextAlign>? = null
    var cim:String=""
    val tetelek=ArrayList<Array<String>>()
    val afak=ArrayList<Array<String>>()
    val fizetendok=ArrayList<fizetendosor>()
    var fizetoeszkozok:String=""
    val fizeto=ArrayList<fizetendosor>()

    var fejlec:Pair<AnnotatedString,TextAlign>?=null
    var fejlec2:Pair<AnnotatedString,TextAlign>?=null
    var lablec:Pair<AnnotatedString,TextAlign>?=null
}
