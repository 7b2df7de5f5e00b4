package hu.ixsavan.fruitmobil

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Random

class asztalterkep: FruitForm()
{
	private var voltvipfeltoltes=0
	internal val asztalok=mutableStateListOf<asztaltypealap>()
	private val statusok=HashMap<Long, Pair<Int, Long>>()
	internal val emeletek=mutableStateListOf<Int>()
	internal val terkepszel:Double
	internal val terkepmag:Double

	private var szerkesztes by mutableStateOf(false)
	private var aktszuro by mutableIntStateOf(0)
	private var aktivasztal by mutableStateOf<asztaltypealap?>(null)
	private var asztalnev by mutableStateOf("")
	private var szekszam by mutableStateOf("")
	private var nincsszerviz by mutableIntStateOf(0)
	private var atulkeres by mutableStateOf(false)
	internal val asztaljogok=SnapshotStateList<asztaljogosultsagtype>()
	private val viplista=mutableStateListOf<viptype>()
	private var vipkereso by mutableStateOf("")
	internal var vipkijelolt by mutableStateOf<Long?>(null)
		private set

	class viptype(val ugyfelid:Long, val nev:String, val pinkod:String)

	private fun emeletfeltolt()
	{
		val emeletekset = mutableSetOf<Int>()
		emeletekset.addAll(asztalok.filter {it.torlendo==0}.map {it.emelet})
		val emeletnevek= App.beallitasok?.ertek("emeletnevek")?:""
		if(emeletnevek.trim().isNotEmpty())
			/**
			 * One floor per comma-separated name, e.g. "A,B,C" adds floors 1 to 3.
			 */
			for(i in 1..emeletnevek.split(',').size)
				emeletekset.add(i)
		emeletek.clear()
		/**
		 * With no tables and no names, floor 1 is still offered.
		 */
		emeletek.addAll(emeletekset.sorted().ifEmpty {listOf(1)})
		if(aktemelet !in emeletek)
			aktemelet=emeletek[0]
	}

private fun asztalterkepszerkesztes_Click()
{
	try
	{
		// Without the permission, only leaving edit mode is allowed.
		if(jogos.asztalterkep==0 && !szerkesztes)
			return
		if(szerkesztes)
		{
			szerkesztes=false
			asztalvalaszt(null)
			keresesclick(pref().getInt("aktasztalnezet", 0) == 1)
			asztalfeltolt()
		}
		else
		{
			kereses=false
			keresoszoveg=""
			aktszuro=1
			voltvipfeltoltes=0
			for(asztal in asztalok)
				// Clearing kellment here means only changes made in this session are marked for
				// saving.
				asztal.kellment=0
			asztaljogok.clear()
			adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT jogszintekid, nev FROM jog_szintek ORDER BY rank DESC").use {jegysor ->
				while(jegysor.moveToNext())
				{
					asztaljogok.add(asztaljogosultsagtype(globals.ertekl(jegysor, "jogszintekid"), App.ekezetconvert(adatbazis.mezo(jegysor, "nev"))))
				}
			}
			asztalvalaszt(null)
			szerkesztes=true
		}
	}
	catch(ex:Exception)
		{
			globals.hiba(ex.message + globals.stacktrace(ex))
		}
}

internal fun asztalvalaszt(a:asztaltypealap?)
{
	aktivasztal=a
	nincsszerviz=a?.nincsszerviz?:0
	asztalnev=a?.nev?:""
	szekszam=a?.szekszam?.toString()?:""
	atulkeres = a?.atulkeres==1
	vipkijelolt=a?.avip_id
	// Flags are cleared first so the previous table's levels do not carry over.
	for(asztaljog in asztaljogok)
	{
		asztaljog.nincsjoga=0
		asztaljog.rendeles=0
		asztaljog.fizetes=0
	}
	if(a==null)
		return
	// jogszintek: line 1 = no access, line 2 = ordering, line 3 = payment; each a comma separated id list
	for(i in 0.until(minOf(3, a.jogszintek.replace("\r","").split('\n').size)))
		for (s in a.jogszintek.replace("\r","").split('\n')[i].split(','))
		{
			if(s!="")
				for(asztaljog in asztaljogok)
					if(asztaljog.jogszintekid.toString()==s)
					{
						when(i)
						{
							0 -> asztaljog.nincsjoga=1
							1 -> asztaljog.rendeles=1
							2 -> asztaljog.fizetes=1
						}
					}
		}
}

