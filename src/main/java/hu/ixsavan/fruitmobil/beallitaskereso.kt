/*
 * Holds a fixed table of Hungarian interface labels, grouped under sparse integer keys and exposed
 * through a single singleton object. Callers read a group with szavak[key] and then pick a label
 * by its zero-based position in the returned array. The table is built once, when the object is
 * first accessed, and is never changed by the code shown here. Nothing else needs to be set up or
 * called beforehand.
 */
package hu.ixsavan.fruitmobil

/**
 * As a Kotlin object, it has exactly one instance. The JVM initialises it lazily and thread-safely
 * on first use, so the map below is built once, at that first access, and the same instance is
 * shared by every caller.
 */
object beallitaskereso {
    /**
     * mapOf yields a read-only Map<Int, Array<String>> that iterates in the order the entries are
     * written, so iteration runs 2, 3, 4, 5, 6, 8, … up to 1007. The keys have gaps: 7, 12, 1005
     * and others are missing, and szavak[7] returns null, so callers must handle that case. Within
     * a group, indexing is zero-based and unchecked. For example, szavak[15] holds two labels, so
     * index 1 gives "Kapcsolódási hiba", while index 2 throws ArrayIndexOutOfBoundsException. Keys
     * 10 and 11 list the same labels, but each comes from its own arrayOf call, so they are
     * distinct arrays. Array equality compares identity, so szavak[10] == szavak[11] is false; use
     * contentEquals to compare their contents. Many labels, such as "Házhozszállítás", appear
     * under several keys, so looking up a key from a label gives no unique answer. Position
     * matters inside each array: inserting or removing a label shifts the index of every label
     * after it.
     */
    val szavak = mapOf(
            2 to arrayOf("Pult", "Új pult", "Pult név", "Szervizdíj (%)", "Beállítások átvétele", "Házhozszállítás"),
            3 to arrayOf("Pénznemek", "Gyorsgombok", "Pénznem", "Új pénznem", "Pénznem kiválasztása", "Név", "Rövid név", "Gyors fizetés", "Gyors fizetés 2", "Bankkártya terminál", "POS terminál", "IP cím", "Teya párosítás", "Teya terminál", "Párosítás törlése", "Bankkártya terminál csatlakoztatva", "Belépés", "Megnyitás", "Token", "Párosítás mentése"),
            4 to arrayOf("Főkategória", "Alkategória", "Új termék", "Nem körös", "Házhozszállítás", "A kártya már használatban van", "Menütétel", "Menütétel neve", "Termék keresése", "Módosítók", "Csoportok", "Elviteles", "Elvitelnél ez a módosító kerül a tételre (legfeljebb egy).", "Mindent kijelöl", "Kijelölés törlése", "Melyik órában látszik", "Kiszerelés", "Pultonként", "Vonalkód", "Alap kiszerelés", "NTAK kiszerelés", "Pultonkénti ár", "+ Kiszerelés hozzáadása", "Termék név", "NTAK főkategória", "NTAK alkategória", "Áfa", "Kör", "Típus", "Szín", "Korcsoport", "Érvényesség", "Termék kapcsolás", "Aktív", "Kaphat kedvezményt", "Kaphat szervizdíjat", "Összetett menü", "Visszaszámlálós", "Napi darab", "Sosem", "Egész nap", "Termék adatok", "Kiszerelések és árak", "Elérhetőség", "Pultok", "Látható:", "Menü", "Tarifa", "Időalapú árazás", "Nyelvek", "Minden kategória"),
            5 to arrayOf("Új kiszerelés", "Kiszerelés név", "Alap kiszerelés", "Kiszerelés váltószám", "Nyelvek"),
            6 to arrayOf("Módosítók", "Csoportok", "Min.", "Max.", "Mennyiség", "Feltét", "Típus", "Módosító neve", "Módosító felár", "Termék mennyiség", "Módosító csoport neve", "Minimum választandó", "Maximum választandó", "Nyelvek"),
            8 to arrayOf("Aktív", "KDS profil", "Elvárt idő: (perc)", "Nyomtatás:", "KDS terminálok:", "Terminál"),
            9 to arrayOf("Új kedvezmény", "Kedvezmény neve", "Minden kategória (%)", "Jogosultság szint", "Kategóriánként (%)"),
            10 to arrayOf(
                    "Ügyfelek", "Csoportok", "Profilok", "Név vagy kártyaszám", "Kártya:", "Pont:", "Pénz:", "Limit:", "Minden kategória",
                    "Házhozszállítás", "Minden", "Profil neve", "Termékek", "Kategória nézet", "Csoport neve", "Kedvezmény", "Profil",
                    "A csoport minden tagjának", "Hiba", "Feltöltés összege", "Feltöltés", "Ajándék", "Egyenleg törlés", "Limit", "Jóváírás %",
                    "Fizetési mód", "Automatikus feltöltés", "Összeg", "Keret összeg", "Adatok", "Pénzügy", "Tranzakciók", "A kártya már használatban van",
                    "Kép", "Kép törlése", "Név", "Telefon", "Cím", "Kártyaszám", "PIN kód", "Aktív", "Kérjen kártyát fizetéskor", "FestiPay azonosító",
                    "Sabee foglalás", "Egyenleg", "VIP csoport", "Össz:", "Kiegyenlítés ajándékkal", "Fizetés"
            ),
            11 to arrayOf(
                    "Ügyfelek", "Csoportok", "Profilok", "Név vagy kártyaszám", "Kártya:", "Pont:", "Pénz:", "Limit:", "Minden kategória",
                    "Házhozszállítás", "Minden", "Profil neve", "Termékek", "Kategória nézet", "Csoport neve", "Kedvezmény", "Profil",
                    "A csoport minden tagjának", "Hiba", "Feltöltés összege", "Feltöltés", "Ajándék", "Egyenleg törlés", "Limit", "Jóváírás %",
                    "Fizetési mód", "Automatikus feltöltés", "Összeg", "Keret összeg", "Adatok", "Pénzügy", "Tranzakciók", "A kártya már használatban van",
                    "Kép", "Kép törlése", "Név", "Telefon", "Cím", "Kártyaszám", "PIN kód", "Aktív", "Kérjen kártyát fizetéskor", "FestiPay azonosító",
                    "Sabee foglalás", "Egyenleg", "VIP csoport", "Össz:", "Kiegyenlítés ajándékkal", "Fizetés"
            ),
            13 to arrayOf("Minden kiszerelés", "Minden termék", "Minden alkategória", "Főkategória", "Alkategória", "Termék", "Kiszerelés", "Dátum intervallum", "Kezdete", "Vége", "Napok", "Egyik sem", "Kedvezmény", "Óra", "Perc", "Minden nap"),
            14 to arrayOf("Új alkategória", "Új főkategória", "Nem körös", "Házhozszállítás", "Szerkesztés", "Kategória", "Módosítók", "Csoportok", "Név", "Főkategória", "Áfa", "Kör", "Szín", "Kaphat kedvezményt", "Pultok", "Módosítások mentése az alkategóriákra", "Módosítások mentése a kategória termékeire"),
            15 to arrayOf("Darab szám", "Kapcsolódási hiba"),
            121 to arrayOf("Nyomtató", "Új nyomtató", "Típus", "Név", "Oldalsó margó", "IP cím", "Port", "Nyitó üres sorok", "Záró üres sorok", "Karakterek soronként", "Ezt a nyomtatót csak Windowsos kassza tudja használni."),
            122 to arrayOf("Terminál", "Számla nyomtató", "Címke nyomtató"),
            123 to arrayOf("Új profil", "Profil neve", "Példányszám", "Termékek", "Kategória nézet", "Alap beállítás", "Időrendi", "ABC", "Minden kategória", "Házhozszállítás"),
            124 to arrayOf("Profil", "Párosítás", "Új párosítás", "Ennek a terminálnak nincs párosítása.", "Adóügyi nyomtató", "Terminál", "Nyomtató", "Példányszám", "Rendelés sorrend", "Vendégenként", "Összevonás", "ABC"),
            125 to arrayOf("Szövegek:", "Mentés minden pultra", "Dátum idő", "Dátum", "Házhozszállítás"),
            126 to arrayOf("Fejléc", "Pult", "Vendégek száma", "Törzs", "Rendelések összevonása", "Következő körnél rendelések összegzése", "Bontás vendégenként", "Betűméret"),
            1001 to arrayOf(
                    "Pult", "Bontás", "Szervizdíj", "Megnevezés", "Szervizdíj (%)", "Szervizdíj áfa (%)", "Fordított szervizdíj", "Igen, kivétel elvitel",
                    "Automatikus szervizdíj", "Csak ez a szervizdíj felüthető", "Működés", "Székszám kérése új asztalnál", "Asztal tiltása ha valaki belép", "Asztal zárolása előnyugtánál",
                    "Munkanap zárás, ha van nyitott asztal", "Fizetés, rendelés után logout", "Gyorsnyugtás terminál", "Felhasználók sorrendje bejelentkezés alapján", "Házhozszállítás"
            ),
            1002 to arrayOf("Aktív nyelvek", "A program aktuális nyelve", "Számla alap nyelve", "Rendelés blokk alap nyelve"),
            1003 to arrayOf("Tulajdonságok kérése új asztalnál", "Tulajdonságok kérése gyorsnyugtánál", "Új csoport", "Tulajdonság csoport neve", "Több választható", "Egy választható", "Tulajdonságok", "Új tulajdonság"),
            1004 to arrayOf("Elvitel", "Elviteles mód", "Szervizdíj kikapcsolása elvitelkor", "Ügyfélkártya login", "Ügyfélkártya bolt azonosító", "Ügyfélkártya jelszó",
                    "Inaktivitási idő", "Rendeléskijelző IP cím", "Gomb nézet sor szám", "Gomb nézet oszlop szám", "Max. kör szám", "SabeeApp API",
                    "SabeApp Hotel", "Szamlazz.hu kulcs", "Számlaszám", "Szamlazz.hu gyűjtő összevonás", "Borravaló/Visszajáró", "Összegszerű kedvezmény", "Munkaidő nyilvántartás",
                    "OkéOké login", "OkéOké jelszó", "BrandApp User", "BrandApp API kulcs", "Napi zárás e-mail küldése", "Napi zárás e-mail típusa", "Cheers API kulcs",
                    "MILE IP cím", "Tableversum API kulcs", "Automatikus foglalás kérés ", "Jegy NTAK azonosító", "Jegy NTAK provider ID", "Foodora pénznem",
                    "WOLT kedvezmény pénznem", "Repohár visszaváltó pont", "Repohár visszaváltás QR kóddal", "QR kód érvényességi idő (nap)", "Repohár kezelése", "Visszaszámlálós termékek",
                    "Termék tiltása, ha elfogyott", "Previo Login", "Previo Jelszó", "Previo Hotel", "Elvárt borravaló"
            ),
            1006 to arrayOf("Terminál", "Kapcsolódási hiba"),
            1007 to arrayOf(
                    "Ez a készülék az AEE szerver (beépített driver)", "Kapcsolat", "Pénztárgép IP címe", "Pénztárgép", "Engedély / frissítés", "Figyelő port", "Párosítás",
                    "Kapcsolat teszt", "Naplók letöltése", "Letöltés", "A napló letöltve:", "Vonalkódok megjelenítése", "Pénztárgép típus", "Pénztárgép port", "Adóügyi tovább gomb", "Váltó alap összege"
            )
    )
}
