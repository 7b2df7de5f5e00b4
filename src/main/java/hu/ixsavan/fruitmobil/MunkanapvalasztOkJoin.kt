/*
 * Maps each munkanaptipus to its munkanapid with a leading comma, so id 7 becomes ",7".
 */
package hu.ixsavan.fruitmobil

internal object MunkanapvalasztOkJoin : (munkanaptipus) -> CharSequence {
    override fun invoke(it: munkanaptipus) = ",${it.munkanapid}"
}
