/*
 * Handles the answer to one question in a chain of questions. Only answer 1 moves on, calling
 * termekszerkok_Click_kerdez with the same lists and refs and index + 1. Any other answer ends the
 * chain.
 */
package hu.ixsavan.fruitmobil

import java.util.ArrayList
import kotlin.jvm.internal.Ref

internal class TermekszerkokKerdesValasz(
    private val index: Int,
    private val kerdesek: ArrayList<String>,
    private val outer: beallitasok,
    private val tarifastring: Ref.ObjectRef<String?>,
    private val kartyatorles: Ref.BooleanRef
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        if (which != 1) return

        beallitasok.termekszerkok_Click_kerdez(
            kerdesek, outer, tarifastring, kartyatorles, index + 1
        )
    }
}
