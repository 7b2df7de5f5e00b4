/*
 * Immutable record of six values, and only zaras_ido may be null.
 */
package hu.ixsavan.fruitmobil

class munkanaptipus(
    val munkanapid: Long,
    val nyitas_ido: String,
    val zaras_ido: String?,
    val ev: Int,
    val honap: Int,
    val valodinap: Int,
)
