/*
 * Finds the device's position with the Baidu location client, shows it as an address or as
 * coordinates, and centres a Baidu map on it with a marker overlay. onCreate registers
 * MyLocationListener, shows a cancellable progress dialog and starts the client. Each result
 * updates the shared LAT, LNG and ADD fields, closes the dialog, and then either rebuilds the map
 * or jumps straight to the car search, depending on a saved preference. The button handlers pass
 * the position to other activities in integer microdegrees and finish this one. onResume and
 * onPause start and stop the location client and the application's map manager, and mIsStart keeps
 * the client from being started twice.
 */
package com.lordenex.taxi;

import java.util.List;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;

public class Plc_Locate extends MapActivity implements LocationListener{

	 /**
	  * Static flag set in onResume so that createMap calls initMapActivity once per resume and
	  * then clears it.
	  */
	 static boolean isFirst = false;
	 MapView mMapView = null;
	 private CenterOverlay overlay;
     
	 private double LNGAdd =0.006048671;
	 private double LATAdd =0.005972294;
	 /**
	  * Last fix in degrees. A value of 0.0 means no fix yet, and every check treats either
	  * coordinate being zero as having no position.
	  */
	 public double LAT,LNG;
     public String ADD;
     
	 private TextView editText;
     public GeoPoint pointCur = null;
     
     int t;
     private static final String TAG = "Plc_Locate";
	 public LocationClient mLocClient = null;
	 public BDLocationListener myListener = new MyLocationListener();

	 @Override
     protected void onDestroy() {
     	mLocClient.stop();// 停止定位
     	mIsStart = false;
     	super.onDestroy();
     }
     @Override
     protected void onPause() {
  	     // The map manager lives on the application object; it is stopped here and restarted by
  	     // createMap on resume.
  	     BMapApp app = (BMapApp)this.getApplication();
  	     if (app.mBMapMan != null) {
  	    	 app.mBMapMan.stop();
  	     }
  	     mLocClient.stop();// 停止定位
  	     mIsStart=false;
         super.onPause();
     }
     @Override
     protected void onResume() {
  	     // 开始定位
		
  	     if(!mIsStart){
  	    	
  	    	// onCreate already sets mIsStart and starts the client, so the first resume skips this
  	    	// block. Only a resume after onPause, which cleared the flag, restarts the client, and
  	    	// the options are applied before start.
  	    	setLocationOption();
  			mLocClient.start();
  	        mIsStart = true;
  	     	Log.i("94-Plc_Locate", "onResume mIsStart");
  	    }
  	     // Must be set before createMap so the map activity is initialised against the manager
  	     // again after a pause.
  	     isFirst = true;
         createMap();
         super.onResume();
     }
     /**
      * The Android LocationListener callbacks are empty; positions arrive only through the Baidu
      * listener.
      */
     @Override
     public void onLocationChanged(Location location) {
    	
     }
	 @Override
	 public void onProviderDisabled(String provider) {
		
	 }

	 @Override
	 public void onProviderEnabled(String provider) {
		 
	 }

	 @Override
	 public void onStatusChanged(String provider, int status, Bundle extras) {
		
	 }
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
     requestWindowFeature(Window.FEATURE_NO_TITLE);
	 setContentView(R.layout.plc_locate);

	  // 定位初始化
		mLocClient = new LocationClient(getApplicationContext());
	 	// The listener is registered before start so the first result reaches MyLocationListener.
	 	mLocClient.registerLocationListener(myListener);
	 	LAT = 0.0;
	 	LNG = 0.0;
	 	ADD = "";
     
	    t = 0;
	    // Marks the client as running so the onResume that follows onCreate does not start it a
	    // second time.
	    mIsStart = true; 

        editText = (TextView)findViewById(R.id.textview);
		
