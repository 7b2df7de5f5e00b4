package hu.ixsavan.fruitmobil

/**
 * A napi zárás lekérdezés paraméterei (napizaras.napizarasfeltolt2).
 * idoszak a munkanap azonosítók vesszővel elválasztott listája; szuro, szuro2 és szuro3 "AND"-del
 * kezdődő (vagy üres) feltételek a rendeles_szamlak, a kifizetesek és az asztal_rendeles
 * táblára; viptranszuro teljes feltétel a vip_tranzakcio táblára.
 */
class napizarasparam {
    var idoszak: String = ""
    var szuro: String = ""
    var szuro2: String = ""
    var szuro3: String = ""
    var viptranszuro: String = ""
    /** A szűrés leírása a kimutatás fejlécében; üres, ha nincs szűrés. */
    var szurofejlec: String = ""
    /** Igaz, ha egyetlen munkanapról szól a kimutatás. */
    var vanmunkanap: Boolean = false
    /** Az egyetlen munkanap zárási ideje; null, ha a munkanap még nyitva van. */
    var zaras_ido: String? = null
}
