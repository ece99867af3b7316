/*
 * Shows up to ten saved places from private shared preferences as a list ordered by use count.
 * From the list the user can open a place in SearchActivity, edit it in Plc_Add_Click, delete it,
 * or start adding a new one. Each onResume rebuilds everything: GetXml loads the ten preference
 * slots into plcs sorted by click count, initData turns the non-empty entries into list rows, and
 * drawData binds the rows and installs the tap and long-press handlers. A row's ID is an index
 * into plcs, not a storage slot. WriteXml writes plcs back slot by slot in that sorted order, so
 * every write renumbers the slots to match the list.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plc_Choose extends Activity {

	private ListView listView;
	/**
	 * Rows handed to the adapter; the delete handler removes from it by list position and redraws
	 * without reloading storage.
	 */
	private List<Map<String, Object>> contents;
	/**
	 * Places in descending click order as built by GetXml; row ID values index into it, and
	 * WriteXml persists it entry i to slot i.
	 */
	private List<PLC> plcs = null;
	private String plc;
	/**
	 * Number of stored places whose name is not "0"; counted by initData, lowered on delete, and
	 * checked by place_add against the ten-slot limit.
	 */
	private int ListCount;

	SimpleAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plc_choose);
		listView = (ListView) findViewById(R.id.plc_list);
		plcs = new ArrayList<PLC>();
		ListCount=0;
	}
	
	@Override
	protected void onResume() {
			// Rebuilt on every resume so that edits, additions or deletions made in the screens
			// started from here show up on return.
			if (contents != null) {
				contents.clear();
			}
			contents = this.initData();
			this.drawData(contents);
		super.onResume();
	}

	/**
	 * Rebuilds plcs from the ten stored slots, ordered by click count from highest to lowest, with
	 * ties kept in slot order. plcs is cleared first; afterwards its indexes need not match slot
	 * numbers until WriteXml runs.
	 */
	public void GetXml(){
		ArrayList<PLC> savedplcs = new ArrayList<PLC>();
		plcs.clear();
        // A missing key yields name "0" and zero or false fields, which initData treats as an
        // empty slot.
        SharedPreferences sharedata = getSharedPreferences("awzchooseplc", MODE_PRIVATE);
        //Read the saved records
        for (int i=0;i<10;i++){
        	PLC plc = new PLC();
	        plc.plc = sharedata.getString("plc"+i, "0");
	        plc.lat = sharedata.getInt("plc"+i+"_lat", 0);
	        plc.lng = sharedata.getInt("plc"+i+"_lng", 0);
	        plc.gps = sharedata.getBoolean("plc"+i+"_gps", false);
	        plc.click = sharedata.getInt("plc"+i+"_click", 0);
	        plc.date = sharedata.getString("plc"+i+"_date", "0");
	        savedplcs.add(plc);
        }
        int[] temp = new int[10];
    	for(int i =0;i<savedplcs.size();i++){  
    		temp[i] = savedplcs.get(i).click;
    	}
    	Arrays.sort(temp); 

    	// Order the places by click count, most used first
    	for(int i = temp.length-1; i >= 0; i--){
    		// For each click value from highest down, every saved entry with that value is copied
    		// in slot order. Example: clicks 2, 5, 2 in slots 0 to 2 give slot 1, slot 0, slot 2;
    		// the second 2 in temp then finds no match.
    		for(int j =0;j<savedplcs.size();j++){
    			if(temp[i] == savedplcs.get(j).click){
    				PLC plc = new PLC();
    				plc.plc =savedplcs.get(j).plc;
    				plc.lat =savedplcs.get(j).lat;
    				plc.lng =savedplcs.get(j).lng;
    				plc.gps = savedplcs.get(j).gps;
    				plc.click = savedplcs.get(j).click;
    				plc.date = savedplcs.get(j).date;
    				plcs.add(plc);
    				// Marking the source entry, not the copy, keeps the copied click count intact
    				// while stopping repeat matches.
    				savedplcs.get(j).click = -1;
    			}
    		}
    	}
	}

	/**
	 * Writes plcs entry i into slot i and commits synchronously; slots at or beyond plcs.size()
	 * keep their old values. Because plcs is sorted, this also reorders storage to the displayed
	 * order.
	 */
	public void WriteXml(){
        SharedPreferences.Editor sharedata = getSharedPreferences("awzchooseplc",MODE_PRIVATE).edit();
        if(plcs != null && plcs.size() >0){
	        for( int i = 0; i < plcs.size(); i++)
	        {
	        	sharedata.putString("plc"+i, plcs.get(i).plc);
	        	sharedata.putInt("plc"+i+"_lat", plcs.get(i).lat);
	        	sharedata.putInt("plc"+i+"_lng", plcs.get(i).lng);
	        	sharedata.putBoolean("plc"+i+"_gps", plcs.get(i).gps);
	        	sharedata.putInt("plc"+i+"_click", plcs.get(i).click);
	        	sharedata.putString("plc"+i+"_date", plcs.get(i).date);
	        }
        }
        sharedata.commit();
	}	

	/**
	 * Reloads plcs, then builds one row per entry whose name is not "0", resetting and recounting
	 * ListCount. On any exception it logs, shows a toast and returns the rows built so far.
	 */
	public List<Map<String, Object>> initData() {
		List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
		ListCount = 0;
		try { 
				GetXml();
				int sz = plcs.size();
				if (plcs != null && sz> 0){
					for (int i = 0; i < plcs.size(); i++) {
						Log.i("175-query", "i:"+ i +  " plc:"+ plcs.get(i).plc + " lat：" + plcs.get(i).lat + " lng："+plcs.get(i).lng+ " click:"+ plcs.get(i).click + " date:" + plcs.get(i).date);
						// Name "0" marks an unused or deleted slot.
						if(!"0".equals(plcs.get(i).plc)){
							ListCount+=1;
							Map<String, Object> listemItem = new HashMap<String, Object>();
							listemItem.put("PIC", R.drawable.default_plc_photo);
							String StrPLC = plcs.get(i).plc;
							// Names over 13 characters are cut for display: a 20-character name
							// shows its first 13 characters followed by "...". Only the PLC row
							// value is shortened.
							if(StrPLC.length()>13){
								listemItem.put("PLC", StrPLC.substring(0, 13)+"...");
							}else{
								listemItem.put("PLC", plcs.get(i).plc);
							}
							// ID is the plcs index, which differs from the row position once an
							// empty entry precedes this one; the handlers use it to reach the plcs
							// entry.
							listemItem.put("ID", i);
							listemItem.put("LAT", plcs.get(i).lat);
							listemItem.put("LNG", plcs.get(i).lng);
							listemItem.put("GPS", plcs.get(i).gps);
							// DATE and CLICK hold ready-made display strings with a label prefix,
							// not raw values.
							listemItem.put("DATE", "最近一次使用:"+plcs.get(i).date);
							listemItem.put("CLICK", "使用次数:"+plcs.get(i).click+"次");
							contents.add(listemItem);
						}
			        } 
				}else{
					  Toast.makeText(getApplicationContext(), "没有满足条件的记录,您可以添加新的地点", 
							     Toast.LENGTH_SHORT).show();
				}
		} catch (Exception e) {
			Log.i("168-exception-onCreate:","onCreate");
			Toast.makeText(getApplicationContext(), "载入数据出错 :(",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return contents;
	}

	/**
	 * Binds the rows to a fresh SimpleAdapter and sets the tap and long-press handlers; called
	 * from onResume and again after a delete. Only PIC, PLC, DATE and CLICK are shown, while LAT,
	 * LNG, GPS and ID stay in each row map for the handlers.
	 */
	public void drawData(List<Map<String, Object>> contents) {
		try {
			adapter = new SimpleAdapter(
					Plc_Choose.this,
					contents,
					R.layout.plclistitem,
					new String[] { "PIC" , "PLC" , "DATE" , "CLICK" },
					new int[] { R.id.listitem_pic , R.id.listitem_plc , R.id.listitem_date , R.id.listitem_click });
			listView.setAdapter(adapter);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(final AdapterView<?> arg0, View arg1,
						final int arg2, long arg3) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Plc_Choose.this);  
	                 builder.setTitle("请选择操作")
	                 .setItems(R.array.arrcontent,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
	            			String[] states = getResources().getStringArray(R.array.arrcontent);
	            			// which is the index into arrcontent: 0 opens the place in
	            			// SearchActivity as a tap does, 1 opens it for editing, and 2 deletes
	            			// it after confirmation.
	            			if(which == 0){
	            				Map<String, Object> item = (Map<String, Object>) arg0 .getItemAtPosition(arg2);
	            				int LAT = Integer.parseInt(item.get("LAT").toString());
	            				int LNG = Integer.parseInt(item.get("LNG").toString());
	            				int id = Integer.parseInt(item.get("ID").toString());
	            				String gps = item.get("GPS").toString();
	            				boolean isGPS = false;
	            				if(gps == "false"){
	            					isGPS = false;
	            				}else if (gps == "true"){
	            					isGPS = true;
	            				}
	            				//点击标志+1 更改日期
	            				plcs.get(id).click = plcs.get(id).click+1;
	            				plcs.get(id).date = GetDate();
	            				// Saving here records the use and also rewrites every slot in the
	            				// current plcs order.
	            				WriteXml();
	            				Intent intent = new Intent();
	            		        intent.setClass(Plc_Choose.this, SearchActivity.class);
	            		        Bundle bundle = new Bundle();
	            		        bundle.putInt("Lat", LAT);
	            		        bundle.putInt("Lng", LNG);
	            		        bundle.putBoolean("isGPS", isGPS);
	            		        intent.putExtras(bundle);
	            		        startActivity(intent);
	            			}
	            			if(which == 1){
	            				Map<String, Object> item = (Map<String, Object>) arg0 .getItemAtPosition(arg2);
	            				int id = Integer.parseInt(item.get("ID").toString());
	            				int LAT = Integer.parseInt(item.get("LAT").toString());
	            				int LNG = Integer.parseInt(item.get("LNG").toString());
	            				// The full name is read from plcs because the row's PLC value may
	            				// be shortened.
	            				String Plc = plcs.get(id).plc;
	            				String gps = item.get("GPS").toString();
	            				boolean isGPS = false;
	            				if(gps == "false"){
	            					isGPS = false;
	            				}else if (gps == "true"){
	            					isGPS = true;
	            				}
	            				Intent intent = new Intent();  
	            				intent.setClass(Plc_Choose.this, Plc_Add_Click.class);  
	            		        Bundle bundle = new Bundle();  
	            		        bundle.putInt("ID", id);	
	            		        bundle.putInt("Lat", LAT);
	            		        bundle.putInt("Lng", LNG);
	            		        bundle.putString("Plc", Plc);
	            		        bundle.putBoolean("isGPS", isGPS);
	            		        intent.putExtras(bundle);
	            		        // Plc_Add_Click edits slot id in storage, so storage takes the list's order first.
	            		        WriteXml();
	            		        startActivity(intent);  
	            			}            			
	            			if(which ==2 ){
            					Map<String, Object> item = (Map<String, Object>) arg0 .getItemAtPosition(arg2);
	            				// Declared final so the confirm handler below can use it.
	            				final int id = Integer.parseInt(item.get("ID").toString());
	            				String tit = "是否真的删除常用地点[" + plcs.get(id).plc +"]?";
	            				AlertDialog.Builder builder = new AlertDialog.Builder(Plc_Choose.this); 
	            				builder.setTitle("删除确认\n"+tit)
	            				       .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
	            				           @Override
	            				           public void onClick(DialogInterface dialog, int whichButton) {
	            				        Log.i("359 del plcs id:" , id+"");
	            		                // contents is indexed by list position arg2, while plcs is
	            		                // indexed by id; the two differ when empty entries come
	            		                // earlier in plcs.
	            		                Plc_Choose.this.contents.remove(arg2);
	        	            			// The entry stays in plcs with default values, so its slot
	        	            			// is saved as empty and initData skips it next time.
	        	            			plcs.get(id).plc = "0";
	        	            			plcs.get(id).lat = 0;
	        	            			plcs.get(id).lng = 0;
	        	            			plcs.get(id).gps = false;
	        	            			plcs.get(id).click = 0;
	        	            			plcs.get(id).date = "0";
	        	            			WriteXml();
	        	            			ListCount-=1;
	        	            			// Redraws from the trimmed contents without rereading
	        	            			// storage; the remaining rows' ID values still match plcs
	        	            			// because plcs keeps its length and order.
	        	            			drawData(Plc_Choose.this.contents);
	            		                }}).setNegativeButton("取消", null).show();
	            			}
	                 }}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
       					@Override
       					public void onClick(DialogInterface dialog, int which) {
       					}
					}).show();
					// Returning true reports the long press as handled.
					return true;
				}
			});  

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Map<String, Object> item = (Map<String, Object>) parent .getItemAtPosition(position);

					int LAT = Integer.parseInt(item.get("LAT").toString());
					int LNG = Integer.parseInt(item.get("LNG").toString());
					int iid = Integer.parseInt(item.get("ID").toString());
					String gps = item.get("GPS").toString();
					boolean isGPS = false;
					if(gps == "false"){
						isGPS = false;
					}else if (gps == "true"){
						isGPS = true;
					}
					
					//点击标志+1 更改日期
					plcs.get(iid).click += 1;
					plcs.get(iid).date = GetDate();
					// The new count only affects the ordering at the next resume, when GetXml
					// sorts again.
					WriteXml();
					
					Intent intent = new Intent();
			        intent.setClass(Plc_Choose.this, SearchActivity.class);
			        Bundle bundle = new Bundle();
			        bundle.putInt("Lat", LAT);
			        bundle.putInt("Lng", LNG);
			        bundle.putBoolean("isGPS", isGPS);
			        intent.putExtras(bundle);
			        startActivity(intent);
				}
			});
		} catch (Exception e) {
			Log.i("214-exception-onCreate:","onCreate");
			Toast.makeText(getApplicationContext(), "展现数据出错 :(",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
        // Runs even after an exception above; an empty list only produces a toast.
        if(contents.size() ==0 ){
			Toast.makeText(getApplicationContext(), "没有找到相关记录", 
						    Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Returns the current local date as year, month and day digits. Calendar.MONTH counts from 0,
	 * hence the +1, and a month or day under 10 gets a leading zero, so the fifth of March gives
	 * the year followed by 0305.
	 */
	public String GetDate(){
		Calendar c = Calendar.getInstance();   
		int mYear = c.get(Calendar.YEAR); // 获取当前年份
		int mMonth = c.get(Calendar.MONTH)+1;// 获取当前月份
		String m = ""+ mMonth;
		int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		String d = ""+ mDay;
		if(mMonth<10){
			m = "0"+m;
		}
		if(mDay<10){
			d = "0"+d;
		}
		String date = mYear +""+m +""+d+"";
		return date;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Opens SearchActivity at fixed coordinates with isGPS true, independent of any saved place.
	 */
	public void plc_choose_home(View v){
        Intent intent = new Intent();
        intent.setClass(this, SearchActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("Lat", 35422777);
        bundle.putInt("Lng", 119533333);
        bundle.putBoolean("isGPS", true);
        intent.putExtras(bundle);
        startActivity(intent);
	}
	
	public void locate_back(View v){
		   finish();
	}

	/**
	 * Ten matches the number of slots that GetXml and WriteXml use, so no new place is offered
	 * once every slot is counted as filled.
	 */
	public void place_add(View v){
		if(ListCount>=10){
			  Toast.makeText(getApplicationContext(), "只能保存十个常用地址！请删除某一个不常用的地址再进行添加。", 
				     Toast.LENGTH_SHORT).show();
		}else{
			CharSequence[] items = {"点击地图添加新位置", "从打车记录中选择位置"};
			new AlertDialog.Builder(this) 
			.setTitle("请选择添加方式") 
			.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						Log.i("onClickdialog", "item:"+item);
						// Unlike the edit action, which passes a plcs index, this passes ID -1,
						// name "0" and fixed starting coordinates.
						if(item ==0){
			                Intent intent = new Intent();  
			                intent.setClass(Plc_Choose.this, Plc_Add_Click.class);  
			                Bundle bundle = new Bundle();  
			                bundle.putInt("ID", -1);	
							bundle.putInt("Lat", 35422769);
							bundle.putInt("Lng", 119533325);
							bundle.putString("Plc","0");
							bundle.putBoolean("isGPS", false);
			                intent.putExtras(bundle);  
			                startActivity(intent);  
						}
						// The only extra passed is ACT set to GETPLC.
						if(item ==1){
			                Intent intent = new Intent();  
			                intent.setClass(Plc_Choose.this, Call_History.class);  
			                Bundle bundle = new Bundle();  
			                bundle.putString("ACT","GETPLC");
			                intent.putExtras(bundle);  
			                startActivity(intent);  
						}
					}
				}) 
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
				}
			})
			.show(); 
		}
	   
	}
	
	/**
	 * Starts Plc_Add_Click with no extras, unlike place_add, which passes an ID, coordinates and a
	 * name.
	 */
	public void plc_add_click(View v){
		   Intent intent = new Intent();
		   intent.setClass(this, Plc_Add_Click.class);
		   startActivity(intent);
		}
	/**
	 * Starts Call_History with no extras, unlike place_add, which passes an ACT value.
	 */
	public void plc_add_history(View v){
		   Intent intent = new Intent();
		   intent.setClass(this, Call_History.class);
		   startActivity(intent);
		}
}
