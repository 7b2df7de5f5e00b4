/*
 * Converts a small HTML subset (paragraphs, font size, bold, italic, underline) into three forms:
 * styled Compose text, plain text with one style per character for editing, and an ESC/POS string
 * for a kitchen printer. bekezdesek is the shared parser. It turns HTML into paragraphs of words,
 * and each word carries a param string made by joining the params of every tag open around it.
 * stilus turns such a string into a szamlastilus, which szovegbe and kepernyore use for display.
 * htmlbe rebuilds HTML from the edited text and its styles, and htmlfeldolgoz lays the words out
 * for printing.
 */
package hu.ixsavan.fruitmobil

import android.text.Html
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

// HTML feldolgozás: a képernyőre, a szövegszerkesztőbe és az ESC/POS nyomtatóra.
object htmlszoveg {

    // A bekezdések feldolgozása közben összegyűjtött HTML-címkék.
    private class tag(val nev: String, val param: String) {
        /**
         * Stays true only while nothing has been read after the tag opened; later text or tags
         * clear it on every open tag, and bezar then keeps a still-empty tag as an empty word so
         * its style is not lost.
         */
        var ures = true
    }

    // A Compose szövegmező számára: HTML-ből megjelenítendő szöveg minden karakterhez tartozó stílussal, és az igazítás.
    fun kepernyore(html: String, igazitas: Int): Pair<AnnotatedString, TextAlign> {
        // stilusok has one entry per character of szoveg, paragraph breaks included, so index i of
        // the text matches index i of the styles.
        val (szoveg, stilusok) = szovegbe(html)
        val builder = AnnotatedString.Builder(szoveg)
        for (i in szoveg.indices) {
            val st = stilusok.getOrNull(i) ?: szamlastilus()
            // Each character gets its own span, and meret is used directly as sp, so param "3"
            // gives a size of 48 sp.
            builder.addStyle(
                SpanStyle(
                    fontSize = st.meret.sp,
                    fontWeight = if (st.b) FontWeight.Bold else FontWeight.Normal,
                    fontStyle = if (st.i) FontStyle.Italic else FontStyle.Normal,
                    textDecoration = if (st.u) TextDecoration.Underline else null
                ),
                i,
                i + 1
            )
        }
        // 2 centres the text, 3 aligns it to the end, and any other value aligns it to the start.
        val align = when (igazitas) {
            2 -> TextAlign.Center
            3 -> TextAlign.End
            else -> TextAlign.Start
        }
        return Pair(builder.toAnnotatedString(), align)
    }