private fun szuro_Click(sorszam:Int)
{
	aktszuro=sorszam
	if(sorszam==2 && voltvipfeltoltes==0)
	{
		try
		{
			viplista.clear()
			vipkereso=""
			adatbazis.ExecuteReader(adatbazis.kapcsolat(), "SELECT ugyfelid, nev, IFNULL(kartya_id, '') as kartya_id, IFNULL(szemelyzet, 0) as szemelyzet, IFNULL(pin, '') as pin FROM vip_ugyfel " +
					" JOIN vip_szemely on szemely_id = szemelyid " +
					" LEFT JOIN vip_kartya on ugyfel_id = ugyfelid " +
					" WHERE (szemelyzet = 0 OR szemelyzet = 1) AND (vip_ugyfel.vipinaktiv is null OR vipinaktiv = 1) GROUP BY ugyfelid ORDER BY IFNULL(szemelyzet, 0) DESC, nev").use {
					jegysor ->
				while (jegysor.moveToNext())
				{
					var nev = App.ekezetconvert(adatbazis.mezo(jegysor, "nev"))
					val ugyfelid = globals.ertekl(jegysor, "ugyfelid")
					// Rows with szemelyzet 0 get the VIP prefix; the DESC order lists szemelyzet 1
					// first.
					if (adatbazis.mezo(jegysor, "szemelyzet") == "0")
						nev = App.szava("VIP") + ": " + nev
					viplista.add(viptype(ugyfelid, nev, adatbazis.mezo(jegysor, "pin")))
				}
			}
			// Set only after a successful load, so a failed load is retried on the next click;
			// entering edit mode resets it.
			voltvipfeltoltes=1
		}
		catch(ex:Exception)
		{
			globals.hiba(ex.message + globals.stacktrace(ex))
		}
	}
}

internal fun viplist_Click(v:viptype)
{
	val aktasztal=aktivasztal?:return
	// Picking a different VIP needs its PIN; clicking the selected one clears it without a PIN.
	if(vipkijelolt==null || vipkijelolt!=v.ugyfelid)
	{
		pinkeres(App.szava("Kérem adja meg a pin kódot"), v.pinkod.trim())
		{
				vipkijelolt=v.ugyfelid
				aktasztal.avip_id=v.ugyfelid
				aktasztal.kellment=1
		}
	}
	else
	{
		vipkijelolt=null
		aktasztal.avip_id=null
		aktasztal.kellment=1
	}
}

internal fun Asztaljoggrid_CellClick(j:asztaljogosultsagtype, oszlop:Int)
{
	val aktasztal=aktivasztal?:return
	when(oszlop)
	{
		// Each click flips the flag between 0 and 1.
		1 -> j.nincsjoga=1-j.nincsjoga
		2 -> j.rendeles=1-j.rendeles
		3 -> j.fizetes=1-j.fizetes
	}
	val nincsjoga: String = asztaljogok.filter{it.nincsjoga==1 }.joinToString(",", transform = {it.jogszintekid.toString()})
	val rendeles: String = asztaljogok.filter{it.rendeles==1 }.joinToString(",", transform = {it.jogszintekid.toString()})
	val fizetes: String = asztaljogok.filter{it.fizetes==1 }.joinToString(",", transform = {it.jogszintekid.toString()})
	// Stored as three lines in the order no access, ordering, payment, as asztalvalaszt parses
	// them; an empty string when no level is ticked, e.g. "3\n\n1,2".
	aktasztal.jogszintek= if (nincsjoga!="" || rendeles!="" || fizetes!="") "$nincsjoga\n$rendeles\n$fizetes" else ""
	aktasztal.kellment=1
}

