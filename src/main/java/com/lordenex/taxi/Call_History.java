/*
 * Shows up to ten saved taxi-ride records, read from shared preferences, in a list sorted newest
 * first, and lets the user act on each record. onResume calls initData, which runs GetXml to load
 * and sort the records into hiss and turns each non-empty record into a row map whose ID is its
 * index in hiss; drawData then binds those maps and installs the tap and long-press handlers. The
 * handlers do one of three things: they change hiss, save it with WriteXml and rebuild the rows;
 * they copy a record into the ten-slot favourite-place or driver store through the
 * GetPlcXml/WritePlcXml and GetDrvXml/WriteDrvXml pairs; or they send a rating with an HTTP POST.
 * The ACT extra read in onCreate decides what a plain tap does.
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
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class Call_History extends Activity{
	/**
	 * History records sorted newest first by GetXml. A row's "ID" is an index into this list, so
	 * the list must not be reordered between building the rows and handling a click on them.
	 */
	private List<HIS> hiss = null;
	/**
	 * Ten favourite-place slots loaded by GetPlcXml; a plc of "0" marks a free slot.
	 */
	private List<PLC> plcs = null;	
	/**
	 * Ten saved-driver slots loaded by GetDrvXml; a driver of "0" marks a free slot.
	 */
	private List<DRV> drvs = null;	
	SimpleAdapter adapter;
    /**
     * Number of rows shown, reset and recounted on every initData call.
     */
    private int ListCount;
    /**
     * Row maps behind the current adapter, replaced as a whole on resume and after each edit.
     */
    private List<Map<String, Object>> contents;
    private ListView listView;
    Bundle bundle;
	/**
	 * Mode passed by the caller: "GETPLC" or "GETDRV" make a plain tap save the record to
	 * favourites, while null or any other value makes it open the search screen.
	 */
	String ACT;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because Android rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_history);
		listView = (ListView) findViewById(R.id.plc_list);
		hiss = new ArrayList<HIS>();
		plcs = new ArrayList<PLC>();
		drvs = new ArrayList<DRV>();
		ListCount=0;
		bundle = this.getIntent().getExtras();
		// Without extras ACT stays null, which the tap handler treats as the default search case.
		if (bundle != null) {
			ACT = bundle.getString("ACT");
			Log.i("53-Call_History", "ACT=" + ACT);
		}
	}
	
	@Override
	protected void onResume(){
		// The rows are rebuilt from storage on every resume, so changes written while away show
		// up, such as the date restamp done before SearchActivity opens, which moves that record
		// to the top.
		if (contents != null) {
			contents.clear();
		}
		contents = initData();
		drawData(contents);
		super.onResume();
	}
	
    /**
     * Reads the history records and sorts them by date, newest first.
     */
	public void GetXml(){
		HIS TmpHis = null;
		ArrayList<HIS> hiss0 = new ArrayList<HIS>();
		hiss.clear();
		// Each record is stored as a numbered group of keys. A missing key reads as "0", 0 or
		// false, so an unused slot gives a record whose plc and date are "0".
		SharedPreferences sharedata = getSharedPreferences("awzhistory",MODE_PRIVATE);
        int i=0,j=0;
        for(i=0;i<10;i++){
        	TmpHis = new HIS();
            TmpHis.plc = sharedata.getString("plc"+i,"0");
            TmpHis.lat = sharedata.getInt("his"+i+"_lat",0);
            TmpHis.lng = sharedata.getInt("his"+i+"_lng",0);
            TmpHis.gps = sharedata.getBoolean("his"+i+"_gps",false);
            TmpHis.star = sharedata.getFloat("his"+i+"_star",0);
            TmpHis.date = sharedata.getString("his"+i+"_date","0");
            TmpHis.driver = sharedata.getString("driver"+i,"0");
            TmpHis.mob = sharedata.getString("driver"+i+"_mob","0"); 
            TmpHis.taxi = sharedata.getString("taxi"+i,"0");
            hiss0.add(TmpHis);
        	}
        Log.i("101-Call_History", "hiss0.size():"+hiss0.size());
        
        if(hiss0!=null && hiss0.size()>0) {
        	for(i=0;i<hiss0.size();i++) {
        		Log.i("104-Call_History read xml ok","i:"+i+
					" hiss0:"+hiss0.get(i).plc+" lat："+hiss0.get(i).lat+" lng："+hiss0.get(i).lng+
					" star:"+hiss0.get(i).star+" date:"+hiss0.get(i).date+" driver:"+hiss0.get(i).driver+
					" mob:"+hiss0.get(i).mob+" taxi:"+hiss0.get(i).taxi);    			
        		}
//取出ARRAY到临时对比
        	int[] arr = new int[10];   
        	// Dates are yyyyMMdd strings from GetDate, so as ints they sort chronologically, and
        	// unused slots with date "0" sort last. A non-numeric stored date throws
        	// NumberFormatException, which initData catches and reports.
        	for(i=0;i<hiss0.size();i++)
        		arr[i]=Integer.parseInt(hiss0.get(i).date);
        	Arrays.sort(arr);
        	// The sorted array is walked from its largest value, so records come out newest first.
        	// Every record with the matching date is copied in slot order, and marking it "-1"
        	// stops a later pass with the same value from copying it again. Example: slots 0, 1
        	// and 2 hold dates 7, 3 and 7, and the rest hold 0. The pass at the top 7 copies slots
        	// 0 and 2, the second 7 finds nothing, 3 copies slot 1, and the zeros copy the unused
        	// slots.
        	for (i = (arr.length - 1); i >= 0; i--){   
        		for(j=0;j<hiss0.size();j++) {
        			if(arr[i]==Integer.parseInt(hiss0.get(j).date)) {       				
        				TmpHis = new HIS();
                        TmpHis.plc = hiss0.get(j).plc; 
                        TmpHis.lat = hiss0.get(j).lat; 
                        TmpHis.lng = hiss0.get(j).lng; 
                        TmpHis.gps = hiss0.get(j).gps; 
                        TmpHis.star =hiss0.get(j).star; 
                        TmpHis.date = hiss0.get(j).date; 
                        TmpHis.driver = hiss0.get(j).driver;
                        TmpHis.mob = hiss0.get(j).mob;
                        TmpHis.taxi = hiss0.get(j).taxi;
            			hiss.add(TmpHis);
            			hiss0.get(j).date="-1";
            			}
            		}
        		} 
        	for(i=0;i<hiss.size();i++) {
        		Log.i("133-Call_History sort ok","i:"+i+" hiss:"+hiss.get(i).plc+" lat："+hiss.get(i).lat+" lng："+hiss.get(i).lng+
					" star:"+hiss.get(i).star+" date:"+hiss.get(i).date+" driver:"+hiss.get(i).driver+
					" mob:"+hiss.get(i).mob+" taxi:"+hiss.get(i).taxi);                      			
        		}
        	}
        }
    
    /**
     * Writes hiss back slot by slot in its current sorted order, so storage slot 0 holds the
     * newest record and a later GetXml gives the same order. Slots past hiss.size() keep their old
     * values, and commit writes synchronously.
     */
    public void WriteXml(){
    	SharedPreferences.Editor sharedata = getSharedPreferences("awzhistory",MODE_PRIVATE).edit();
        int i=0;
        if(hiss!=null && hiss.size()>0) {
        	for(i=0;i<hiss.size();i++) {
        		sharedata.putString("plc"+i, hiss.get(i).plc);
        		sharedata.putInt("his"+i+"_lat", hiss.get(i).lat);
        		sharedata.putInt("his"+i+"_lng", hiss.get(i).lng);
        		sharedata.putBoolean("his"+i+"_gps", hiss.get(i).gps);    			
        		sharedata.putFloat("his"+i+"_star", hiss.get(i).star);
        		sharedata.putString("his"+i+"_date", hiss.get(i).date);
        		sharedata.putString("driver"+i, hiss.get(i).driver);
        		sharedata.putString("driver"+i+"_mob", hiss.get(i).mob);
        		sharedata.putString("taxi"+i, hiss.get(i).taxi);
        		}
        	}
        sharedata.commit();
        }
    /**
     * Builds one row map per non-empty record. The try also covers GetXml, so a parse failure
     * shows a toast and returns the rows built so far instead of ending the activity.
     */
    public List<Map<String, Object>> initData() {
        List<Map<String, Object>> contents = new ArrayList<Map<String,Object>>();
        ListCount = 0;
        try{
		    GetXml();//初始化HISTORY	  
        	int sz = hiss.size();
        	if(null == hiss || sz <=0) {  	
            	Toast.makeText(getApplicationContext(), "没有满足条件的记录,赶快体验一下用[爱打的]找车的乐趣吧!", Toast.LENGTH_SHORT).show();        		
        		}
        	else {
            	for(int i=0;i<hiss.size();i++){
            		// Unused slots keep plc "0" and get no row. ID below still uses i, so each row
            		// stays tied to its position in hiss even when earlier rows are skipped.
            		if("0".equals(hiss.get(i).plc)) { continue;}
            		ListCount += 1;
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("PIC", R.drawable.star);
            		String StrPLC = hiss.get(i).plc;
                    // A name over 9 characters shows its first 9 followed by "...". The "PLC"
                    // value is this display form; handlers take the name from hiss.
                    if(StrPLC.length()>9) {
                    	map.put("PLC", StrPLC.substring(0,9)+"...");
            		}
                    else {
                    	map.put("PLC", StrPLC);
                    }
                    // ID is the record's index in hiss. The handlers use it to read and change the
                    // full record, including the untruncated name.
                    map.put("ID", i);
                    map.put("LAT", hiss.get(i).lat); 
                    map.put("LNG", hiss.get(i).lng);
                    // The display keys hold labelled text for the row views, and the PRV keys
                    // below hold the raw values that the handlers parse back. For example, PRVSTAR
                    // is a float read with Float.parseFloat.
                    map.put("DATE","乘车时间:"+hiss.get(i).date+" 点击在此处找车");
                    map.put("STAR","评价:"+hiss.get(i).star+"星");	
                    map.put("DRIVER","");
                    map.put("MOB", "手机:"+hiss.get(i).mob);
                    map.put("CARNO", "车号:"+hiss.get(i).taxi);

                    map.put("PRVDATE",hiss.get(i).date);
                    map.put("PRVSTAR",hiss.get(i).star);
                    map.put("PRVDRIVER",hiss.get(i).driver);
                    map.put("PRVMOB", hiss.get(i).mob);
                    map.put("PRVCARNO", hiss.get(i).taxi);
                    // Stored as a Boolean; the handlers read it back with Boolean.valueOf on its
                    // string form.
                    map.put("ISGPS", hiss.get(i).gps);         
                    contents.add(map);
            	}
            }
        }catch(Exception e){
    		Log.i("168-exception-onCreate:","onCreate");
    		Toast.makeText(getApplicationContext(), "载入数据出错 :(", Toast.LENGTH_SHORT).show();
    		e.printStackTrace();
        }
    	return contents;
    }
     
    public void drawData(final List<Map<String, Object>> contents) {
    	try {
        // The adapter copies each key's value into the view at the same position in the id array,
        // so MOB fills listitem_driver. Adding a column means changing both arrays together.
        adapter = new SimpleAdapter(
        		this, 
        		contents, 
        		R.layout.hislistitem, 
                new String[] {"PIC","PLC","DATE","STAR","MOB","CARNO"}, 
                new int[] {R.id.listitem_pic,R.id.listitem_plc,R.id.listitem_date,R.id.listitem_star,R.id.listitem_driver,R.id.listitem_carno});
        listView.setAdapter(adapter);
        // A long press offers the hiscontent actions, and the inner handler chooses one by its
        // index, 0 to 4, in that array's order.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        			@Override
        			public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long rowId) {
        				new AlertDialog.Builder(Call_History.this)
                    .setTitle("请选择操作")
                    .setItems(R.array.hiscontent, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { 
        					getResources().getStringArray(R.array.hiscontent);
        					// Option 0 restamps the record with today's date and saves it before
        					// opening the search, so the record sorts to the top when this screen
        					// resumes.
        					if(which==0) {
                				@SuppressWarnings("unchecked")
        						Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
                                // The map holds boxed Integers, so the coordinates are read back
                                // through their string form.
                                int LAT = Integer.parseInt(item.get("LAT").toString());
                                int LNG = Integer.parseInt(item.get("LNG").toString());
                                int id = Integer.parseInt(item.get("ID").toString());
                                boolean ISGPS = Boolean.valueOf(item.get("ISGPS").toString());
                                hiss.get(id).date=GetDate();
                                WriteXml();
                    			Intent intent = new Intent();
                    			intent.setClass(Call_History.this, SearchActivity.class);
                    			Bundle bundle = new Bundle();
                    			bundle.putInt("Lat", LAT);
                    			bundle.putInt("Lng", LNG);
                    			bundle.putBoolean("isGPS",ISGPS);
                    			intent.putExtras(bundle);
                    			startActivity(intent);        				        							
        					}
        					if(which==1) {
        						//EDIT
                				@SuppressWarnings("unchecked")
        						Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
        						final int id = Integer.parseInt(item.get("ID").toString());
        						final EditText input = new EditText(Call_History.this);
        						String Plc = hiss.get(id).plc;
        						// When the stored name equals that fixed text, the input box
        						// starts empty instead of holding the name.
        						if(!"请修改打车地点".equals(Plc)) {
        							input.setText(Plc);
        							}
        					AlertDialog.Builder builder=new  AlertDialog.Builder(Call_History.this);
        			        builder.setTitle("请输入地点名称").setView(input).setPositiveButton("确定", new DialogInterface.OnClickListener() {
        			            @Override
        			            public void onClick(DialogInterface dialog,    int which) {
        			                String value = input.getText().toString();//在此处理输入的数据
        			                Call_History.this.setTitle(value);
            						// id indexes hiss as loaded for the current rows. A rename
            						// does not change any date, so the save and reload keep the
            						// rows in the same order. A name of "0" would make initData
            						// treat the record as an empty slot and hide it.
            						hiss.get(id).plc = value;
            						WriteXml();
            			    		Call_History.this.contents=initData();
            			    		drawData(Call_History.this.contents);					
        			                }
        			            })
        			        .setNegativeButton("取消",null)
        			        .show(); 
        					}
        					if(which==2) {
        						//保存司机
//取出各项值
                				@SuppressWarnings("unchecked")
								Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
                                // Option 2 passes the raw values to PostToDrv, which stores the
                                // ride's phone number and car number as a favourite driver.
                                String DATE = item.get("PRVDATE").toString();
                                String DRIVER = item.get("PRVDRIVER").toString();
                                String MOB = item.get("PRVMOB").toString();
                                String CARNO = item.get("PRVCARNO").toString();
                                float STAR = Float.parseFloat(item.get("PRVSTAR").toString());
                                Log.i("271 before PostToDrv","DATE:"+DATE+" DRIVER:"+DRIVER+" MOB:"+MOB+" CARNO:"+CARNO+" STAR:"+STAR);
                                PostToDrv(DATE,DRIVER,MOB,CARNO,STAR);                       							
        						}
        					if(which==3) {
        						//保存地点
				                @SuppressWarnings("unchecked")
				                Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
				                // Option 3 saves the place under its full name from hiss, not the
				                // shortened text held in PLC.
				                int LAT = Integer.parseInt(item.get("LAT").toString());
				                int LNG = Integer.parseInt(item.get("LNG").toString());
                                final String DATE = item.get("PRVDATE").toString();
                                boolean ISGPS = Boolean.valueOf(item.get("ISGPS").toString());
				                PostToSrv(hiss.get(Integer.parseInt(item.get("ID").toString())).plc,DATE,LAT,LNG,ISGPS);	
        						}
        					if(which==4) {
        						//STAR CLICK
                				@SuppressWarnings("unchecked")
        						Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
        						final int id = Integer.parseInt(item.get("ID").toString());
        						float STAR = Float.parseFloat(item.get("PRVSTAR").toString());
                                // Unrated records read as 0 from storage, so any rating above 0
                                // means the ride was already rated.
                                if(STAR > 0) {
                                	Toast.makeText(Call_History.this, "您之前已经评价了",Toast.LENGTH_SHORT).show();
                                	}
                                else {
                                	final EditText input = new EditText(Call_History.this);
                                	final TextView tv = new TextView(Call_History.this);
        							// The rating bar has five stars, moves in half-star steps and
        							// starts at 3.
        							final RatingBar rb1  = new RatingBar(Call_History.this,null,android.R.attr.ratingBarStyle);
        							final LinearLayout mainLayout = new LinearLayout(Call_History.this);
        							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        							mainLayout.setLayoutParams(lp);//设置布局的参数
        							rb1.setLayoutParams(lp);
            						rb1.setNumStars(5);
            						rb1.setStepSize((float) 0.5);
            						rb1.setRating((float) 3.0);  
            						DisplayMetrics dm = new DisplayMetrics();
            						getWindowManager().getDefaultDisplay().getMetrics(dm);
            						int screenWidth = dm.widthPixels;
        							input.setWidth(screenWidth-30);
            						input.setLayoutParams(lp);
            						tv.setText("再说两句:");
            						tv.setLayoutParams(lp);
            						mainLayout.setOrientation(LinearLayout.VERTICAL);
            						mainLayout.addView(rb1);
            						mainLayout.addView(tv);
            						mainLayout.addView(input);
        							// The dialog shows the rating bar, a label and the comment box
        							// stacked vertically in mainLayout.
        							AlertDialog.Builder builder=new  AlertDialog.Builder(Call_History.this);
                					builder.setTitle("请对此次乘车进行评价 最高5分")
                					.setView(rb1)
                					.setView(mainLayout) 					
        			        		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                						@Override
                						public void onClick(DialogInterface dialog, int which) {
                							Call_History.this.setTitle("" + rb1.getRating());                					
        			                		String value = input.getText().toString();//在此处理输入的数据
                    						// The rating is saved before the reload so it survives
                    						// it. Ratings do not affect the date sort, so after
                    						// the reload hiss.get(id) below still names the rated
                    						// record.
                    						hiss.get(id).star = rb1.getRating();
                    						WriteXml();
            			    				Call_History.this.contents=initData();
            			    				drawData(Call_History.this.contents);
            			    				String DriverMob=hiss.get(id).mob;
            			    				String Star=Float.toString(rb1.getRating());
            			    				String Post=value;
            			    				String Place=hiss.get(id).plc;
            			    				String Customer=CARURL.USER;
            			    				String DriveDate=hiss.get(id).date;
            			    				String CarNo=hiss.get(id).taxi;
        			    				    // PostData runs here on the click's thread and returns
        			    				    // true only for a 200 reply whose body is exactly "1".
        			    				    // The local rating is kept either way.
        			    				    boolean yes = PostData(DriverMob,Star,Post,Place,Customer,DriveDate,CarNo) ;
                						    if(yes) { Toast.makeText(Call_History.this, "评价已经提交",Toast.LENGTH_SHORT).show();}
                						    else { Toast.makeText(Call_History.this, "评价未提交到服务器",Toast.LENGTH_SHORT).show(); }
        			                		}
        			            })
        			        .setNegativeButton("取消",null)
        			        .show();  
        			        
                                }
        						}
        				}
        				 
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }	
                    })
                    .show();                
        				// Returning true consumes the long press, so the plain tap handler does
        				// not also fire.
        				return true;
        				}
        		});
            		
        			// A plain tap follows ACT. Unlike long-press option 0, the search path here
        			// does not restamp the record's date.
        			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        				@Override
        				public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			                @SuppressWarnings("unchecked")
			                Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(pos);
			                int LAT = Integer.parseInt(item.get("LAT").toString());
			                int LNG = Integer.parseInt(item.get("LNG").toString());
			                Integer.parseInt(item.get("ID").toString());
			                boolean ISGPS = Boolean.valueOf(item.get("ISGPS").toString());		                
			                final String DATA = item.get("PRVDATE").toString();
							Log.i("298-click item:","ACT="+ACT);
							// GETPLC saves the place under the full name taken from hiss rather
							// than the shortened row text.
							if("GETPLC".equals(ACT)) {
				                PostToSrv(hiss.get(Integer.parseInt(item.get("ID").toString())).plc,DATA,LAT,LNG,ISGPS);							
								}
							else if("GETDRV".equals(ACT)) {
				                String DATE = item.get("PRVDATE").toString();
				                String DRIVER = item.get("PRVDRIVER").toString();
				                String MOB = item.get("PRVMOB").toString();
				                String CARNO = item.get("PRVCARNO").toString();
				                float STAR = Float.parseFloat(item.get("PRVSTAR").toString());
				                PostToDrv(DATE,DRIVER,MOB,CARNO,STAR);
							}
							else {
			        			Intent intent = new Intent();
			        			intent.setClass(Call_History.this, SearchActivity.class);
			        			Bundle bundle = new Bundle();
			        			bundle.putInt("Lat", LAT);
			        			bundle.putInt("Lng", LNG);
			        			bundle.putBoolean("isGPS",ISGPS);
			        			intent.putExtras(bundle);
			        			startActivity(intent);      
							    }                            						
		    	        	}     
        			});
         }catch(Exception e){
        		Log.i("214-exception-onCreate:","onCreate");
        		Toast.makeText(getApplicationContext(), "展现数据出错 :(", Toast.LENGTH_SHORT).show();
        		e.printStackTrace();
                } 
        	// initData returns a new list, so contents is non-null here and this check only
        	// reports an empty history.
        	if(contents.size()==0) {       		            	
    	        Toast.makeText(getApplicationContext(), "没有找到相关记录", Toast.LENGTH_SHORT).show();    
    	        }
    		}

    /**
     * Sends a rating to the server as UTF-8 form fields. The result is true only for HTTP 200 with
     * body "1"; any other status or an I/O failure shows a toast with the status line or message
     * and returns false.
     */
    private boolean  PostData(String DriverMob,String Star,String Post,String Place,String Customer,String DriveDate,String CarNo){
    	boolean yes = false;

        // The endpoint is CARURL.URL followed by the script name.
        final String uriAPI = CARURL.URL+"PostDriverStar.asp";
        Log.i("473-POST CARURL.URL",uriAPI);
        // yyyyMMdd -> yyyy-MM-dd
        DriveDate = DriveDate.substring(0, 4)+"-"+DriveDate.substring(4, 6)+"-"+DriveDate.substring(6, 8);
        Log.i("487-DriveDate:",DriveDate);
        HttpPost httpRequest = new HttpPost(uriAPI);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("DriverMob",DriverMob));
        params.add(new BasicNameValuePair("Star",Star));
        params.add(new BasicNameValuePair("Post",Post));
        params.add(new BasicNameValuePair("Place",Place));
        params.add(new BasicNameValuePair("Customer",Customer));
        params.add(new BasicNameValuePair("DriveDate",DriveDate));
        params.add(new BasicNameValuePair("CarNo",CarNo));
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
             httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
             HttpResponse httpResponse = httpclient.execute(httpRequest);
             if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	 String strResult = EntityUtils.toString(httpResponse.getEntity());
            	 Log.i("475-POST",strResult);
            	 yes="1".equals(strResult);
                 } 
        else {    
                Log.i("505-POST Error Response", httpResponse.getStatusLine().toString());
                Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Login162"+httpResponse.getStatusLine().toString(), Toast.LENGTH_SHORT).show();
                }
        } catch (ClientProtocolException e) {
                Log.i("179-POST Exception", String.valueOf(e.getMessage()));
                Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Login168"+e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
                Log.i("185-POSTException", String.valueOf(e.getMessage()));
                Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Login174"+e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
        } catch (IOException e) {
                Log.i("191-POSTException", String.valueOf(e.getMessage()));
                Toast.makeText(this, "提交信息失败！请稍后再试.错误信息:Login180"+e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace(); 
        }      
         // Shutdown runs after every outcome the catches handle and releases the client's
         // connections. An uncaught runtime exception skips it.
         httpclient.getConnectionManager().shutdown();
         return yes;
    	} 
	
	/**
	 * Builds today's date as an eight-digit yyyyMMdd string. Calendar.MONTH counts from zero,
	 * hence the +1, and zero padding keeps the width fixed so numeric and chronological order
	 * agree. Example: month index 2 becomes 3, then "03", and day 5 becomes "05".
	 */
	public String GetDate() {
		String date;
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH)+1;
		String m = mMonth+"";
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		String d = mDay+"";
		if(mMonth<10) {m="0"+m;}
		if(mDay<10) {d="0"+d;}
		date = mYear +""+ m +""+d;
		return date;
		}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		}
	/**
	 * Closes this screen; the single View parameter is the form an android:onClick handler needs.
	 */
	public void locate_back(View v){
		this.finish();
		}

