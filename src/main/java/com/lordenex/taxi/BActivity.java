/*
 * Manages a list of up to ten saved places, kept in the "awzchooseplc" preferences as slots
 * "plc0".."plc9", each with _lat, _lng, _gps, _click and _date keys. On every resume, initData
 * calls GetXml, which loads all ten slots into plcs sorted by click count with the highest first.
 * It then builds one row map for each non-empty slot, and drawData binds those rows and wires tap
 * and long-press actions. Choosing a place raises its count, stamps today's date, saves and opens
 * SearchActivity with the place's coordinates. Deleting a place blanks its slot. WriteXml stores
 * plcs by list position, so saving after GetXml rewrites the slots in sorted order.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BActivity extends Activity {

	private List<PLC> plcs = null;
	
	private ListView listView;
	private int ListCount;
	private String plc;	
	/**
	 * Loads the ten slots into plcs in stored order, unsorted, and logs each one. plcs must
	 * already exist, since it is cleared first.
	 */
	public void GetXml0()
	{
		 
		plcs.clear();
		
		
		 SharedPreferences sharedata = getSharedPreferences("awzchooseplc", MODE_PRIVATE);
		 
		  
		 for(int i=0;i<10;i++)
		 {
		
			   PLC plc  = new PLC();
			   
			   
			   // The string "0" marks an empty slot. Missing numeric keys read as 0 and a missing
			   // gps key as false.
			   plc.plc=sharedata.getString("plc"+i, "0");	
		    	plc.lat=sharedata.getInt("plc"+i+"_lat", 0);	
		    	plc.lng=sharedata.getInt("plc"+i+"_lng", 0);	
		    	plc.gps=sharedata.getBoolean("plc"+i+"_gps", false);	
		    	plc.click=sharedata.getInt("plc"+i+"_click", 0);	
		 		plc.date=sharedata.getString("plc"+i+"_date", "0");	
		 		
		 		plcs.add(plc);
		 
		 
		 }
		 
		 for(int i=0;i<plcs.size();i++)
		 {
			 Log.i("141-BActivity read xml ok", "i:"+i
					 				 +" plc:"+plcs.get(i).plc
					 				  +" lat："+plcs.get(i).lat
					 				+" lng："+plcs.get(i).lng
					 				+" click:"+plcs.get(i).click
					 				+" date:"+plcs.get(i).date
					 );
		 }
 
	}	

