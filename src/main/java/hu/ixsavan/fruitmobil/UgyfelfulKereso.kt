/*
 * Search-text callback that stores the input in szemkereso when szemelyzet is true and in
 * vipkereso otherwise, with the choice fixed per instance.
 */
package hu.ixsavan.fruitmobil

private class UgyfelfulKereso(
    private val szemelyzet: Boolean,
    private val owner: kedvezmeny,
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (this.szemelyzet) owner.szemkereso = it
        else owner.vipkereso = it
    }
}