//plcs set
	public void GetPlcXml(){
		// The list is cleared first so that repeated calls do not append past ten entries.
		// PostToSrv relies on exactly ten entries when it reads indexes 0 to 9.
		plcs.clear();
		SharedPreferences sharedata = getSharedPreferences("awzchooseplc",MODE_PRIVATE);
		PLC TmpPLC = null;
        for(int i=0;i<10;i++){
			TmpPLC = new PLC();
        	TmpPLC.plc=sharedata.getString("plc"+i,"0");
        	TmpPLC.lat=sharedata.getInt("plc"+i+"_lat",0);
        	TmpPLC.lng=sharedata.getInt("plc"+i+"_lng",0);
        	TmpPLC.gps=sharedata.getBoolean("plc"+i+"_gps",false);
        	TmpPLC.click=sharedata.getInt("plc"+i+"_click",0);
        	TmpPLC.date=sharedata.getString("plc"+i+"_date","0"); 
        	plcs.add(TmpPLC);
        	}
        for(int i=0;i<plcs.size();i++) {
    		Log.i("148-PLC_ADD get","i:"+i+" plc:"+plcs.get(i).plc+" lat："+plcs.get(i).lat+" lng："+plcs.get(i).lng+
    			" click:"+plcs.get(i).click+" date:"+plcs.get(i).date);   			
    		}
    }
    
    /**
     * Writes plcs slot by slot under the same keys GetPlcXml reads.
     */
    public void WritePlcXml(){
    	SharedPreferences.Editor sharedata = getSharedPreferences("awzchooseplc",MODE_PRIVATE).edit();
        int i=0;
        if(plcs!=null && plcs.size()>0) {
        	for(i=0;i<plcs.size();i++) {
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
     * Adds a place to the favourite-place store unless it is already there, taking the first free
     * slot.
     */
    private void PostToSrv(String value, String DATE, int iLAT2, int iLNG2, boolean GPS) {		//保存到收藏
		Log.i("PostToSrv","value:"+value+" iLAT2:"+iLAT2+" iLNG2:"+iLNG2);
		GetPlcXml();
		boolean isIn = true;
		for(int i = 0;i < 10;i ++){
			// A place counts as already saved only when the name and both coordinates match.
			// Setting i to 10 ends the search at the first match.
			if(plcs.get(i).lat == iLAT2 && plcs.get(i).lng == iLNG2 && value.equals(plcs.get(i).plc)){
				Toast.makeText(this,"地点:["+value+"]已经收藏过了",Toast.LENGTH_SHORT).show();
				isIn = false;
				i = 10;
			}
		}
		if(isIn){	
			int i;// i ends at 100 once an empty slot has been filled
			for(i=0;i<10;i++) {
	    		Log.i("442-PLC_ADD PostToSrv","i:"+i+" plc:"+plcs.get(i).plc);
	    		// The first free slot, marked by plc "0", takes the place with a click count of 1.
	    		if("0".equals(plcs.get(i).plc)) {
	        		plcs.get(i).plc=value;
	        		plcs.get(i).lat=iLAT2;
	        		plcs.get(i).lng=iLNG2;
	        		plcs.get(i).gps=GPS;
	        		plcs.get(i).click=1;
	        		plcs.get(i).date=DATE;
	        		Log.i("450-PLC_ADD PostToSrv ","i:"+i+" plc:"+plcs.get(i).plc+" lat："+plcs.get(i).lat+" lng："+plcs.get(i).lng+
	    	     		" click:"+plcs.get(i).click+" date:"+plcs.get(i).date); 					
	    			i=99;
	    			} 				
	    		}
			// If no slot was free, the loop ends with i at 10 and nothing is written.
			if(i==100) {
				WritePlcXml();
			    // Coordinates are ints scaled by a million, so 39900000 is shown as 39.9.
			    Toast.makeText(this, "新加地点已保存...地址："+value+"\n坐标："+iLAT2/1E06+","+iLNG2/1E06, Toast.LENGTH_SHORT).show();
				}
			else {
			    Toast.makeText(this, "只能保存十个常用地址！请删除某一个不常用的地址再进行添加。", Toast.LENGTH_SHORT).show();
			    }
			}	
		}  
    /**
     * Stores the ride's phone number and car number in the first free saved-driver slot unless
     * that car is already saved.
     */
    private void PostToDrv(String DATE, String DRIVER, String MOB, String CARNO, float STAR) {		//保存到收藏
		Log.i("PostToDrv","DATE:"+DATE+" DRIVER:"+DRIVER+" MOB:"+MOB+" CARNO:"+CARNO+" STAR:"+STAR);
		GetDrvXml();
		boolean isIn = true;
		for(int i = 0;i < 10;i ++){
			// Duplicates are found by car number only. A ride whose car number is still the
			// default "0" therefore matches a free slot and is reported as already saved.
			if(CARNO.equals(drvs.get(i).taxi)){
				Toast.makeText(this,"出租车:"+CARNO+"已经收藏过了",Toast.LENGTH_SHORT).show();
				isIn = false;
				i = 10;
			}
		}
		if(isIn){	
			int i;// i ends at 100 once an empty slot has been filled
			for(i=0;i<10;i++) {
	    		// A free slot is one whose driver is "0".
	    		if("0".equals(drvs.get(i).driver)) {
	    			// The STAR argument is only logged. A newly saved driver always starts at 5.
	    			// "-1" marks the slot taken (the ride's driver is "0", the free-slot mark).
	    			drvs.get(i).star=5;
	    			drvs.get(i).date=DATE;
	    			drvs.get(i).driver="-1";
	    			drvs.get(i).mob=MOB;
	    			drvs.get(i).taxi=CARNO;
	    			i=99;
	    			} 				
	    		}
			// The loop exit works as in PostToSrv: i is 100 after a slot was filled and 10 when
			// every slot is taken.
			if(i==100) {
				WriteDrvXml();
			    Toast.makeText(this, "司机已保存到收藏夹", Toast.LENGTH_SHORT).show();
				}
			else {
			    Toast.makeText(this, "只能保存十个常用司机！请删除某一个不常用的司机再进行添加。", Toast.LENGTH_SHORT).show();
			    }
			}	
		}    	
  
    
  //drvs set
  	public void GetDrvXml(){
  		// The list is cleared first so it holds exactly ten entries, which PostToDrv indexes 0 to
  		// 9.
  		drvs.clear();
  		SharedPreferences sharedata = getSharedPreferences("awzdrivers",MODE_PRIVATE);
  		DRV TmpDrv = null;
          for(int i=0;i<10;i++){
  			TmpDrv = new DRV();
  			TmpDrv.star=sharedata.getFloat("star"+i,0);
  			TmpDrv.date=sharedata.getString("date"+i,"0");
  			TmpDrv.driver=sharedata.getString("driver"+i,"0");
  			TmpDrv.mob=sharedata.getString("mob"+i,"0"); 
  			TmpDrv.taxi=sharedata.getString("taxi"+i,"0");
  			drvs.add(TmpDrv);
  	    	}
          for(int i=0;i<drvs.size();i++) {
      		Log.i("508-Call_History read xml ok","i:"+i+
					" drvs:"+drvs.get(i).driver+" star："+drvs.get(i).star+
					" date:"+drvs.get(i).date+" mob:"+drvs.get(i).mob+" taxi:"+drvs.get(i).taxi);	       			
      		}
      }
      
      /**
       * Writes drvs slot by slot under the same keys GetDrvXml reads.
       */
      public void WriteDrvXml(){
      	SharedPreferences.Editor sharedata = getSharedPreferences("awzdrivers",MODE_PRIVATE).edit();
          int i=0;
          if(drvs!=null && drvs.size()>0) {
          	for(i=0;i<drvs.size();i++) {
          		sharedata.putFloat("star"+i, drvs.get(i).star);
          		sharedata.putString("date"+i, drvs.get(i).date);
          		sharedata.putString("driver"+i, drvs.get(i).driver);
          		sharedata.putString("mob"+i, drvs.get(i).mob);    			
          		sharedata.putString("taxi"+i, drvs.get(i).taxi);
          		}
          	}
          sharedata.commit();
          }
	}
