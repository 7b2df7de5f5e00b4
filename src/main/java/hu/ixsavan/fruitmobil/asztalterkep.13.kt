package hu.ixsavan.fruitmobil

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hu.ixsavan.fruitmobil.App.Companion.szava

class asztalterkep:FruitForm(){

  /**
   * A snapshot-state list, so changes to it recompose the VIP list below.
   */
  private val viplista = mutableStateListOf <viptype>()
  class viptype (val ugyfelid:Long,val nev:String,val pinkod:String)
private fun nincsszerviz_SelectionChange(nn:Int){
    // With no active table this returns before touching the form field, so the form value and the
    // table never drift apart.
    val asztal=aktivasztal ?: return
    nincsszerviz=nn
   asztal.nincsszerviz=nn
    // Every edit to the table sets kellment to 1, as the VIP pick below does too.
    asztal.kellment=1
}
  @Composable
  private fun meretsor(cimke:String,minusz:()->Unit,plusz:()->Unit){
    Row(Modifier.fillMaxWidth().padding(top=5.dp),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically,){
      Text(text=cimke,Modifier.weight(1f),fontSize=16.sp,fontWeight=FontWeight.Bold,color=fruitszin.sotetszurke)
      // Both buttons are disabled while no table is active; the callbacks still run only when
      // enabled.
      FeketeGomb("-",aktivasztal!=null,80,40,false,0,true,false,false,false,false,false,false){minusz()}
      Spacer(Modifier.width(5.dp))
      FeketeGomb("+",aktivasztal!=null,80,40,false,0,true,false,false,false,false,false,false){plusz()}
      }
  }
@Composable  
private fun asztalszerk2(){
  Column(Modifier.fillMaxSize().padding(horizontal=5.dp),Arrangement.Top,Alignment.Start){
    bevitelimezo ("",vipkereso,Modifier.fillMaxWidth(),placeholdertext=szava("Keresés"),tAlign=TextAlign.End,ikon=hu.ixsavan.fruitmobil.R.drawable.szurimage,onchange={vipkereso=it})
    // accent-insensitive, case-insensitive search on the VIP names
    val s = globals.ekezetcsere(vipkereso).lowercase().trim()
    // An empty search keeps every VIP; the filtered result is copied into a fresh list for this
    // composition.
    val list: List<viptype> = ArrayList<viptype>(viplista.filter { if(s.isEmpty())true else  (globals.ekezetcsere(it.nev).lowercase().contains(s)) })
  LazyColumn(Modifier.fillMaxSize()){
    items(list){vip->
      Row(Modifier.padding(5.dp).fillMaxWidth(1f),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically){
        com.google.accompanist.flowlayout.FlowRow(Modifier.clickable {
         // Tapping a VIP with no active table does nothing; otherwise the table takes that VIP's
         // id and name.
         var asztal=aktivasztal
          if(asztal!=null){
            with(asztal){
            ugyfelid=vip.ugyfelid
            nevvip=vip.nev
              kellment=1
            }
          }
        }.padding(5.dp)){
        com.google.accompanist.flowlayout.FlowRow(){
          Text(text=szava("vipszám")+":",fontSize=16.sp,fontWeight=FontWeight.Bold,color=fruitszin.sotetszurke)
          Text(vip.pinkod,Modifier.background(fruitszin.vilszurke).padding(3.dp),fontSize=16.sp,fontWeight=FontWeight.Bold,color=fruitszin.sotetszurke)
        }
        Text(text=szava("Név")+": "+vip.nev,fontSize=16.sp,fontWeight=FontWeight.Bold,color=fruitszin.sotetszurke)
        }
      }
    }
  }
}
}
}
