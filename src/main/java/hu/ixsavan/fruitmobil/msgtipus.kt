package hu.ixsavan.fruitmobil

/** Üzenetablak gombjai (`msg` osztály). */
enum class msgtipus {
    /**
     * The order fixes each ordinal; reordering changes any ordinal-based use.
     */
    Ok,
    OkMegsem,
    IgenNem,
    IgenNemm,
    UjraTovabb,
    UjraMegsem,
}
