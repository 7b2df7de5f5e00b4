/*
 * Rounds doubles to decimal places under a chosen tie rule and formats them as plain text, cutting
 * exact binary values to 15 significant digits first.
 */
package hu.ixsavan.fruitmobil.tableload

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.pow

object Math{

    fun Round(x: Double): Double {
        return kotlin.math.round(x)
    }

    /**
     * 3.14159 with 2 becomes 314.159, then 314 (ties go to even), then 3.14; NaN, infinities and
     * magnitudes from 1e16 up are returned unchanged.
     */
    fun Round(x: Double, tizedes: Int): Double {
        var x = x
        if (!x.isNaN() && !java.lang.Double.isInfinite(x)) {
            if (abs(x) >= 1e16) return x
            val scale = 10.0.pow(tizedes.toDouble())
            x = kotlin.math.round(x * scale) / scale
        }
        return x
    }
    fun Round(
        x: Double,
        tizedes: Int,
        mod: MidpointRounding
    ): Double {
        // Values here skip the 15-digit step: ToEven, NaN and infinities come back unchanged
        // through the two-argument Round, while finite AwayFromZero values round HALF_UP.
        if (java.lang.Double.isNaN(x) || java.lang.Double.isInfinite(x)
            || abs(x) > .79e28
        ) {
            // out of range for the BigDecimal path below
            return if (mod == MidpointRounding.ToEven || x.isNaN() || x.isInfinite()) Round(x, tizedes) else BigDecimal(x)
                .setScale(tizedes, RoundingMode.HALF_UP)
                .toDouble()
        }
        // 0.125 to 2 places gives 0.12 with ToEven and 0.13 with AwayFromZero; a stored 2.675
        // first becomes 2.67500000000000, so AwayFromZero then gives 2.68.
        return BigDecimal(x).round(MathContext(15, RoundingMode.HALF_EVEN))
            .setScale(
                tizedes,
                if (mod == MidpointRounding.AwayFromZero) RoundingMode.HALF_UP else RoundingMode.HALF_EVEN
            )
            .toDouble()
    }
    fun Round(x: Double, mod: MidpointRounding): Double {
        return Round(x, 0, mod)
    }

    fun ToString(x: Double): String {
        if (java.lang.Double.isNaN(x) || java.lang.Double.isInfinite(x)) {
            return x.toString()
        }
        if (x == 0.0) {
            return "0"
        }
        // 0.1 prints as "0.1" after the 15-digit cut, never in exponent form; -0.0 already matched
        // the zero check above.
        return BigDecimal(x).round(MathContext(15, RoundingMode.HALF_EVEN))
            .stripTrailingZeros()
            .toPlainString()
    }
}
