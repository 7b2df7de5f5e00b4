package hu.ixsavan.fruitmobil.tableload

/**
 * Kind of change carried by listavaltozas; fruitlista's clear sends Reset.
 */
enum class listavaltozastipus {
    /**
     * Items were added to the list.
     */
    Add,

    /**
     * Items were removed from the list.
     */
    Remove,

    /**
     * Items were replaced in the list.
     */
    Replace,

    /**
     * The entire list's items changed. This event does not require the new items to be set.
     */
    Reset
}