public void GetXml()
{
	 // plcs0 holds the slots in stored order, and plcs is rebuilt from it in click order.
	 ArrayList<PLC> plcs0 = new ArrayList<PLC>();;
	 plcs.clear();
	
	
	 SharedPreferences sharedata = getSharedPreferences("awzchooseplc", MODE_PRIVATE);
	 
	  
	 for(int i=0;i<10;i++)
	 {
	
		   PLC plc  = new PLC();
		   
		   
		   plc.plc=sharedata.getString("plc"+i, "0");	
	    	plc.lat=sharedata.getInt("plc"+i+"_lat", 0);	
	    	plc.lng=sharedata.getInt("plc"+i+"_lng", 0);	
	    	plc.gps=sharedata.getBoolean("plc"+i+"_gps", false);	
	    	plc.click=sharedata.getInt("plc"+i+"_click", 0);	
	 		plc.date=sharedata.getString("plc"+i+"_date", "0");	
	 		
	 		plcs0.add(plc);
	 
	 
	 }
	 
	// Sized for the fixed ten slots.
	int arr[]= new int[10];
	for(int i=0;i<plcs0.size();i++)
	{
		arr[i]=plcs0.get(i).click;
	}
	
	// The sort is ascending, and the loop below walks it from the end, giving descending click
	// counts.
	Arrays.sort(arr);
	
	
	// For each count, every slot with that count is copied into plcs and then marked -1 so it is
	// not picked again. Example: slots 2 and 4 have 5 clicks, slot 7 has 2, the rest 0. The first
	// 5 appends slots 2 and 4, the second 5 matches nothing, 2 appends slot 7, and the first 0
	// appends 0,1,3,5,6,8,9. Ties keep stored order, and plcs ends with all ten slots.
	for(int i=arr.length-1;i>=0;i--)
	{
	   for(int j=0;j<plcs0.size();j++)
	   {
	     if(arr[i] == plcs0.get(j).click )
	     {
	    	    PLC plc  = new PLC();
	    	    
	    	    plc.plc=plcs0.get(j).plc;
	    	    plc.lat=plcs0.get(j).lat;
	    	    plc.lng=plcs0.get(j).lng;
	    	    plc.gps=plcs0.get(j).gps;
	    	    // The click count is copied before the -1 mark, so plcs keeps the real count.
	    	    plc.click=plcs0.get(j).click;
	    	    plc.date=plcs0.get(j).date;
	    	    plcs.add(plc);
	    	    plcs0.get(j).click=-1;//避免重复选取
	     }
	     
	     
	   }
	   
	
	   
	}
	

	 
}
	
	public void WriteXml()
	{
		
         SharedPreferences.Editor sharedata = getSharedPreferences("awzchooseplc", MODE_PRIVATE).edit();
         
         // The guard covers only the loop. With an empty or null list nothing is written, but
         // commit still runs.
         if( plcs !=null && plcs.size()>0 ) 	
        for(int i=0;i<plcs.size();i++)
         {
     		 // The key index is the position in plcs, not the slot the entry was loaded from, so
     		 // the storage order follows the list.
     		 sharedata.putString("plc"+i, plcs.get(i).plc);

     		 sharedata.putInt("plc"+i+"_lat", plcs.get(i).lat);
     		 sharedata.putInt("plc"+i+"_lng", plcs.get(i).lng);
     		 sharedata.putBoolean("plc"+i+"_gps", plcs.get(i).gps);

     		 sharedata.putInt("plc"+i+"_click", plcs.get(i).click);
     		 sharedata.putString("plc"+i+"_date", plcs.get(i).date);
     		 
     		
         }
      
         
         
        
        
         // commit writes synchronously, so the new values are on disk before the next screen
         // starts.
         sharedata.commit();


}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Same two-press exit as the menu screen. The static timer and flag belong to this
			// class, so they are separate from the menu screen's copies.
			if(isExit == false){
				isExit = true;
				Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
				tExit.schedule(new ExitTask(), 2000);
				
			}else{
				SharedPreferences sharedata = getSharedPreferences("awztaxi", MODE_PRIVATE);
				boolean PushSrvAutoRun = sharedata.getBoolean("PushSrvAutoRun", false);
				if(!PushSrvAutoRun){
					JPushInterface.stopPush(getApplicationContext());//若未开启后台推送，退出时停止推送服务。
				}
				this.finish();
				System.exit(0);
			}
		}
		
		return false;
	}
	static Timer tExit = new Timer(); 
	private static Boolean isExit = false;
	
	class ExitTask extends TimerTask {

		@Override
		public void run() {
			isExit = false;
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.b_active);		
		listView = (ListView)findViewById(R.id.plc_list);
		
		
		 // plcs is created here, before onResume's first call to GetXml, which clears it.
		 plcs = new ArrayList<PLC>();
		 
		 ListCount=0;
		
	}
	private List<Map<String, Object>> contents;
    SimpleAdapter adapter;
    
	@Override
	protected void onResume() {
		
		// Clears the list the current adapter still wraps before a new list replaces it.
		if(contents !=null)contents.clear();	
		contents = initData();
		drawData(contents);
		
		super.onResume();
	}
	  public List<Map<String, Object>> initData() {
		  
		  List<Map<String, Object> > contents = new ArrayList<Map<String,Object>>();

		  // ListCount counts only non-empty rows. place_add uses it to enforce the ten-place
		  // limit.
		  ListCount=0;
		  try{
			GetXml();
			
			int sz=plcs.size();
			
			if(plcs !=null && sz >0  )
			{
			 for(int i=0;i<plcs.size();i++)
			 {
				 Log.i("175-query", "i:"+i
		 				+" plc"+":"+plcs.get(i).plc
				 		 +" lat："+plcs.get(i).lat
						+" lng："+plcs.get(i).lng
						+" click:"+plcs.get(i).click
						+" date:"+plcs.get(i).date
		 		  );
			
				 // Empty slots are skipped, so the row position and ID can differ. For example, if
				 // entry 1 is empty, the rows hold IDs 0, 2, 3 and so on.
				 if("0".equals(plcs.get(i).plc))continue;
				
				 ListCount=ListCount+1;
				 
				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("PIC", R.drawable.default_plc_photo);
				
				String StrPLC=plcs.get(i).plc;
				
				// For a 20-character name, the row gets the first 13 characters followed by "...".
				if(StrPLC.length()>13)
				{
					// Only the row shows this; option 1 passes the full name from plcs.
					map.put("PLC", StrPLC.substring(0,13)+"...");
				}
				else
				{
					map.put("PLC", StrPLC);
				}

				// ID is the index into plcs in its current sorted order. The listeners use it to
				// reach the full entry.
				map.put("ID", i);
				map.put("LAT", plcs.get(i).lat);
				map.put("LNG", plcs.get(i).lng);
				map.put("GPS", plcs.get(i).gps);
				// DATE and CLICK carry labelled display text. Code that needs the raw count or
				// date reads plcs by ID instead.
				map.put("DATE", "最近一次使用:"+plcs.get(i).date);
				map.put("CLICK", "使用次数:"+plcs.get(i).click+"次  ");
			
				contents.add(map);
			
			 }	
		 }
			
		 else//if plcs==null || sz==0
		 { 
		     Toast.makeText(getApplicationContext(), "没有满足条件的记录,您可以添加新的地点", Toast.LENGTH_SHORT).show();
             
		 }
			
		}catch(Exception e)
		  {	
			 Log.i("168-exception-onCreate:",	"onCreate");	 
			 Toast.makeText(getApplicationContext(), "载入数据出错 :(", Toast.LENGTH_SHORT).show();
			 e.printStackTrace();	
		
		  }
       
		  return contents;
	
	  } 
	  
	  
      public void drawData(final List<Map<String, Object>> contents)
	  {
          
          
    	  try{
	        // The adapter shows only PIC, PLC, DATE and CLICK. LAT, LNG, ID and GPS stay in each
	        // map for the listeners to read back.
	        adapter = new SimpleAdapter(BActivity.this,contents,R.layout.plclistitem,
	        		new String[] { "PIC", "PLC", "DATE","CLICK"}, 
	        		new int[] {R.id.listitem_pic,R.id.listitem_plc, R.id.listitem_date,R.id.listitem_click});
	        
	       listView.setAdapter(adapter);

		    // New listeners replace the old ones each time drawData runs.
		    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
		   	
				@Override
				public boolean onItemLongClick(
						final AdapterView<?> arg0,
						View arg1,
						final int arg2,
						long arg3) {
					
					new AlertDialog.Builder(BActivity.this)
		            .setTitle("请选择操作")
		            .setItems( R.array.arrcontent, new DialogInterface.OnClickListener() {
		   
		                public void onClick(DialogInterface dialog, int which) {		                   
		                	String[] acontent = getResources().getStringArray(R.array.arrcontent);
	                		
		                	// which is the chosen entry's position in R.array.arrcontent: 0
		                	// searches, 1 edits, 2 deletes.
		                	if(which == 0)
		                    {
		                	
		                	       // getItemAtPosition returns the row map, because the adapter's
		                	       // data is the contents list.
		                	       Map<String,Object> item=(Map<String, Object>) arg0.getItemAtPosition(arg2); 
		                   			
			                    	 // The map holds Objects, so each value goes through toString
			                    	 // and is parsed back.
			                    	 int LAT=Integer.parseInt(item.get("LAT").toString());
				   				     int LNG=Integer.parseInt(item.get("LNG").toString());
				   				     int ID=Integer.parseInt(item.get("ID").toString());
				   				     boolean isGPS =Boolean.valueOf(item.get("GPS").toString());
						   				
				   			         // The count and date change in plcs by ID. The on-screen
				   			         // order is not re-sorted until the next onResume reloads.
				   			         plcs.get(ID).click=plcs.get(ID).click+1;
						   	         plcs.get(ID).date=GetDate();;
				   			
						   			 WriteXml();
						   			 
						   			 
					                Intent intent=new Intent();
					    			intent.setClass(BActivity.this, SearchActivity.class);
					    			
					                Bundle bundle=new Bundle();
						 			bundle.putInt("Lat",LAT);
						 			bundle.putInt("Lng",LNG);
						 			bundle.putBoolean("isGPS",isGPS);
						 			intent.putExtras(bundle);
						 		
						 			startActivity(intent);
		                    
		                    	
		                    }
		                    
		                 if(which==1)
		                 {
		                	 Map<String,Object> item=(Map<String, Object>) arg0.getItemAtPosition(arg2); 
		                
	                    	 int ID=Integer.parseInt(item.get("ID").toString());	
		                			
		                	 int LAT=Integer.parseInt(item.get("LAT").toString());
			   				 int LNG=Integer.parseInt(item.get("LNG").toString());
			   				
			   				 String Plc=plcs.get(ID).plc;
				   				    
			   				 boolean isGPS =Boolean.valueOf(item.get("GPS").toString());

		 	                 Intent intent=new Intent();
		 	    			 intent.setClass(BActivity.this, Plc_Add_Click.class);
		 	    			
		 	                Bundle bundle=new Bundle();
		 		 			bundle.putInt("ID",ID);
		 		 			bundle.putInt("Lat",LAT);
		 		 			bundle.putInt("Lng",LNG);
		 		 			bundle.putString("Plc",Plc);
		 		 			bundle.putBoolean("isGPS",isGPS);
		 		 			
		 		 			
		 		 			
		 		 			intent.putExtras(bundle);
		 		 			// Plc_Add_Click edits slot ID in storage, so storage takes the list's order first.
		 		 			WriteXml();
		 		 			startActivity(intent);
							   			 
					  }
			
		                 if(which==2)
		                 {
		                	 // Made final so the nested confirm listener can use them.
		                	 final Map<String,Object> item=(Map<String, Object>) arg0.getItemAtPosition(arg2); 
					
	                    	 final  int ID=Integer.parseInt(item.get("ID").toString());	
	                	 
		                	 //先提示后取caozuo

		                		 
		   				     
		   				     String tit="是否真的删除常用地点["+plcs.get(ID).plc+"]?";  
		                	
		   				  AlertDialog.Builder builder = new AlertDialog.Builder(BActivity.this);
					        
					        builder.setTitle("删除确认"+"\n"+tit) 
					                .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
					                    @Override  
					                    public void onClick(DialogInterface dialog, int which) {
					                      //删除记录、//刷新列表
					                		
					                		 Log.i("359 del plcs id:", ""+ID);                                       
						                	 // Removes the row by its position from the list the
						                	 // adapter wraps. drawData then binds a new adapter to
						                	 // that same list.
						                	 BActivity.this.contents.remove(arg2);
											 
							   				 // Resets the slot to the same defaults GetXml uses
							   				 // for missing keys, so the slot reads as empty on the
							   				 // next load.
							   				 plcs.get(ID).plc="0";
							   				 plcs.get(ID).lat=0;
							   				 plcs.get(ID).lng=0;
							   				 plcs.get(ID).gps=false;
							   				 plcs.get(ID).click=0;
							   				 plcs.get(ID).date="0";
							   				
							   		         WriteXml();
						   				
						                	 // Frees one place for place_add's ten-place limit.
						                	 ListCount=ListCount-1;
						                	
						                	 drawData(BActivity.this.contents);
						                	 
					                              
					                } 
					            })
					                
					                .setNegativeButton("取消", null)  
					                .show();  ;
		                  
					
						  }
					}
			            })		            
		            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		        
		                public void onClick(DialogInterface dialog, int which) {
		                  /* User clicked Cancel */
		                }
		            })
		            .show();
					
					return true;
					
				}
				
		});
		    
            // A plain tap does the same as option 0 of the long-press menu: it raises the count,
            // stamps the date, saves and opens the search.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                   
	            	
            		@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos,
							long id) 
					{
				
				       Toast.makeText(getApplicationContext(), "正在查找附近车辆", Toast.LENGTH_SHORT).show();
				    
                    	Map<String,Object> item=(Map<String, Object>) parent.getItemAtPosition(pos);
                   			
	                    	 int LAT=Integer.parseInt(item.get("LAT").toString());
		   				     int LNG=Integer.parseInt(item.get("LNG").toString());
		   				     int iid=Integer.parseInt(item.get("ID").toString());
		   				     
		   				     boolean isGPS =Boolean.valueOf(item.get("GPS").toString());
		   			         plcs.get(iid).click=plcs.get(iid).click+1;
		   			         plcs.get(iid).date=GetDate();;
				   			
				   			 WriteXml();
				   			 
				   			Intent intent=new Intent();
			    			intent.setClass(BActivity.this, SearchActivity.class);
			    			
			                Bundle bundle=new Bundle();
				 			bundle.putInt("Lat",LAT);
				 			bundle.putInt("Lng",LNG);
				 			bundle.putBoolean("isGPS",isGPS);
				 			intent.putExtras(bundle);
				 		
				 			startActivity(intent);
				 			
		         	 }

           });    
		    
	}catch(Exception e)
	{	
		
		Log.i("214-exception-onCreate:",	"onCreate");	
		 
		   Toast.makeText(getApplicationContext(), "展现数据出错 :(", Toast.LENGTH_SHORT).show();
		    
		    e.printStackTrace();	
	
	    }
    		
    // This check runs even after a failure in the try block, and it tests the list that was passed
    // in.
    if (contents.size() ==0)
    {
    	Toast.makeText(getApplicationContext(), "没有找到相关记录", Toast.LENGTH_SHORT).show();
    }		
	    
  }
  
  /**
   * Builds a yyyyMMdd string. Calendar.MONTH counts from zero, hence the +1, and single digits get
   * a leading zero, so month 3 and day 5 become "03" and "05".
   */
  public String GetDate()
  {
	    Calendar c = Calendar.getInstance();
	    int mYear = c.get(Calendar.YEAR); // 获取当前年份
	   	
	 	    int mMonth = c.get(Calendar.MONTH)+1;// 获取当前月份
	 	    String m=""+mMonth;
	 	   
	 	    int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
	 	    String d=""+mDay;
	 	  
	 	    if(mMonth <10)m="0"+m;
	 	    if(mDay <10)d="0"+d; 
	 	    
			String date=mYear+m+d;
  
 
 return date;
  }
	  
	@Override
	protected void onPause() {
		
		super.onPause();


	}
	
	/**
	 * Opens the search at coordinates fixed in code rather than at a saved slot.
	 */
	public void plc_choose_home(View v)
	{		 		
		        Intent intent=new Intent();
			    intent.setClass(this, SearchActivity.class);

                Bundle bundle=new Bundle();
	 			bundle.putInt("Lat",35422777);
	 			bundle.putInt("Lng",119533333);
	 			bundle.putBoolean("isGPS",true);
	 			intent.putExtras(bundle);
	 			startActivity(intent);		
		
	}
	
	public void plc_choose_company(View v)
	{				
        Intent intent=new Intent();
	    intent.setClass(this, SearchActivity.class);

        Bundle bundle=new Bundle();
		bundle.putInt("Lat",35445067);
		bundle.putInt("Lng",119529322);
		 bundle.putBoolean("isGPS",true);
		intent.putExtras(bundle);
		
		startActivity(intent);
		
	}
	
	public void place_add(View v)
	{						 		
		
		// ListCount is set in initData and lowered on delete, so this counts the rows currently
		// shown.
		if(ListCount >=10)
			Toast.makeText(getApplicationContext(), "只能保存十个常用地址！请删除某一个不常用的地址再进行添加。", Toast.LENGTH_SHORT).show();		
		else
        {
				    final CharSequence[] items = {"点击地图添加新位置","从打车记录中选择位置"};

					new AlertDialog.Builder(this)
											  .setTitle("请选择添加方式")
											  .setItems(items, new DialogInterface.OnClickListener(){
													public void onClick(DialogInterface dialog, int item) {
														Log.i("onClickdialog", "item:"+item);
														if(item==0)
														{
														   Intent intent=new Intent();
										    			   intent.setClass(BActivity.this, Plc_Add_Click.class);
										    			
										                   Bundle bundle=new Bundle();
											 			   // ID -1 lies outside the slot range 0–9 that the
											 			   // edit option sends, and Plc "0" is the empty-slot
											 			   // marker.
											 			   bundle.putInt("ID",-1);
											 			   bundle.putInt("Lat",35422769);
											 			   bundle.putInt("Lng",119533325);
											 			   bundle.putString("Plc","0");
											 			   bundle.putBoolean("isGPS",false);
											 			   intent.putExtras(bundle);
											 		
											 			   startActivity(intent);
														}
														
														if(item==1)
														{
															
														   Intent intent=new Intent();
										    			   intent.setClass(BActivity.this, Call_History.class);
                                                           Bundle bundle=new Bundle();
											 			   // ACT "GETPLC" is the only extra sent to
											 			   // Call_History here. plc_add_history starts it with
											 			   // no extras.
											 			   bundle.putString("ACT","GETPLC");

											 			   intent.putExtras(bundle);
											 		
											 			   startActivity(intent);
															      						        
														}
													}
												})
					 			                 .setNegativeButton("取消", new DialogInterface.OnClickListener() { 
					 			                    
						 							public void onClick(DialogInterface d, int which) {
						 								d.dismiss();
						 							}
						 						})
												 .show();
 	    
											
			
			   
		}
		
	}
	
	/**
	 * Starts Plc_Add_Click with no extras, unlike place_add, which sends ID, coordinates, name and
	 * GPS.
	 */
	public void plc_add_click(View v)
	{						 		
		
		        Intent intent=new Intent();
			    intent.setClass(this, Plc_Add_Click.class);
			  
               
			 			startActivity(intent);
		
	}

	public void plc_add_history(View v)
	{						 		
		
		        Intent intent=new Intent();
			    intent.setClass(this,Call_History.class);
			   
                 			 			
			 			startActivity(intent);
		
	}
	
   
}