private fun meretvaltas(dswipe:Int, dzoom:Int)
{
	val aktasztal=aktivasztal?:return
	// Width grows only while it stays under 500 and the right edge stays inside the map; it
	// shrinks only while it stays above 50.
	if(dswipe>0 && aktasztal.meretx+2<500 && aktasztal.posx+aktasztal.meretx+2<terkepszel)
	{
		aktasztal.meretx+=2
		aktasztal.kellment=1
	}
	if(dswipe<0 && aktasztal.meretx-2>50)
	{
		aktasztal.meretx-=2
		aktasztal.kellment=1
	}
	if(dzoom>0 && aktasztal.meretz+2<500 && aktasztal.posy+aktasztal.meretz+2<terkepmag)
	{
		aktasztal.meretz+=2
		aktasztal.kellment=1
	}
	if(dzoom<0 && aktasztal.meretz-2>50)
	{
		aktasztal.meretz-=2
		aktasztal.kellment=1
	}
}

private fun ujasztal_Click()
{
	try
	{
		var ujsorszam=1
		// Takes the lowest number not used as a name by a non-deleted table, e.g. "1", "2", "4"
		// gives "3".
		while(asztalok.any {it.torlendo==0 && it.nev==ujsorszam.toString()})
			ujsorszam++
		val asztal=asztaltypealap(-1, ujsorszam.toString(), aktemelet, terkepszel/2-35, terkepmag/2-35, 70, 70, 1)
		val r= Random()
		var rr=0
		// nudge the new table randomly, at most 20 times, while it overlaps another one on the same floor
		while(asztalok.any {it.torlendo==0 && it.emelet==asztal.emelet && atfed(it, asztal)} && rr<20)
		{
			// Each step moves by -25..24 and is clamped so the 70-wide table stays on the map,
			// e.g. posx 10 with step -25 gives 0.
			asztal.posx = (asztal.posx + r.nextInt(50) - 25).coerceIn(0.0, terkepszel-70)
			asztal.posy = (asztal.posy + r.nextInt(50) - 25).coerceIn(0.0, terkepmag-70)
			rr++
		}
		asztal.kellment=1
		asztalok.add(asztal)
		asztalvalaszt(asztal)
	}
	catch(ex:Exception)
	{
		globals.hiba(ex.message + globals.stacktrace(ex))
	}
}

private fun atfedBenne(x:Double, y:Double, a:asztaltypealap):Boolean=y in a.posy..(a.posy+a.meretz) && x in a.posx..(a.posx+a.meretx)

/**
 * Counts as overlap when any corner of either table lies inside the other, edges included, so
 * tables that only touch also overlap.
 */
private fun atfed(a:asztaltypealap, b:asztaltypealap):Boolean=atfedBenne(a.posx, a.posy, b) || atfedBenne(b.posx, b.posy, a) || atfedBenne(a.posx+a.meretx, a.posy, b) || atfedBenne(b.posx+b.meretx, b.posy, a) ||
		atfedBenne(a.posx, a.posy+a.meretz, b) || atfedBenne(b.posx, b.posy+b.meretz, a) || atfedBenne(a.posx+a.meretx, a.posy+a.meretz, b) || atfedBenne(b.posx+b.meretx, b.posy+b.meretz, a)

private fun asztaltorles_Click()
{
	val aktasztal=aktivasztal?:return
	// A table with an open order cannot be deleted; otherwise it is only marked for deletion and
	// saving.
	if(statusok.containsKey(aktasztal.asztalid))
		App.uzenet(this, App.szava("Az asztalon nyitott rendelés van!"), null)
	else
	{
		aktasztal.torlendo=1
		aktasztal.kellment=1
		aktasztal.lathato = false
		asztalvalaszt(null)
	}
}
}