    // Bekezdésekre bontás: soronként szavak, mindegyikhez (html, méret, b, i, u) paraméterek.
    fun bekezdesek(html: String): List<List<htmlszavak>> {
        val lista = ArrayList<ArrayList<htmlszavak>>()
        val tags = ArrayList<tag>()
        Regex("<[^>]*>|[^<]+").findAll(html).forEach {
            val match = it.value
            if (match.startsWith("<")) {
                // Comments, doctypes and processing instructions are skipped.
                if (match.startsWith("<!") || match.startsWith("<?")) return@forEach
                val zaro = match.startsWith("</")
                val tn = Regex("^</?\\s*([a-zA-Z0-9]+)").find(match)
                if (null != tn) {
                    val tagnev = tn.groupValues[1].lowercase()
                    if (zaro) {
                        // A closing tag pops everything down to and including the latest open tag
                        // of that name, so "</b>" inside <b><i> also closes the i; a closing tag
                        // with no open match is ignored.
                        val param = tags.indexOfLast { st -> st.nev == tagnev }
                        if (param != -1) {
                            bezar(tags, lista, tags.size - param)
                        }
                    } else {
                        var param = ""
                        // A p tag closes all open tags, starts a new paragraph and becomes the
                        // bottom of the stack. Other tags and text are handled only while the
                        // stack is non-empty, and that stack always has a p at its bottom, so
                        // lista.last() always exists below.
                        if (tagnev == "p") {
                            if (tags.isNotEmpty()) {
                                bezar(tags, lista, tags.size)
                            }
                            lista.add(ArrayList())
                            tags.add(tag("p", param))
                        } else if (tags.isNotEmpty()) {
                            when (tagnev) {
                                "font" -> {
                                    val talalat = Regex("size\\s*=\\s*\"?'?([0-9]+)").find(match)
                                    // Example: size="32" gives 32/16 = 2, and size="24" gives 1.5,
                                    // which rint rounds to the even 2. A missing size gives 1, and
                                    // a size that rounds outside 1..8, such as 200 giving 12,
                                    // falls back to 1.
                                    var meret = (talalat?.groupValues?.get(1)?.toIntOrNull()) ?: 1
                                    meret = Math.rint(meret.toDouble() / 16).toInt()
                                    if (meret < 1 || meret > 8) meret = 1
                                    param = meret.toString()
                                }

                                "b", "i", "u" -> param = tagnev
                            }
                            val uj = tag(tagnev, param)
                            // Every tag already open now has content, so none of them will be kept
                            // as an empty word when closed.
                            tags.forEach { st -> st.ures = false }
                            // önzáró címke, sortörés, kép és vonal nem nyit elemet, csak üres szóként kerül a bekezdésbe
                            if (!match.endsWith("/>") && (tagnev != "br" && tagnev != "img" && tagnev != "hr")) {
                                tags.add(uj)
                            } else {
                                // br, img, hr and self-closing tags are never pushed; they leave
                                // an empty word whose params add this tag's own param.
                                lista.last().add(htmlszavak("", aktparam(tags) + param))
                            }
                        }
                    }
                }
            } else {
                if (tags.isNotEmpty()) {
                    tags.forEach { st -> st.ures = false }
                    // Text outside any p is dropped. Inside <p><font size="48"><b>, a word gets
                    // the params "3b".
                    lista.last().add(htmlszavak(htmldecode(match), aktparam(tags)))
                }
            }
        }
        // Tags still open at the end of the input are closed as if explicitly closed, so trailing
        // empty tags still produce their words.
        if (tags.isNotEmpty()) {
            bezar(tags, lista, tags.size)
        }
        return lista
    }

    // Az aktuális címkék összefűzése egy paraméter stringgé (az előző param állapotok összege, pl. "b3").
    private fun aktparam(tags: ArrayList<tag>) = tags.joinToString(""){ st -> st.param }

    // A megadott számú legutóbbi címke bezárása: ha üres maradt, a paraméterével együtt a szóláncba kerül.
    private fun bezar(tags: ArrayList<tag>, lista: ArrayList<ArrayList<htmlszavak>>, darab: Int) {
        repeat(darab) {
            // Pops from the top; an empty tag's word uses the params of the tags still below it
            // plus its own.
            val st = tags.removeAt(tags.size - 1)
            if (st.ures) {
                lista.last().add(htmlszavak("", aktparam(tags) + st.param))
            }
        }
    }

    // Egy szó paramétereiből számlastílus.
    fun stilus(param: String): szamlastilus {
        var meret = 16
        // The first digit from 2 upward sets the size to 16*i, so "3b" gives 48 and bold. With no
        // digit, or only 1, the size stays 16, and with several digits the smallest one wins.
        for (i in 2..8) if (param.indexOf('0' + i) != -1) { meret = 16 * i; break }
        return szamlastilus(meret, param.indexOf('b') != -1, param.indexOf('i') != -1, param.indexOf('u') != -1)
    }

    // Bekezdésenként külön sor (\n), a soron belül szavankénti stílussal.
    // Visszatér: a tiszta szöveg + karakterenkénti stílusok.
    fun szovegbe(html: String): Pair<String, List<szamlastilus>> {
        val szoveg = StringBuilder()
        val stilusok = ArrayList<szamlastilus>()
        bekezdesek(html).forEachIndexed { index, bekezdes ->
            if (index > 0) {
                // The newline between paragraphs gets a default style so the styles list stays as
                // long as the text.
                szoveg.append('\n')
                stilusok.add(szamlastilus())
            }
            bekezdes.forEach { szo ->
                val st = stilus(szo.param)
                szoveg.append(szo.szo)
                for (i in szo.szo.indices) stilusok.add(st)
            }
        }
        return Pair(szoveg.toString(), stilusok)
    }

