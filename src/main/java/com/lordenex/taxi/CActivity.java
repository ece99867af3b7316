/*
 * Shows the ride history stored in the "awzhistory" preferences as a list, newest first, and lets
 * the user act on each record. onResume runs initData, which calls GetXml to load ten stored slots
 * into hiss and sort them by their yyyyMMdd date, then turns each named record into a row map.
 * drawData binds those rows and wires the tap and long-press handlers. The handlers can reopen
 * SearchActivity at a record's coordinates, rename or rate it, post a rating to the server, or
 * copy it into the ten-slot saved places ("awzchooseplc") or saved cars ("awzdrivers") stores.
 * Every edit to hiss is committed with WriteXml before the list is rebuilt, because rebuilding
 * reloads from preferences.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CActivity extends Activity {
	
	private ListView listView;
	SimpleAdapter adapter;
	Bundle bundle; 

	/**
	 * Number of rows actually shown, meaning records whose name is not "0". Each initData call
	 * resets it to zero.
	 */
	private int ListCount;  
	/**
	 * Row maps currently bound to the adapter. They are replaced on every resume and after a
	 * rename or a rating.
	 */
	private List<Map<String, Object>> contents ;
	/**
	 * Chooses what a plain tap does in onItemClick. "GETPLC" saves the place, "GETDRV" saves the
	 * car, and any other value, null included, opens SearchActivity.
	 */
	String ACT;

	/**
	 * History records sorted newest first by GetXml. The "ID" value of each row is an index into
	 * this list.
	 */
	private List<HIS> hiss = null;
	/**
	 * Ten saved-place slots loaded by GetPlcXml and filled by PostToSrv.
	 */
	private List<PLC> plcs = null;
	/**
	 * Ten saved-car slots loaded by GetDrvXml and filled by PostToDrv.
	 */
	private List<DRV> drvs = null;
	
	/**
	 * Static so the flag is shared with ExitTask. It stays true for two seconds after the first
	 * back press.
	 */
	private static Boolean isExit = false;
		
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 

		// Back works as a double press: the first press arms isExit and shows a hint, and a second
		// press while it is still true exits.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	if (isExit == false) { 
        		isExit = true; // 准备退出 
        		Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show(); 

        		// ExitTask clears the flag after 2000 ms, so the second press must come within
        		// that window.
        		tExit.schedule(new ExitTask(), 2000); 
        	} 
        	else { 
	    		SharedPreferences TaxiSharedata = getSharedPreferences("awztaxi", MODE_PRIVATE);
	    		// A missing key reads as false, so the push service is stopped unless
	    		// PushSrvAutoRun was explicitly saved as true.
	    		Boolean PushSrvAutoRun = TaxiSharedata.getBoolean("PushSrvAutoRun", false);
	    		if (PushSrvAutoRun==false)
	    		{
	    			JPushInterface.stopPush(getApplicationContext()); 
	    		}

        		finish();
        		// System.exit ends the whole process, not just this activity.
        		System.exit(0);        		        		
        	} 
    	}
		return false; 
	} 

	/**
	 * One static Timer, and so one timer thread, serves every exit countdown.
	 */
	static Timer tExit = new Timer(); 
    class ExitTask extends TimerTask { 

            @Override 
            public void run() { 
            isExit = false; // 取消退出 
            } 
    }; 		

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_active);
		
		// The three lists are created once here. The Get* methods clear and refill them rather
		// than replace them, so these references stay valid.
		listView = (ListView)findViewById(R.id.plc_list);
		hiss = new ArrayList<HIS>(); // 记录列表
		plcs = new ArrayList<PLC>(); // 地点列表
		drvs = new ArrayList<DRV>(); // 出租车列表
		ListCount = 0;

	}

	@Override
	protected void onResume() {
		// The old rows are cleared before initData builds a fresh list from the committed
		// preferences.
		if(contents != null) contents.clear();

		contents = initData();
		drawData(contents);

		super.onResume();
	}		
	
	public void GetXml()
	{
		// Reads slots 0 to 9 in slot order into hiss0. An unused slot comes back with "0" as its
		// name and date.
		List<HIS> hiss0 = new ArrayList<HIS>();
		HIS his;
		// Cleared first because the sorted records are appended below.
		hiss.clear(); //清除hiss[]
		
		SharedPreferences sharedata = getSharedPreferences("awzhistory", MODE_PRIVATE);
		int i;
		// The slot count is fixed at ten, so hiss0 always holds ten entries and fits the
		// ten-element arr.
		for (i=0;i<10;i++)
		{
			his = new HIS();
			his.plc = sharedata.getString("plc"+i, "0");
			his.lat = sharedata.getInt("his"+i+"_lat", 0); 
			his.lng = sharedata.getInt("his"+i+"_lng", 0); 
			his.gps = sharedata.getBoolean("his"+i+"_gps", false); 
			his.star = sharedata.getFloat("his"+i+"_star", 0); 
			his.date = sharedata.getString("his"+i+"_date", "0");
			his.driver = sharedata.getString("driver"+i, "0");
			his.mob = sharedata.getString("driver"+i+"_mob", "0");
			his.taxi = sharedata.getString("taxi"+i, "0");
			hiss0.add(his);// 读入
		}
		Log.i("101-CActivity","hiss0.size():"+hiss0.size());
		if (hiss0!=null && hiss0.size()>0)
		{
			for (i=0;i<hiss0.size();i++)
			{
				Log.i("104-CActivity read xml ok","i:"+i
						+" hiss0:"+hiss0.get(i).plc
						+" lat："+hiss0.get(i).lat
						+" lng："+hiss0.get(i).lng
						+" star:"+hiss0.get(i).star
						+" date:"+hiss0.get(i).date
						+" driver:"+hiss0.get(i).driver
						+" mob:"+hiss0.get(i).mob
						+" taxi:"+hiss0.get(i).taxi
						);
			}// 显示读入的所有hiss
			int[] arr=new int[10]; //最新的hiss排在前面
			for (i=0;i<hiss0.size();i++)
			{
				// Each date must be an integer string, and unused slots parse as 0 and sort last.
				// A non-numeric date throws NumberFormatException, which reaches the catch in
				// initData.
				arr[i]=Integer.parseInt(hiss0.get(i).date) ; 
			} //读入所有date
			Arrays.sort(arr); //从小到大排列
			
			// Walks the sorted dates from largest to smallest and appends every slot that matches.
			// For example, dates 5, 9 and 5 sort to 5, 5, 9. The pass for 9 adds that slot first,
			// and the first pass for 5 adds both 5 slots.
			for (i=arr.length-1;i>=0;i--) // 倒叙填充[hiss]
			{
				for (int j=0;j<hiss0.size();j++) // 读入hiss0取得信息
				{
					if (arr[i]==Integer.parseInt(hiss0.get(j).date)) 
					{
						his = new HIS();
						his.plc = hiss0.get(j).plc; 
						his.lat = hiss0.get(j).lat; 
						his.lng = hiss0.get(j).lng; 
						his.gps = hiss0.get(j).gps; 
						his.star = hiss0.get(j).star; 
						his.date = hiss0.get(j).date;
						his.driver = hiss0.get(j).driver;
						his.mob = hiss0.get(j).mob;
						his.taxi = hiss0.get(j).taxi;
						hiss.add(his);// 读入hiss
						// Marking a copied slot as -1 makes the second pass for 5 find nothing, so
						// each slot is added once. Only hiss0 changes; the copy in hiss keeps its
						// real date.
						hiss0.get(j).date="-1"; //避免重复读入，暂时改为-1
					}
				}
			}
			
			for (i=0;i<hiss.size();i++)
			{
				Log.i("133-CActivity sort ok","i:"+i
						+" hiss:"+hiss.get(i).plc
						+" lat："+hiss.get(i).lat
						+" lng："+hiss.get(i).lng
						+" star:"+hiss.get(i).star
						+" date:"+hiss.get(i).date
						+" driver:"+hiss.get(i).driver
						+" mob:"+hiss.get(i).mob
						+" taxi:"+hiss.get(i).taxi
						);
			}// 显示所有hiss
			
		} 
	}

	/**
	 * Writes hiss back by position, so slot i receives the i-th newest record and the stored order
	 * follows the sort. Slots at or past hiss.size() keep their stored values.
	 */
	public void WriteXml()
	{
		SharedPreferences sharedata = getSharedPreferences("awzhistory", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();
		int i;

		if (hiss!=null && hiss.size()>0)
		{
			for (i=0;i<hiss.size();i++)
			{
				editor.putString("plc"+i, hiss.get(i).plc); 
				editor.putInt("his"+i+"_lat", hiss.get(i).lat); 
				editor.putInt("his"+i+"_lng", hiss.get(i).lng); 
				editor.putBoolean("his"+i+"_gps", hiss.get(i).gps); 
				editor.putFloat("his"+i+"_star", hiss.get(i).star); 
				editor.putString("his"+i+"_date", hiss.get(i).date); 
				editor.putString("driver"+i, hiss.get(i).driver); 
				editor.putString("driver"+i+"_mob", hiss.get(i).mob); 
				editor.putString("taxi"+i, hiss.get(i).taxi); 
			}
		}
		// commit applies the edits before returning, so a GetXml called right afterwards reads the
		// new values.
		editor.commit();
		
	}
	
	/**
	 * Reloads history through GetXml and returns one row map per named record. Any exception is
	 * caught here, and the rows built so far are returned.
	 */
	public List<Map<String, Object>> initData(){

		
		List<Map<String, Object>> contents = new ArrayList<Map<String,Object>>();

		ListCount = 0;

		try{
			GetXml();
			int sz = hiss.size();
			if (hiss !=null && sz>0)
			{
				for (int i=0;i<hiss.size();i++)
				{
					// Slots still named "0" are empty and get no row.
					if (!"0".equals(hiss.get(i).plc))
					{
						ListCount++;
						Map<String, Object> map = new HashMap<String, Object>();
						
						map.put("PIC", R.drawable.star);
						
						String StrPLC; 
						StrPLC=hiss.get(i).plc;
						// Names longer than 9 characters are shown as their first 9 plus "...", so
						// a 12-character name becomes 9 characters and "...". The PLC key holds
						// this shortened text for display; the rename and save actions read hiss.
						if (StrPLC.length()>9) {
				            StrPLC=StrPLC.substring(0, 9) + "...";
						}
						map.put("PLC", StrPLC);
						
						// The row stores the hiss index, which can differ from the list position
						// because unnamed slots are skipped. The handlers use ID, not position, to
						// reach hiss.
						map.put("ID", i);
						map.put("LAT", hiss.get(i).lat);
						map.put("LNG", hiss.get(i).lng);
						// The DATE, STAR, MOB and CARNO keys hold display text with labels. The
						// PRV keys below hold the raw values that the handlers parse and send.
						map.put("DATE", "乘车时间:"+hiss.get(i).date+" 点击在此处找车");
						map.put("STAR", "评价:"+hiss.get(i).star+"星");
						map.put("DRIVER", "");
						map.put("MOB", "手机:"+hiss.get(i).mob);
						map.put("CARNO", "车号:"+hiss.get(i).taxi);
						
						map.put("PRVDATE", hiss.get(i).date);
						map.put("PRVSTAR", hiss.get(i).star);
						map.put("PRVDRIVER", hiss.get(i).driver);
						map.put("PRVMOB", hiss.get(i).mob);
						map.put("PRVCARNO", hiss.get(i).taxi);
						// The boolean gps value is stored as is and read back with Boolean.valueOf
						// on its toString.
						map.put("ISGPS", hiss.get(i).gps);
						
						contents.add(map);
					}
				}	
			}
			else
			{
			    Toast.makeText(this.getApplicationContext(), "没有满足条件的记录,赶快体验一下用[爱打的]找车的乐趣吧!", Toast.LENGTH_SHORT).show();
			}

		}catch(Exception e){
			Log.i("168-exception-onCreate:", "onCreate");
			Toast.makeText(this.getApplicationContext(), "载入数据出错 :(", Toast.LENGTH_SHORT).show();
		    e.printStackTrace();
	    }  	

		return contents;
	}
	
	public void drawData(List<Map<String, Object>> contents){
		try{


			// The MOB text goes into the listitem_driver view. The DRIVER key is not bound to any
			// view.
			adapter = new SimpleAdapter(this, contents, R.layout.hislistitem,
					new String[] {"PIC","PLC","DATE","STAR","MOB","CARNO"},
					new int[] {R.id.listitem_pic,
								R.id.listitem_plc,
								R.id.listitem_date,
								R.id.listitem_star,
								R.id.listitem_driver,
								R.id.listitem_carno});
			listView.setAdapter(adapter);
			// The long-press menu comes from R.array.hiscontent, and its index picks one of five
			// branches: 0 search again, 1 rename, 2 save car, 3 save place, 4 rate.
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long rowId) {
					new AlertDialog.Builder(CActivity.this)
					.setTitle("请选择操作")
					.setItems(R.array.hiscontent, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getResources().getStringArray(R.array.hiscontent);
							
							if(which == 0) {

								Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(position);
								int	LAT = Integer.parseInt(item.get("LAT").toString());
								int	LNG = Integer.parseInt(item.get("LNG").toString());
								int	id = Integer.parseInt(item.get("ID").toString());
								boolean ISGPS = Boolean.valueOf(item.get("ISGPS").toString());
								// A fresh date is written before navigating, so this record sorts
								// first the next time GetXml runs.
								hiss.get(id).date=GetDate(); //填充最新日期
								WriteXml(); // 刚描点,改行车日期
								
								Intent intent = new Intent();
								intent.setClass(CActivity.this, SearchActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("Lat", LAT);
								bundle.putInt("Lng", LNG);
								bundle.putBoolean("isGPS", ISGPS);
								intent.putExtras(bundle);
								startActivity(intent);
								
							} else if(which == 1) {

								Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(position);
								int id = Integer.parseInt(item.get("ID").toString());
								final EditText input = new EditText(CActivity.this);
								String Plc;
								Plc=hiss.get(id).plc;
								// The placeholder name "请修改打车地点" is not prefilled, so the user
								// starts from an empty field.
								if (!"请修改打车地点".equals(Plc)) {
									input.setText(Plc);
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(CActivity.this);
								final int finalid = id;
								builder.setTitle("请输入地点名称").setView(input).setPositiveButton("确定", 
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												String value = input.getText().toString();
												setTitle(value);
												hiss.get(finalid).plc=value;
												// The rename must be committed before initData,
												// because initData reloads hiss from preferences and
												// an uncommitted change would be lost.
												WriteXml(); // 更新地点信息
												// 刷新//
												CActivity.this.contents = initData();
												drawData(CActivity.this.contents);

											}
								}).setNegativeButton("取消", null).show();

							} else if(which == 2) {

								Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(position);

								// Raw values come from the PRV keys, not from the labelled display
								// text.
								String DATE		= item.get("PRVDATE").toString();
								String DRIVER	= item.get("PRVDRIVER").toString();
								String MOB		= item.get("PRVMOB").toString();
								String CARNO	= item.get("PRVCARNO").toString();
								float STAR		= Float.parseFloat((item.get("PRVSTAR").toString()));
								
								Log.i("271 before PostToDrv","DATE:" + DATE
										+" DRIVER:" + DRIVER
										+" MOB:" + MOB
										+" CARNO:" + CARNO
										+" STAR:" + STAR
										+"");
								
								PostToDrv(DATE,DRIVER,MOB,CARNO,STAR);	

							} else if(which == 3) {

								Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(position);
								int	LAT = Integer.parseInt(item.get("LAT").toString());
								int	LNG = Integer.parseInt(item.get("LNG").toString());
								boolean ISGPS = Boolean.valueOf(item.get("ISGPS").toString());

								String DATE		= item.get("PRVDATE").toString();
								// The name is read from hiss by ID because the "PLC" key may hold
								// the shortened display text.
								PostToSrv(hiss.get(Integer.parseInt(item.get("ID").toString())).plc,DATE,LAT,LNG,ISGPS);

							} else if(which == 4) {
								Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(position);
								int id = Integer.parseInt(item.get("ID").toString());
								float STAR=Float.parseFloat((item.get("PRVSTAR").toString()));
		
										// Stored ratings default to 0. With a step of 0.5 the
										// lowest real rating is 0.5, so anything above 0.4 means
										// the ride was already rated.
										if (STAR>0.4) {
												Toast.makeText(CActivity.this, "您之前已经评价了", Toast.LENGTH_SHORT).show();
												return;
										}
										final EditText input = new EditText(CActivity.this);
										TextView tv = new TextView(CActivity.this);
										final RatingBar rb1 = new RatingBar(CActivity.this, null, android.R.attr.ratingBarStyle);
										
										//创建主layout
										LinearLayout mainLayout = new LinearLayout(CActivity.this);		
										LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);         
										mainLayout.setLayoutParams(lp);	
										
											//创建子view
										rb1.setLayoutParams(lp);
										// Five stars in half-star steps, starting at 3.
										rb1.setNumStars(5);
										rb1.setStepSize((float) 0.5);
										rb1.setRating(3);
										
										DisplayMetrics dm = new DisplayMetrics();
										getWindowManager().getDefaultDisplay().getMetrics(dm); 
										int screenWidth = dm.widthPixels;
										// The comment box is 30 pixels narrower than the screen
										// width.
										input.setWidth(screenWidth-30);	
										input.setLayoutParams(lp);
										
										tv.setText("再说两句:");
										tv.setLayoutParams(lp);

										//将子view加入到layout中
										mainLayout.setOrientation(LinearLayout.VERTICAL);   //纵向排列
										mainLayout.addView(rb1);
										mainLayout.addView(tv);
										mainLayout.addView(input);
										
										//将layout设置到dialog里面
										AlertDialog.Builder builder = new AlertDialog.Builder(CActivity.this);
										final int finalid = id;

										builder.setTitle("请对此次乘车进行评价 最高5分").setView(rb1).setView(mainLayout).setPositiveButton("确定", 
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														setTitle(""+rb1.getRating());
														String value = input.getText().toString();
														hiss.get(finalid).star=rb1.getRating();
														// As with renaming, the rating is committed before
														// initData reloads hiss, and only then is it read
														// back for the post.
														WriteXml(); // 更新评价
														// 刷新//
														CActivity.this.contents = initData();
														drawData(CActivity.this.contents);
														
														String Star,Post,Place,DriverMob,DriveDate,CarNo,Customer;
														
														DriverMob=hiss.get(finalid).mob;
														Star=Float.toString(rb1.getRating());
														Post=value;
														Place=hiss.get(finalid).plc;
														// The customer field is taken from CARURL.USER.
														Customer=CARURL.USER;
														DriveDate=hiss.get(finalid).date;
														CarNo=hiss.get(finalid).taxi;
														
														
														// PostData runs inside this click handler and
														// returns only after the server replies or the
														// request fails.
														if (PostData(DriverMob,Star,Post,Place,Customer,DriveDate,CarNo)==true) {
															Toast.makeText(CActivity.this, "评价已经提交", Toast.LENGTH_SHORT).show();
														}
														else
														{
															Toast.makeText(CActivity.this, "评价未提交到服务器", Toast.LENGTH_SHORT).show();
														}
												}
									}).setNegativeButton("取消", null).show();
								
							}

						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();				
					
					return true;
				}			
			});
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){ //对每个条目进行监听
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
					// A plain tap uses the row's raw LAT, LNG, ISGPS and PRVDATE values.
					Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(pos);
					
					int	LAT = Integer.parseInt(item.get("LAT").toString());
					int	LNG = Integer.parseInt(item.get("LNG").toString());
					Integer.parseInt(item.get("ID").toString());
					boolean ISGPS = Boolean.valueOf(item.get("ISGPS").toString());
					String DATA		= item.get("PRVDATE").toString();
					Log.i("298-click item:", "ACT="+ACT);
					
					// ACT decides the tap action. Both save branches reach hiss through the row's
					// ID.
					if ("GETPLC".equals(ACT)) {
						PostToSrv(hiss.get(Integer.parseInt(item.get("ID").toString())).plc,DATA,LAT,LNG,ISGPS);
					}
					else if ("GETDRV".equals(ACT)) {
						String DATE		= item.get("PRVDATE").toString();
						String DRIVER	= item.get("PRVDRIVER").toString();
						String MOB		= item.get("PRVMOB").toString();
						String CARNO	= item.get("PRVCARNO").toString();
						float STAR		= Float.parseFloat((item.get("PRVSTAR").toString()));

						PostToDrv(DATE,DRIVER,MOB,CARNO,STAR);		

					}
					else {
						// This default branch passes the coordinates and the GPS flag to
						// SearchActivity in the same Bundle keys as long-press option 0.
						Toast.makeText(CActivity.this.getApplicationContext(), "正在查找附近车辆", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(CActivity.this, SearchActivity.class);
					
						Bundle bundle = new Bundle();
						bundle.putInt("Lat", LAT);
						bundle.putInt("Lng", LNG);
						bundle.putBoolean("isGPS", ISGPS);
						intent.putExtras(bundle); // 直接传递到查找D车，显示附近司机车辆。
						
						startActivity(intent);
					}

				}
				
			});					



		}catch(Exception e){
			Log.i("214-exception-onCreate:", "onCreate");
			Toast.makeText(this.getApplicationContext(), "展现数据出错 :(", Toast.LENGTH_SHORT).show();
		    e.printStackTrace();
	    }
		// This checks the contents parameter, so an empty list gets a toast even though the
		// adapter and handlers were still set.
		if (contents.size()==0)
		{
			Toast.makeText(this.getApplicationContext(), "没有找到相关记录", Toast.LENGTH_SHORT).show();
		}

	}
	

	 /**
	  * Posts one rating as a UTF-8 form to PostDriverStar.asp. It returns true only for HTTP 200
	  * with a body of exactly "1". Other bodies return false without a toast, while HTTP errors
	  * and I/O failures show a toast and return false.
	  */
	 private boolean PostData(String DriverMob,String Star,String Post,String Place, String Customer, String DriveDate, String CarNo){ 
	   
		String uriAPI=CARURL.URL+"PostDriverStar.asp"; //Http请求的Url    
		Log.i("473-POST CARURL.URL", uriAPI); 
		
		String year,month,day;
		// DriveDate must have at least eight characters in yyyyMMdd form, which is rebuilt as
		// yyyy-MM-dd. A shorter string throws StringIndexOutOfBoundsException, which these catch
		// blocks do not handle.
		year=DriveDate.substring(0, 4);
		month=DriveDate.substring(4, 6);
		day=DriveDate.substring(6, 8);
		DriveDate=year+"-"+month+"-"+day;
		Log.i("487-DriveDate:", DriveDate); 
		
	    //使用HttpPost对象设置发送的Url地址
	    HttpPost httpRequest = new HttpPost(uriAPI); 
	    //使用NameValuePair来保存要传递的Post参数
	    List<NameValuePair> params = new ArrayList<NameValuePair>(); 
	    //添加要传递的参数
	    params.add(new BasicNameValuePair("DriverMob",DriverMob));    
	    params.add(new BasicNameValuePair("Star",Star)); 
	    params.add(new BasicNameValuePair("Post",Post)); 
	    params.add(new BasicNameValuePair("Place",Place)); 
	    params.add(new BasicNameValuePair("Customer",Customer)); 
	    params.add(new BasicNameValuePair("DriveDate",DriveDate)); 
	    params.add(new BasicNameValuePair("CarNo",CarNo)); 
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    try{  
	        //设置httpRequest要发送的数据
	        httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	       
	        //获取HttpResponse实例
	        HttpResponse httpResponse = httpclient.execute(httpRequest);  
	        //判断是否请求成功
	        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				//获取返回的数据
	            String strResult = EntityUtils.toString(httpResponse.getEntity());  
	            
	            Log.i("475-POST", strResult);
	            if ("1".equals(strResult))
	            {
	            	return true;
	            }
	            else
	            {
	            	return false;
	            }
	        }else{
	        	Log.i("505-POST Error Response", httpResponse.getStatusLine().toString());
	        	Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Login162"+httpResponse.getStatusLine().toString(), Toast.LENGTH_SHORT).show();
	        	return false;
	        }  
	    }catch (ClientProtocolException e){  
        	Log.i("179-POST Exception", String.valueOf(e.getMessage()));
        	Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Login168"+e.getMessage(), Toast.LENGTH_SHORT).show();
	        e.printStackTrace(); 
		    //显示出错信息 ！               
	        return false;       
	    }catch (UnsupportedEncodingException e){  
        	Log.i("185-POSTException", String.valueOf(e.getMessage()));
        	Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Login174"+e.getMessage(), Toast.LENGTH_SHORT).show();
	        e.printStackTrace(); 
	        //显示出错信息 ！             
	        return false;  
	    }catch (IOException e){  
        	Log.i("191-POSTException", String.valueOf(e.getMessage()));
        	Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Login180"+e.getMessage(), Toast.LENGTH_SHORT).show();
	        e.printStackTrace(); 
	        //显示出错信息 ！                
	        return false;  
	    }finally{
	        // The finally block shuts the client's connection manager down on every path,
	        // including the early returns.
	        httpclient.getConnectionManager().shutdown();
	    }      
	}	
	
	/**
	 * Builds today's date as yyyyMMdd. Calendar.MONTH is zero-based, hence the +1, and month 3
	 * with day 7 pad to "03" and "07". This matches the format that GetXml sorts and PostData
	 * splits.
	 */
	public String GetDate()
	{
	    	Calendar c = Calendar.getInstance();
	    	int mYear = c.get(Calendar.YEAR);
	    	int mMonth = c.get(Calendar.MONTH) + 1;
	    	String m = String.valueOf(mMonth);
	        int mDay = c.get(Calendar.DAY_OF_MONTH);
	        String d = String.valueOf(mDay);
	        if (mMonth<10) {
				m = "0"+m;
			}
	        if (mDay<10) {
				d = "0"+d;
			}
	        String date=String.valueOf(mYear)+m+d;
		return date;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The View parameter lets this serve as a click handler; it closes only this activity.
	 */
	public void locate_back(View v) {
		finish(); 
	}	
	
	/**
	 * Loads ten saved-place slots, and a slot whose name is "0" counts as free. PostToSrv relies
	 * on exactly ten entries when it indexes up to 9.
	 */
	public void GetPlcXml()
	{
		plcs.clear(); 
		SharedPreferences sharedata = getSharedPreferences("awzchooseplc", MODE_PRIVATE);
		int i ;
		for (i=0;i<10;i++)
		{
			PLC plc = new PLC();
			plc.plc = sharedata.getString("plc"+i,"0"); 
			plc.lat = sharedata.getInt("plc"+i+"_lat", 0); 
			plc.lng = sharedata.getInt("plc"+i+"_lng", 0); 
			plc.gps = sharedata.getBoolean("plc"+i+"_gps", false);
			plc.click = sharedata.getInt("plc"+i+"_click", 0); 
			plc.date = sharedata.getString("plc"+i+"_date", "0");
			plcs.add(plc);
		}
		for (i=0;i<plcs.size();i++)
		{
			Log.i("148-PLC_ADD get","i:"+i
					+" plc:"+plcs.get(i).plc
					+" lat："+plcs.get(i).lat
					+" lng："+plcs.get(i).lng
					+" click:"+plcs.get(i).click
					+" date:"+plcs.get(i).date);
		}
		
	}

	/**
	 * Writes plcs back slot by slot under the same keys that GetPlcXml reads, then commits.
	 */
	public void WritePlcXml()
	{
		SharedPreferences sharedata = getSharedPreferences("awzchooseplc", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();
		int i;
		if (plcs!=null && plcs.size()>0)
		{
			for (i=0;i<plcs.size();i++)
			{
				editor.putString("plc"+i, plcs.get(i).plc); 
				editor.putInt("plc"+i+"_lat", plcs.get(i).lat); 
				editor.putInt("plc"+i+"_lng", plcs.get(i).lng); 
				editor.putBoolean("plc"+i+"_gps", plcs.get(i).gps); 
				editor.putInt("plc"+i+"_click", plcs.get(i).click); 
				editor.putString("plc"+i+"_date", plcs.get(i).date); 
			}
		}
		editor.commit();
		
		
	}
	
    /**
     * Adds a place to the first free slot of the saved places after reloading them, unless it is
     * already saved.
     */
    private void PostToSrv(String value,String DATE,int iLAT2,int iLNG2,boolean GPS){
    	boolean IsIn=true;
    	int ii,i1;
		Log.i("PostToSrv","value:"+value + " iLAT2:" + iLAT2 + " iLNG2:" + iLNG2);
		
		GetPlcXml();	
		// A place is a duplicate only when its latitude, longitude and name all match. Setting ii
		// to 10 ends the loop.
		for (ii=0;ii<10;ii++) // 判断是否重复
		{
			if (plcs.get(ii).lat==iLAT2 && plcs.get(ii).lng==iLNG2 ) {
				if (value.equals(plcs.get(ii).plc)) { 
					Toast.makeText(this, "地点:["+value+"]已经收藏过了", Toast.LENGTH_SHORT).show();
					IsIn=false;
					ii=10; // 跳出循环
				} 
			}
		}
		
		if (IsIn) {
			for (i1=0;i1<10;i1++)
			{
				Log.i("442-PLC_ADD PostToSrv","i:"+i1
						+" plc:"+plcs.get(i1).plc
						);
				// The first free slot takes the place with a click count of 1. Setting i1 to 99
				// ends the loop, and the loop increment turns it into 100.
				if("0".equals(plcs.get(i1).plc)) {
					plcs.get(i1).plc = value; 
					plcs.get(i1).lat = iLAT2; 
					plcs.get(i1).lng = iLNG2; 
					plcs.get(i1).gps = GPS; 
					plcs.get(i1).click = 1; 
					plcs.get(i1).date = DATE; 

					Log.i("450-PLC_ADD PostToSrv ","i:"+i1
							+" plc:"+plcs.get(i1).plc
							+" lat："+plcs.get(i1).lat
									+" lng："+plcs.get(i1).lng
											+" click:"+plcs.get(i1).click
											+" date:"+plcs.get(i1).date
					);
					i1=99;// 跳出循环
				}
			}
			// i1 equals 100 only when a slot was filled. With no free slot the loop ends at 10 and
			// the list-full toast is shown.
			if (i1==100)
			{
				WritePlcXml();
				// Coordinates are stored as integers scaled by a million, so 39900000 is shown as
				// 39.9.
				Toast.makeText(this, "新加地点已保存...地址：" + value + "\n坐标："+iLAT2 / 1E6+","+iLNG2 / 1E6 , Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, "只能保存十个常用地址！请删除某一个不常用的地址再进行添加。", Toast.LENGTH_SHORT).show();
			}
		} // if (IsIn)

	}

    /**
     * Adds a car to the first free saved-car slot after reloading the slots, unless a slot already
     * holds the same car number.
     */
    private void PostToDrv(String DATE,String DRIVER,String MOB,String CARNO,float STAR){
    	boolean IsIn=true;
    	int ii,i1;
		Log.i("PostToDrv","DATE:"+DATE
				+" DRIVER:"+DRIVER
				+" MOB:"+MOB
				+" CARNO:"+CARNO
				+" STAR:"+STAR
				+"");
		
		GetDrvXml();	
		for (ii=0;ii<10;ii++) // 判断是否重复
		{
			// Duplicates are matched on the car number alone.
			if (CARNO.equals(drvs.get(ii).taxi)) {
				Toast.makeText(this, "出租车:"+CARNO+"已经收藏过了", Toast.LENGTH_SHORT).show();
				IsIn=false;
				ii=10; // 跳出循环
			}
		}
		
		if (IsIn) {
			for (i1=0;i1<10;i1++)
			{
				// A slot is free when its driver is "0". The new entry always gets 5 stars and
				// driver "-1", so the DRIVER and STAR arguments are only logged.
				if("0".equals(drvs.get(i1).driver)) {
					drvs.get(i1).star = 5; 
					drvs.get(i1).date = DATE; 
					drvs.get(i1).driver = "-1";
					drvs.get(i1).mob = MOB; 
					drvs.get(i1).taxi = CARNO; 
					i1=99;// 跳出循环
				}
			}
			// Uses the same i1 equals 100 test as PostToSrv to tell a filled slot from a full
			// list.
			if (i1==100)
			{
				WriteDrvXml();
				Toast.makeText(this, "已保存到收藏夹", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, "只能保存十辆常用车辆！请删除某一个不常用的车辆再进行添加。", Toast.LENGTH_SHORT).show();
			}
		} // if (IsIn)

	}

   
	/**
	 * Reloads the ten saved-car slots into drvs. Missing keys read as 0 or "0", which marks a slot
	 * as free.
	 */
	public void GetDrvXml()
	{
		drvs.clear(); // 清空
		SharedPreferences sharedata = getSharedPreferences("awzdrivers", MODE_PRIVATE);
		int i;
		for (i=0;i<10;i++)
		{
			DRV drv = new DRV();
			drv.star = sharedata.getFloat("star"+i,0); 
			drv.date = sharedata.getString("date"+i, "0");
			drv.driver = sharedata.getString("driver"+i, "0");
			drv.mob = sharedata.getString("mob"+i, "0");
			drv.taxi = sharedata.getString("taxi"+i, "0");
			drvs.add(drv);// 读入
		}
		for (i=0;i<drvs.size();i++)
		{
			Log.i("508-CActivity read xml ok","i:"+i
					+" drvs:"+drvs.get(i).driver
					+" star："+drvs.get(i).star
					+" date:"+drvs.get(i).date
					+" mob:"+drvs.get(i).mob
					+" taxi:"+drvs.get(i).taxi
					);
		}
	}	

	/**
	 * Writes drvs back slot by slot under the keys that GetDrvXml reads, then commits.
	 */
	public void WriteDrvXml()
	{
		SharedPreferences sharedata = getSharedPreferences("awzdrivers", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();
		int i;
		if (drvs!=null && drvs.size()>0)
		{
			for (i=0;i<drvs.size();i++)
			{
				editor.putFloat("star"+i, drvs.get(i).star); 
				editor.putString("date"+i, drvs.get(i).date); 
				editor.putString("driver"+i, drvs.get(i).driver); 
				editor.putString("mob"+i, drvs.get(i).mob); 
				editor.putString("taxi"+i, drvs.get(i).taxi); 
			}
		}
		editor.commit();
		
	}
	
	
}