     	//定位的时候显示一个旋转的滚动条
	 	myDialog = new ProgressDialog(this);
	 	myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	 	myDialog.setMessage("正在确定您的位置...\n快速定位会有一定的误差，定位后您可点击[调整位置]在地图上调整以获得精确的出租车信息。\n提示：部分型号手机因硬件缺失或系统原因无法快速定位，建议改为其它定位方式。");
	 	// Cancelling abandons locating altogether by finishing the activity.
	 	myDialog.setButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton){
					dialog.dismiss();
					Plc_Locate.this.finish();
				}
		    }); 
	 	myDialog.show();
		Log.i("171-Plc_Locate", "LocationManagerProxy start..");


	 	setLocationOption();
	 	mLocClient.start();
		// requestLocation asks for an immediate result in addition to the periodic scan.
		if (mLocClient != null && mLocClient.isStarted()) {
		  	setLocationOption();
			mLocClient.requestLocation();
		   } else 
			Log.d("LocSDK3", "locClient is null or not started");
	 }
   
	 @Override
	 protected boolean isRouteDisplayed() {
		 return false;
	 }
	 
	 private boolean mIsStart;
   
	private void setLocationOption(){
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);                  // 打开gps
			
			option.setAddrType("all");                //返回的定位结果包含地址信息
			option.setCoorType("bd09ll");             //设置坐标类型
			
			// Results repeat about every 3000 ms, so MyLocationListener, and with it createMap,
			// runs again on each new result.
			option.setScanSpan(3000);
			option.disableCache(true);                // 禁用启用缓存定位
			option.setPoiNumber(5);                   // 最多返回POI个数
			option.setPoiDistance(1000);              // poi查询距离
			option.setPoiExtraInfo(true);             // 是否需要POI的电话和地址等详细信息
			mLocClient.setLocOption(option);
	}
   
    /**
 	 * 点击调整位置按钮
 	 * @param v
 	 */
 	public void plc_click(View v){
         // Without a fix, a fixed default coordinate (the same one the map uses) is substituted
         // after the toast. Because both defaults are nonzero, the check below always falls
         // through to the else branch.
         if (LAT == 0 || LNG == 0){
	         Toast.makeText(this, "尚未确定您的位置。如果手机定位太慢或无法定位，请返回找车界面用其他方式选择您的位置", Toast.LENGTH_SHORT).show();
	         // 未定位时使用默认坐标
	         LAT=35.422769;
	         LNG=119.533325;
         }
 	
         if (LAT == 0 || LNG == 0){}
 	     else{
         
 	    	try{
 	    		Intent intent = new Intent();
 	    		intent.setClass(Plc_Locate.this, Plc_Click.class);
 	    		Bundle bundle = new Bundle();
 	    	    // Converts to integer microdegrees, truncating toward zero: 35.422769 × 1E6 gives
 	    	    // 35422769.
 	    	    bundle.putInt("Lat", (int)(LAT*1E6));
 	    	    bundle.putInt("Lng", (int)(LNG*1E6));
 	    	    // false marks the coordinates as Baidu ones, requested as "bd09ll" in
 	    	    // setLocationOption.
 	    	    bundle.putBoolean("isGPS", false); //百度获取的LAT和LNG
 	    	    intent.putExtras(bundle);
 	    	    startActivity(intent);
 			    // Finishing here keeps the back button from returning to this screen.
 			    Plc_Locate.this.finish();
 	    	}
 	    	catch (Throwable e){
 	    		editText.setText("获取位置信息失败!请返回重试");
 	    		e.printStackTrace();
 	    	}
   	    }  
    }
     /**
 	 * 点击找车按钮
 	 * @param v
 	 */
 	public void search_car(View v){
         // Unlike plc_click, there is no default here: a real fix is required. The listener also
         // calls this with a null view.
         if (LAT == 0 || LNG == 0){
	        	Toast.makeText(this, "找车前请先确定您的位置。如果手机定位太慢或无法定位，请返回找车界面用其他方式选择您的位置", Toast.LENGTH_SHORT).show();
         }
 	    else{
 	    	try{			
 	    		Intent intent = new Intent();
 	    		intent.setClass(Plc_Locate.this, SearchActivity.class);
 	    		Bundle bundle = new Bundle();
 	    	    bundle.putInt("Lat", (int)(LAT*1E6));
 	    	    bundle.putInt("Lng", (int)(LNG*1E6));
 	    	    bundle.putBoolean("isGPS", false); //百度获取的LAT和LNG
 	    	    intent.putExtras(bundle);
 	    	    startActivity(intent);
 			    Plc_Locate.this.finish();
 	    	}
 	    	catch (Throwable e){
 	    		editText.setText("获取位置信息失败!请返回重试");
 	    		e.printStackTrace();
 	    	}
   	    }                   
    }
    public ProgressDialog myDialog;
    
    private void createMap() {
	     final BMapApp app = (BMapApp)this.getApplication();
	     // Created and initialised with the application key on first use; later calls reuse the
	     // instance held by the application.
	     if (app.mBMapMan == null) {
	    	 app.mBMapMan = new BMapManager(getApplication());
	    	 app.mBMapMan.init(app.mStrKey, new BMapApp.MyGeneralListener());
	     }
	     app.mBMapMan.start();
	      
	     try {
	          // 如果使用地图SDK，请初始化地图Activity
			 if (isFirst == true) {
			 	super.initMapActivity(app.mBMapMan);
			    isFirst = false;		
			 }
				
			 mMapView = (MapView)findViewById(R.id.bmapView);
			 
	         mMapView.setBuiltInZoomControls(true);//设置启用内置的缩放控件
	         mMapView.setDrawOverlayWhenZooming(true);
	            
	         GeoPoint pt1 = null;
	      	 // Default centre in microdegrees, used only while no fix exists.
	      	 GeoPoint pt2 = new GeoPoint(35422769, 119533325);
	         GeoPoint pt0 = pt2;
	         
			 if (LAT != 0 && LNG != 0) {
				pt1 = new GeoPoint((int)(LAT*1E6), (int)(LNG*1E6));
		        pt0 = pt1;
	         }
	         else {
		        pt0 = pt2;
	    	    //pt0 只有在收不到定位的情况下才会用
	         }
	            
	         mMapView.getController().setCenter(pt0);  //如果用百度坐标画中心点
	         List <Overlay> overlays = mMapView.getOverlays();
	         // Clearing first keeps repeated createMap calls, one per location result, from
	         // stacking CenterOverlay instances.
	         overlays.clear();
	         overlay = new CenterOverlay(this);
	         mMapView.getOverlays().add(overlay);
	         mMapView.getController().animateTo(pt0);
	            
	     } catch (Exception e) {
	    		Log.d("Plc_Locate", "createMap Exception!!!!!");
	    }
	            
     }
    /**
     * Reads the activity's LAT and LNG on every redraw, so the marker follows new fixes without
     * the overlay being recreated. Nothing is drawn until a fix exists.
     */
    public class CenterOverlay extends Overlay {
         private LayoutInflater inflater;
         private Context context;
         public CenterOverlay(Context context) {
        	 super();
              this.context = context;
              inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
         }
         @Override
         public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        	 Projection projection = mapView.getProjection();
        	 GeoPoint pt1 = null;
        	 GeoPoint pt2 = new GeoPoint(35422769, 119533325);
        	 GeoPoint pt0 = pt2;
        	 if (LAT != 0 && LNG != 0) {
               pt1 = new GeoPoint((int)(LAT*1E6), (int)(LNG*1E6));
               pt0 = pt1;
        	 }
             
             if (LAT == 0 || LNG == 0){}
             else{
	            //画圆
	           Point ptCenter1 = new Point();
	           // Converts the geographic point to screen pixels for the current zoom and pan.
	           projection.toPixels(pt0, ptCenter1);
	           Paint mCirclePaint = new Paint();
	            	
               mCirclePaint.setAntiAlias(true);
               mCirclePaint.setColor(Color.RED);
               mCirclePaint.setAlpha(200);
               mCirclePaint.setStyle(Style.FILL);
               // A single Paint is reused: first a filled 4-pixel dot, then reconfigured to draw a
               // 20-pixel outline ring around it.
               canvas.drawCircle(ptCenter1.x, ptCenter1.y, 4, mCirclePaint);
               mCirclePaint.setAntiAlias(true);
               mCirclePaint.setColor(Color.RED);
               mCirclePaint.setAlpha(150);
               mCirclePaint.setStyle(Style.STROKE);
               canvas.drawCircle(ptCenter1.x, ptCenter1.y, 20, mCirclePaint);
            	    
               Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.marker1);//目标地图标
               // The bitmap is centred horizontally with its bottom edge on the point, so its tip
               // marks the spot. For example, a 32×48 bitmap at point (100, 200) is drawn from
               // (84, 152).
               canvas.drawBitmap(bm, ptCenter1.x - bm.getWidth()/2 , ptCenter1.y - bm.getHeight(), null);
             }
        	 super.draw(canvas, mapView, shadow);
            
        }
    
        @Override
        public boolean onTap(GeoPoint p, MapView mapView) {
            // Returning false leaves taps unconsumed, so the map handles them as usual.
            return false;
        }
    }
   
    //回到主界面
    public void locate_back(View v){
   	    Plc_Locate.this.finish();
    }
    
    /**
     * Receives Baidu results on each scan and drives both the text view and the map rebuild.
     */
    public class MyLocationListener implements BDLocationListener {

    	@Override
    	public void onReceiveLocation(BDLocation location) {
    		if (location == null)
    			return;
    		// Only a GPS or network fix carries a position; an error result keeps the last fix.
    		boolean isFix = location.getLocType() == BDLocation.TypeGpsLocation
    				|| location.getLocType() == BDLocation.TypeNetWorkLocation;
    		StringBuffer sb = new StringBuffer(256);
    		sb.append("time : ");
    		sb.append(location.getTime());
    		sb.append("\nerror code : ");
    		sb.append(location.getLocType());
    		sb.append("\nlatitude : ");
    		sb.append(location.getLatitude());
    		// Only GPS or network fixes overwrite LAT and LNG; error results leave the previous
    		// values unchanged.
    		if (isFix) LAT=location.getLatitude();
    		sb.append("\nlontitude : ");
    		sb.append(location.getLongitude());
    		if (isFix) LNG=location.getLongitude();

    		sb.append("\nradius : ");
    		sb.append(location.getRadius());
    		// ADD is overwritten by every result, including error results.
    		ADD=location.getAddrStr();
    		if (location.getLocType() == BDLocation.TypeGpsLocation){
    			sb.append("\nspeed : ");
    			sb.append(location.getSpeed());
    			sb.append("\nsatellite : ");
    			sb.append(location.getSatelliteNumber());
    		} else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
    			sb.append("\naddr : ");
    			sb.append(location.getAddrStr());
    		}
    		
    		// The address can be null or the literal text "null"; in either case the coordinates
    		// are shown instead.
    		if (ADD != null && !"null".equals(ADD)) {
    			editText.setText(ADD+"附近");
    		} else {
	          	editText.setText("经度:"+LNG+"纬度:"+LAT);
    		} 
    		        		
    		try{
    			if(myDialog!=null){
    				myDialog.dismiss();
    			}
    			// The "LocateToEnd" flag in the "awztaxi" preferences sends the user straight to
    			// search_car. search_car proceeds only if a fix exists and otherwise shows its
    			// toast and stays on this screen.
    			boolean LocateToEnd = getSharedPreferences("awztaxi", Context.MODE_PRIVATE).getBoolean("LocateToEnd", false);
    			//是否直接跳转到找车
    			if(LocateToEnd){search_car(null);
    			} else {
    				createMap();
    		    }
            } catch (Throwable e){
   			   editText.setText("获取地图信息失败 请返回重试");
   			   e.printStackTrace();
   		    }    			     	    		
    		if(myDialog!=null){
     		    myDialog.dismiss();
    	    };
    		    Log.i("442-Plc_Locate", "Handler_dismiss");
    	    }
    	 
    		@Override
    		public void onReceivePoi(BDLocation poiLocation) {
    			if (poiLocation == null){
    				return ;
    			} 
    			StringBuffer sb = new StringBuffer(256);
    			sb.append("Poi time : ");
    			sb.append(poiLocation.getTime());
    			sb.append("\nerror code : ");
    			sb.append(poiLocation.getLocType());
    			sb.append("\nlatitude : ");
    			sb.append(poiLocation.getLatitude());
    			sb.append("\nlontitude : ");
    			sb.append(poiLocation.getLongitude());
    			sb.append("\nradius : ");
    			sb.append(poiLocation.getRadius());
    			if (poiLocation.getLocType() == BDLocation.TypeNetWorkLocation){
    				sb.append("\naddr : ");
    				sb.append(poiLocation.getAddrStr());
    			} 
    			if(poiLocation.hasPoi()){  
    				sb.append("\nPoi:");
    				sb.append(poiLocation.getPoi());
    			} else {
    				sb.append("noPoi information");
    			}
    	}   
    }
}