    // A szövegmező tartalmának visszaállítása HTML-lé mentéshez: minden \n új bekezdés lesz,
    // a szöveget stílusonként <font size><b><i><u> blokkokba csoportosítva.
    fun htmlbe(szoveg: String, stilusok: List<szamlastilus>): String {
        val szamlalo = StringBuilder()
        szamlalo.append("<p>")
        var i = 0
        while (i < szoveg.length) {
            if (szoveg[i] == '\n') {
                // új bekezdés
                szamlalo.append("</p><p>")
                i++
                continue
            }
            val st = stilusok.getOrNull(i) ?: szamlastilus()
            var j = i
            // The run grows while the style stays equal and no '\n' is reached, so a run never
            // crosses a paragraph break.
            while (j < szoveg.length && szoveg[j] != '\n' && (stilusok.getOrNull(j) ?: szamlastilus()) == st) j++
            szamlalo.append("<font size=\"" + st.meret + "\">")
            // The b, i and u tags open in this order and close in reverse below, so they nest
            // properly.
            if (st.b) szamlalo.append("<b>")
            if (st.i) szamlalo.append("<i>")
            if (st.u) szamlalo.append("<u>")
            szamlalo.append(htmlencode(szoveg.substring(i, j)))
            if (st.u) szamlalo.append("</u>")
            if (st.i) szamlalo.append("</i>")
            if (st.b) szamlalo.append("</b>")
            szamlalo.append("</font>")
            i = j
        }
        szamlalo.append("</p>")
        // az utolsó sorvége feleslegesen egy új, függő <p></p> címkét hagy a sztring végén
        val szoveg = if (szamlalo.length > 10 && szamlalo.endsWith("<p></p>")) szamlalo.substring(0, szamlalo.length - 7) else szamlalo.toString()
        return szoveg
    }

    // A HTML karakterjeleit újakkal helyettesítjük, hogy a konyhanyomtató kezelni tudja őket.
    // Vezérlő karakterek: ESC ! n: b: 0x08, u: 0x80; GS ! n: méret 2..8 -> 0x11..0x77
    fun htmlfeldolgoz(htmlString: String, karakterszam: Int): String {
        try {
            // Indexed by size digit: 0 and 1 mean normal size, and 2..8 repeat the multiplier in
            // both nibbles of the ESC/POS GS ! argument, setting width and height together.
            val vezerlo = intArrayOf(
                0x00, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77
            )
            var szoveg = ""
            for (bekezdes in bekezdesek(htmlString)) {
                var ki = ""
                val szavak = bekezdes.toMutableList()
                for (szo in szavak.indices) {
                    var jel = ""
                    // A character printed i times wide is followed by i-1 tildes, so it counts as
                    // i columns when darabolas breaks the lines; 'a' at size 3 becomes "a~~". Here
                    // the largest size digit wins.
                    for (i in 2..8) if (szavak[szo].param.indexOf('0' + i) != -1) jel = "~".repeat(i - 1)
                    val korabbi = ki.length
                    val sz = szavak[szo].szo
                    val b = StringBuilder()
                    // Runs of spaces inside a word collapse to one space; the first character is
                    // always kept.
                    sz.indices.forEach { i ->
                        if (i == 0) b.append(sz[i]).append(jel)
                        else if ((sz[i] == ' ' && sz[i-1] != ' ') || sz[i] != ' ') b.append(sz[i]).append(jel)
                    }
                    if (b.isNotEmpty()) {
                        // kezd and hossz record where the word's expanded characters start in ki
                        // and how many there are, so the wrapped text can be cut back into words.
                        szavak[szo] = htmlszavak(sz, szavak[szo].param, korabbi, b.length)
                        ki += b
                    } else {
                        szavak[szo] = htmlszavak(sz, szavak[szo].param, korabbi, 0)
                    }
                }
                val nyomtat = konyhanyomtato.darabolas(ki, karakterszam).joinToString("\n")
                szavak.indices.forEach { a ->
                    val param = szavak[a].param
                    var jel = 0x00
                    // ESC ! bit 0x08 is bold and 0x80 is underline; italic has no printer code
                    // here.
                    if (param.indexOf('b') != -1) jel = jel or 0x08
                    if (param.indexOf('u') != -1) jel = jel or 0x80
                    szoveg += 0x1b.toChar() + "!" + jel.toChar()
                    // A GS ! command is sent for every size digit present, so the last one sent
                    // sets the size.
                    for (i in 1..8) if (param.indexOf('0' + i) != -1) szoveg += 0x1d.toChar() + "!" + vezerlo[i].toChar()

                    // The offsets are clamped to nyomtat. The last word takes all the remaining
                    // text, so nothing after its recorded range is lost.
                    val v = szavak[a].kezd.coerceIn(0, nyomtat.length)
                    val h = if (a == szavak.size - 1) nyomtat.substring(v) else nyomtat.substring(v, (v + szavak[a].hossz).coerceAtMost(nyomtat.length))
                    szoveg += h
                }
                if (nyomtat != "") // a sorokat üresekkel nem zavarjuk, de a legvégén a vezérlőkódokat visszaállítjuk
                    // Both modes are reset to 0 at the end of each non-empty paragraph, and the
                    // tilde placeholders are stripped from the whole output.
                    szoveg = (szoveg + 0x1b.toChar() + "!" + 0x00.toChar() + 0x1d.toChar() + "!" + 0x00.toChar()).replace("~","") + "\n"
                else
                    szoveg += "\n"
            }
            return szoveg
        } catch (e: Exception) {
            // On any failure the error is logged and an empty string is returned, so nothing is
            // printed.
            globals.hiba(e.message + " " + globals.stacktrace(e))
            return ""
        }
    }

