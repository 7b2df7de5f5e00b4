/*
 * Selects how Math.Round breaks exact ties: to the even neighbour or away from zero.
 */
package hu.ixsavan.fruitmobil.tableload

enum class MidpointRounding {
    ToEven,
    AwayFromZero
}
