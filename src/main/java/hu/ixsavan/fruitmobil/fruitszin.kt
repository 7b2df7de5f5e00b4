package hu.ixsavan.fruitmobil

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Az alkalmazás közös színei. A gombok háttere négy pontos függőleges színátmenet (0,49-nél és
 * 0,50-nél éles váltással), a lenyomott változat ugyanez fordítva.
 */
object fruitszin {
    val fekete = Color(0xFF000000)
    val sotetszurke = Color(0xFF333333)
    val vilszurke = Color(0xFFE6E6E6)
    val zold = Color(0xFF2FBC45)

    private fun gomb(c1: Long, c2: Long, c3: Long, c4: Long): Brush = Brush.verticalGradient(
        0.00f to Color(c1),
        0.49f to Color(c2),
        0.50f to Color(c3),
        1.00f to Color(c4)
    )

    /** Alap fekete gomb: felengedve (1) és lenyomva (2). */
    val feketeGombBrush1 = gomb(0xFF777777, 0xFF494949, 0xFF3C3C3C, 0xFF303030)
    val feketeGombBrush2 = gomb(0xFF303030, 0xFF3C3C3C, 0xFF494949, 0xFF777777)

    /** Aktív (kiemelt) gomb: lenyomva (1) és felengedve (2). */
    val feketeGombAktiv1 = gomb(0xFF5E2413, 0xFF96330F, 0xFFCE470C, 0xFFE39671)
    val feketeGombAktiv2 = gomb(0xFFE39671, 0xFFCE470C, 0xFF96330F, 0xFF5E2413)

    val feketeGombPiros1 = gomb(0xFFF77A7A, 0xFFE80000, 0xFFBB0909, 0xFF6F0606)
    val feketeGombPiros2 = gomb(0xFF6F0606, 0xFFBB0909, 0xFFE80000, 0xFFF77A7A)

    val feketeGombKek1 = gomb(0xFF7196E3, 0xFF0C47CE, 0xFF0F3396, 0xFF13245E)
    val feketeGombKek2 = gomb(0xFF13245E, 0xFF0F3396, 0xFF0C47CE, 0xFF7196E3)

    val feketeGombZold1 = gomb(0xFF78FDA3, 0xFF2FBC45, 0xFF138B39, 0xFF0C6D2E)
    val feketeGombZold2 = gomb(0xFF0C6D2E, 0xFF138B39, 0xFF2FBC45, 0xFF78FDA3)

    /** Szürke gomb fekete felirattal; lenyomva sötétebb, a felirat feketeGombSzurkeBetu. */
    val feketeGombSzurke1 = gomb(0xFFF0F0F0, 0xFFE6E6E6, 0xFFD2D2D2, 0xFFC8C8C8)
    val feketeGombSzurke2 = gomb(0xFF8C8C8C, 0xFF999999, 0xFFA0A0A0, 0xFFAAAAAA)
    val feketeGombSzurkeBetu = Color(0xFFFFFFFF)

    val feketeGombDisabled: Brush = Brush.verticalGradient(listOf(Color(0xFFACACAC), Color(0xFF8C8C8C)))
}