    // HTML-kódolás: a speciális jelek és a 160-255 közötti karakterek entitásként, az ő, Ő, ű, Ű a Latin-1 megfelelőjükként.
    fun htmlencode(str: String): String {
        val szeved = StringBuilder()
        for (c in str) when {
            c == '<' -> szeved.append("&lt;")
            c == '>' -> szeved.append("&gt;")
            c == '\"' -> szeved.append("&quot;")
            c == '&' -> szeved.append("&amp;")
            c == '\'' -> szeved.append("&#39;")
            // Characters from 160 to 255 become numeric entities, so 'é' becomes "&#233;"; higher
            // code points stay raw.
            c.code < 160 || c.code > 255 -> szeved.append(c)
            else -> szeved.append("&#").append(c.code).append(";")
        }
        // ő, Ő, ű and Ű lie above 255, so the loop left them unchanged; they become the Latin-1
        // entities for õ, Õ, û and Û, and decoding therefore gives those letters back.
        return szeved.toString().replace("\u0151", "&#245;").replace("\u0150", "&#213;")
            .replace("\u0171", "&#251;").replace("\u0170", "&#219;")
    }

    // HTML-entitások dekódolása.
    fun htmldecode(str: String): String {
        // A string with no '&' is returned unchanged.
        if (str.indexOf('&') == -1) return str // Nincs ami dekódolandó, visszaadjuk
        return Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);").replace(str) { matchResult ->
            val code = matchResult.groupValues[1]
            try {
                when {
                    // Character.toChars throws on an invalid code point and toInt throws on
                    // overflow; the catch below then keeps the entity text as written.
                    code.startsWith("#x") || code.startsWith("#X") -> String(Character.toChars(code.substring(2).toInt(16)))
                    code.startsWith("#") -> String(Character.toChars(code.substring(1).toInt()))
                    code == "amp" -> "&"
                    code == "lt" -> "<"
                    code == "gt" -> ">"
                    code == "quot" -> "\""
                    code == "apos" -> "'"
                    code == "nbsp" -> "\u00A0"
                    else -> {
                        // Egyéb elnevezett karakterek fromHtml-lel
                        val result = Html.fromHtml(matchResult.value, Html.FROM_HTML_MODE_LEGACY).toString()
                        if (result.isEmpty()) matchResult.value else result
                    }
                }
            } catch (e: Exception) {
                matchResult.value // Hiba esetén visszaadjuk az eredeti stringet
            }
        }
    }
}
