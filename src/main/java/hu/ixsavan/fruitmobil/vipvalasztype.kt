/*
 * Holds six read-only values: vipid is Long, dbid is Int and the other four are Double.
 */
package hu.ixsavan.fruitmobil

class vipvalasztype (
       val vipid: Long,
       val egyenleg: Double,
       val vk_points: Double,
       val vk_money: Double,
       val leemeet: Double,
       val dbid: Int
)
