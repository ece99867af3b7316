/*
 * Lets the user pick a pickup spot on a Baidu map and passes it to the next booking screen.
 * onCreate centres the map on coordinates from the intent extras, or on a built-in default, and
 * adds a CenterOverlay. Each tap on the map moves the marked point, stores it in iLAT/iLNG and
 * iLATBaiDu/iLNGBaiDu, and calls getNetStr. getNetStr shows the progress bar and starts
 * ExcuteRunnableSearch, whose thread runs ThreadSearch and GetAddressT to reverse-geocode the
 * point over HTTP into ReturnSearch and SearchOK, then signals handlerSearch to show the address
 * on the UI thread. Tapping the popup, or search_car, calls yuding2, which derives a second
 * coordinate pair and starts YuDing2 with both pairs and the typed place.
 */
package com.lordenex.taxi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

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
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class YuDing extends MapActivity {
    private MapView mMapView;
    private MapController mMapController;
    private Button btn_go;
    private double LAT,LNG;//经纬度 double
    /**
     * Micro-degrees of the last tapped point; both stay 0 until a tap, and yuding2 refuses to
     * continue while either is 0.
     */
    private int iLAT,iLNG;//int
    private EditText Place;//详细地点
    private TextView  editText;
    private boolean isGPS;
	/**
	 * Copy of the tapped point used by ThreadSearch; a 0 in either makes it skip the lookup.
	 */
	private int iLATBaiDu,iLNGBaiDu;//百度经纬度
	private ProgressBar pb;
    /**
     * Written by the search thread and read on the UI thread through handlerSearch; ReturnSearch
     * holds the address text found.
     */
    private String ReturnErrSearch,ReturnSearch;//反向地址搜索
    /**
     * Set by ThreadSearch and read by handlerSearch to choose between showing the address and
     * showing the prompt text.
     */
    boolean SearchOK=false;
	public Double geoLatLast,geoLngLast;
	Intent intent;
	Bundle bundle;


	/**
	 * Point the overlay draws its marker at; it starts at the map centre and follows each tap.
	 */
	private GeoPoint pointCenter;
	private CenterOverlay overlay;
	/**
	 * Popup currently attached to the map, kept so the next tap can remove it first.
	 */
	private View popUpView;
    @Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	/**
	 * Runs on the worker thread. SearchOK is reset first so a skipped or failed lookup leaves it
	 * false; with no tap yet (a 0 coordinate) it returns without a request, otherwise SearchOK
	 * takes GetAddressT's result and any exception is only logged.
	 */
	private void ThreadSearch() {
     	SearchOK=false;
    	if (iLNGBaiDu==0 || iLATBaiDu==0) {return;
    	}
     	GeoPoint pCur= new GeoPoint(iLATBaiDu,iLNGBaiDu);
		Log.i("==207==ThreadSearch:pCur.Lat:"+pCur.getLatitudeE6(),"pCur.Long:"+pCur.getLongitudeE6());
     	try {
     		Log.i("start GetAddressT","");
    	 	SearchOK=GetAddressT(pCur);
    	 	Log.i("End GetAddressT","ReturnSearch:"+ReturnSearch+" ReturnErrSearch:"+ ReturnErrSearch);
    	 	return ;
    	}  catch (Exception e)  {
    		Log.i("Exception GetAddressT","!!!!!!!!!");
    		e.printStackTrace();
    	}
    	return ;
    }

	/**
	 * Reverse-geocodes point by reading the geocoder's XML reply with a pull parser; returns true
	 * only when a non-empty formatted_address text was found, which is left in ReturnSearch, and
	 * any failure while connecting or parsing returns false.
	 */
	private boolean GetAddressT(GeoPoint point) throws Exception {
	       String ur="";
	       // Converts micro-degrees back to degrees for the query string, e.g. 35422769 / 1E6 =
	       // 35.422769.
	       double longitude = point.getLongitudeE6() / 1E6;
   		   double latitude = point.getLatitudeE6() / 1E6;
	       ur="http://api.map.baidu.com/geocoder?output=xml&location="+latitude+","+longitude+"&key=YOUR_BAIDU_API_KEY";
	       Log.i("In GetAddressT", "ur=" + ur);
	       // Cleared before the request so an address from an earlier tap cannot make the return
	       // value true.
	       ReturnSearch="";ReturnErrSearch="";
	       try{
	    	  URL url=new URL(ur);
	    	  XmlPullParserFactory pullParserFactory;
	          pullParserFactory = XmlPullParserFactory.newInstance();
	          XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
	          Log.i("229-GetAddressT","getXML......");
	          InputStream in = url.openConnection().getInputStream();
	          xmlPullParser.setInput( in, "UTF-8" );
	          Log.i("231-GetAddressT","End-getXML");
	          int eventType = xmlPullParser.getEventType();
	          Log.i("233-GetAddressT","eventType:"+eventType);
	          String qName="";
	          while (eventType != XmlPullParser.END_DOCUMENT) {
	              try {
	            	  // Events other than tags carry no tag name, so qName only matters in the
	            	  // START_TAG case below.
	            	  qName=xmlPullParser.getName();
	              } catch (Exception e) {e.printStackTrace();}
				  switch(eventType){
					case XmlPullParser.START_TAG:
						 // nextText moves the parser past the element's text; if several such tags
						 // appear, the last one wins.
						 if("formatted_address".equals(qName)) {ReturnSearch = xmlPullParser.nextText();}
		               	 break;
				    default:break;
	              }
	              eventType=xmlPullParser.next();
	          }
	          in.close();
           }
	       catch  (Exception e)	       {
        	 Log.i("286 Exception baidu addr:",ReturnSearch);
	    	 return false;
	       }
	       // An empty address counts as failure even when the request itself succeeded.
	       return ("".equals(ReturnSearch)?false:true);
	}

	    private boolean SearchPost(String tag) {
	        String strResult = "";
	        boolean ok=true;
	        ReturnErrSearch="";
	        if (!"".equals(tag)) {
		         String uriAPI=CARURL.URL+"dingdan.asp";//模拟表单
		         Log.i("768-SearchPost CARURL.URL",uriAPI);
		         HttpPost httpRequest = new HttpPost(uriAPI);
		         List <NameValuePair> params = new ArrayList <NameValuePair>();
		         if ("".equals(tag) || tag==null) {
		         }
		         else {
		        	 params.add(new BasicNameValuePair("tag",tag));
		         }
		         try	{
		             httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		             HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
		             if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  //200
			                  strResult = EntityUtils.toString(httpResponse.getEntity());
			                  Log.i("785-POST",strResult);
			                  if ("1-".equals(strResult.substring(0, 2))) {
			                 	   ReturnSearch=strResult.substring(2, strResult.length());
			                  }
			                  else if ("0-".equals(strResult.substring(0, 2))) {
				                   ReturnErrSearch="未找到相关信息";
								   ok=false;
	              	          }
			                  else if ("-1".equals(strResult.substring(0, 2))) {
					                   ReturnErrSearch="获取信息失败!服务器错误,请稍后再试";
					                   ok=false;
			                  }
			                  else ok=false;
	             	 }
	                 else {
	              	   Log.i( "801-POST Error Response", httpResponse.getStatusLine().toString());	              	   ReturnErrSearch=httpResponse.getStatusLine().toString();
	              	   ok=false;
	                 }
	             }
	             catch (ClientProtocolException e) {
	            	 Log.i( "808-POST Exception", String.valueOf(e.getMessage()));
	            	 ReturnErrSearch=e.getMessage();
	            	 e.printStackTrace();
	            	 ok=false;
	             }
	             catch (UnsupportedEncodingException e) {
	            	 Log.i( "815-POSTException", String.valueOf(e.getMessage()));
	            	 ReturnErrSearch=e.getMessage();
	            	 e.printStackTrace();
	            	 ok=false;
	             }
	             catch (IOException e) {
	            	 Log.i( "822-POSTException", String.valueOf(e.getMessage()));
	            	 ReturnErrSearch=e.getMessage();
	            	 e.printStackTrace();
	            	 ok=false;
	             }
	      }
		return ok;
	}
	  /**
	   * Built with the no-argument Handler constructor while the activity is created, so it runs
	   * on the main thread and may touch views; ExcuteRunnableSearch sends what 0 after the
	   * search, or 1 if the thread threw.
	   */
	  public Handler handlerSearch = new Handler() {
	        @Override  public void handleMessage(Message msg) {
	            if (msg.what==0)  {Log.i("97","Handler_handlerSearch_Start" );
	            }
	            // Both branches hide the progress bar; on success the address replaces the field
	            // text, otherwise the field gets the prompt asking for an address.
	            if (SearchOK){
	            	pb.setVisibility(View.GONE);
	            	if (!"".equals(ReturnSearch)) 	editText.setText(ReturnSearch);
	            }
	            else{ pb.setVisibility(View.GONE);
	            	editText.setText("请输入地址");
	            }

	        Log.i("133-","Handler_handlerSearch_End" );
	        }
	    };
	    /**
	     * Called from the overlay's onTap on the UI thread; the bar stays visible until
	     * handlerSearch runs.
	     */
	    public void getNetStr() {
	    	pb.setVisibility(View.VISIBLE);
	    	new ExcuteRunnableSearch("").start();
	    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yuding_a);

        // Default centre in micro-degrees; LAT/LNG hold the same point in degrees and are used
        // when no extras arrive.
        int iiLAT=35422769;
        int iiLNG=119533325;
        LAT=35.422769;LNG=119.533325;
        iLATBaiDu=0;iLNGBaiDu=0;

        isGPS=false;
        bundle=getIntent().getExtras();
        if (bundle!=null) {
        	iiLAT = bundle.getInt("Lat");
        	iiLNG = bundle.getInt("Lng");
        	isGPS=bundle.getBoolean("isGPS");
        	Log.i("getInt lat/lng","iiLAT:"+iiLAT+" iiLNG:"+iiLNG);
        }
        this.editText = (EditText)findViewById(R.id.Place);
        this.pb=(ProgressBar)findViewById(R.id.pb);

        // The map manager is kept on the application object, so it is created and initialised once
        // and then reused; it must be started before initMapActivity.
        BMapApp app = (BMapApp)this.getApplication();
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplication());
            app.mBMapMan.init(app.mStrKey, new BMapApp.MyGeneralListener());
        }
        app.mBMapMan.start();
        // 如果使用地图SDK，请初始化地图Activity
        iLAT=0;iLNG=0;
        long iTime=System.nanoTime();
        super.initMapActivity(app.mBMapMan);
        iTime = System.nanoTime() - iTime;
        Log.d("Plc_Click", "the init time is  "+ iTime);

        mMapView = (MapView)findViewById(R.id.bmapView);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setDrawOverlayWhenZooming(true);

        // Without extras the map opens on the default point; with extras it opens on Lat/Lng from
        // the bundle, which read as 0 when the key is absent.
        GeoPoint point = new GeoPoint((int)(LAT * 1E6), (int)(LNG * 1E6));
        if (bundle!=null) {
			point= new GeoPoint(iiLAT,iiLNG);
		}
        mMapView.getController().setCenter(point);
        // The marker starts at the centre so draw has a point before the first tap.
        pointCenter=point;

        this.mMapController = mMapView.getController();//关联mapcontroller
        overlay = new CenterOverlay(this);
        mMapView.getOverlays().add(this.overlay);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Stops the shared manager while this screen is hidden; onResume starts it again.
        BMapApp app = (BMapApp)this.getApplication();
        if (app.mBMapMan != null) {
            app.mBMapMan.stop();
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        BMapApp app = (BMapApp)this.getApplication();
        // Relies on onCreate having already created app.mBMapMan.
        app.mBMapMan.start();
        super.onResume();
    }
    public void locate_back(View v) {
    	finish();//直接退出。
    }
    public void search_car(View v) {
    	btn_go=(Button) findViewById(R.id.btn_go);
		yuding2();
    }
    public void yuding2() {
		// 0 means no tap has happened yet (see onCreate and onTap).
		if (iLAT==0 || iLNG==0) {
			Toast.makeText(YuDing.this,"请先选定您的位置,或者返回找车界面用其他方式确定您的位置",Toast.LENGTH_SHORT).show();
			return;
		}
	    try	{
			String StrPla = editText.getText().toString();
			GeoPoint G1 = new GeoPoint(iLAT, iLNG);
			GeoPoint G2=CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(G1));
			// 用两倍原坐标减去转换后的坐标，反推出原坐标
			G1= new GeoPoint(G1.getLatitudeE6()*2-G2.getLatitudeE6(), G1.getLongitudeE6()*2-G2.getLongitudeE6());
			// For example, if iLAT is 35000000 and the conversion returns 35001000, ilat becomes
			// 2·35000000 − 35001000 = 34999000; the longitude is handled the same way.
			int ilat=G1.getLatitudeE6(), ilng=G1.getLongitudeE6();
		    Intent intent1 = new Intent();
			intent1.setClass(YuDing.this, YuDing2.class);
			Bundle bundle = new Bundle();
			// The tapped point goes as Lat/Lng and the derived one as Lat2/Lng2; YuDing2 reads
			// these keys and passes them on.
			bundle.putInt("Lat", iLAT);
			bundle.putInt("Lng", iLNG);
			bundle.putInt("Lat2", ilat);
			bundle.putInt("Lng2", ilng);
			bundle.putString("Place", StrPla);
		    intent1.putExtras(bundle);
		    startActivity(intent1);
		    // Finishing removes this screen, so YuDing2's back button starts a fresh YuDing
		    // instead of returning to this one.
		    finish();
	   }catch (Throwable e) {
		   editText.setText("获取位置信息失败!请返回重试");
		   e.printStackTrace();
	   }
	}//yuding2

    /**
     * Map overlay that draws the selected point and turns taps into new selections; it reads and
     * writes the activity's pointCenter, popUpView, overlay and coordinate fields.
     */
    public class CenterOverlay extends Overlay {
        private Context context;
        private LayoutInflater inflater;
        public CenterOverlay(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public void draw(android.graphics.Canvas canvas, MapView mapView,boolean shadow) {
            super.draw(canvas, mapView, shadow);
            Point screenPts = new Point();
            Log.i("176-CenterOverlay-draw-pointCenter:",pointCenter.getLatitudeE6()+" "+pointCenter.getLongitudeE6());
            // Projects pointCenter to screen pixels on every draw, so the marker stays on the same
            // geographic point while the map pans or zooms.
            mapView.getProjection().toPixels(pointCenter, screenPts);
            // 绘制实心圆
            Paint mCirclePaint = new Paint();
            mCirclePaint.setAntiAlias(true);
            mCirclePaint.setColor(Color.RED);
            mCirclePaint.setAlpha(200);
            mCirclePaint.setStyle(Paint.Style.FILL);
            // Filled red dot of radius 4 px; the ring below reuses the same Paint switched to
            // STROKE with lower alpha and radius 20 px.
            canvas.drawCircle(screenPts.x, screenPts.y, 4, mCirclePaint);
            //绘制空心圆
            mCirclePaint.setAntiAlias(true);//消除锯齿
            mCirclePaint.setColor(Color.RED);
            mCirclePaint.setAlpha(150);
            mCirclePaint.setStyle(Paint.Style.STROKE);//空心
            canvas.drawCircle(screenPts.x, screenPts.y, 20, mCirclePaint);
        }

        @Override
        public boolean onTap(GeoPoint p, MapView mapView) {
            // Only one popup is shown at a time; the previous one is removed before a new one is
            // inflated.
            if (popUpView != null) {
                mapView.removeView(popUpView);
            }
            pointCenter = p;
            popUpView = inflater.inflate(R.layout.popview, null);
            TextView titleView = (TextView) popUpView.findViewById(R.id.tv_info);
            titleView.setText("点击选择此处乘车");
            MapView.LayoutParams params = new MapView.LayoutParams(
                    MapView.LayoutParams.WRAP_CONTENT,
                    MapView.LayoutParams.WRAP_CONTENT,
                    p , 0, 25, MapView.LayoutParams.BOTTOM_CENTER);
            mapView.addView(popUpView, params);
            DecimalFormat df = new DecimalFormat("0.000000"); //小数点6位
            Log.i("202-onTap-pointCenter:",pointCenter.getLatitudeE6()+" "+pointCenter.getLongitudeE6());
            Log.i("203-onTap:", " point:Lat:"+p.getLatitudeE6()+" point:Lon:"+p.getLongitudeE6());
            // Both pairs get the same tapped value: iLAT/iLNG feed yuding2 and the BaiDu pair
            // feeds the address lookup.
            iLAT=p.getLatitudeE6(); iLNG=p.getLongitudeE6();
            iLATBaiDu=p.getLatitudeE6();iLNGBaiDu=p.getLongitudeE6();
            // Starts the background reverse-geocoding; its result reaches the place field through
            // handlerSearch.
            getNetStr();
            mMapController = mapView.getController();
            mMapController.setCenter(pointCenter);
            popUpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Log.i("201-onTap-onClick:", " pointx:Lat:"+p.getLatitudeE6()+" pointx:Lon:"+p.getLongitudeE6());
                	DecimalFormat df = new DecimalFormat("0.000000"); //小数点6位
                    // Removes the popup and every overlay, this one included, before moving on to
                    // YuDing2; if yuding2 then fails, the map shows no marker.
                    mapView.removeView(popUpView);
                    mapView.getOverlays().remove(overlay);
                    mapView.getOverlays().clear();  //clear something on map
                	Log.i("207-onTap-pointCenter:", "view.getOverlays().clear()");
                	yuding2();
                }
            });
            return super.onTap(p, mapView);
        }

    }//class

	/**
	 * Worker thread behind getNetStr: runs ThreadSearch off the UI thread, then signals
	 * handlerSearch with 0, or with 1 if ThreadSearch threw.
	 */
	class  ExcuteRunnableSearch extends Thread   {//一般在Thread 需要把变量给设成全局变量,不然Runnable  run函数传不进参数,
	      private String dat;
	      ExcuteRunnableSearch(String dat) {this.dat=dat;
	      }
	      @Override
	      public void run() {
	    	try {
	        Log.i("147-","ThreadDD_run");
	        YuDing.this.ThreadSearch();
	        Log.i("149-","Thread_DD ok" );
	        handlerSearch.sendEmptyMessage(0);//发送消息调用Handler
	    	} catch (Exception e){
	    		handlerSearch.sendEmptyMessage(1);
	    	}
	      }
	}	//ExcuteRunnableSearch

}
