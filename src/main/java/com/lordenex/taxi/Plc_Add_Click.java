/*
 * Lets the user pick a spot on a Baidu map and save it under a name into one of ten stored place
 * slots. onCreate centers the map on a coordinate from the intent, or a default, and adds
 * CenterOverlay. A tap in the overlay moves the shared pointCenter and the selected iLAT/iLNG, and
 * tapping the bubble that appears opens the naming dialog in write_loc. Confirming calls
 * PostToSrv, which loads all slots with GetXml, fills a free slot or overwrites slot iID, saves
 * with WriteXml, and then the activity finishes.
 */
package com.lordenex.taxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Plc_Add_Click extends MapActivity {
	private MapView mMapView;
	private MapController mMapController;
	private TextView editText;
	private boolean isGPS;
	private double LAT;
	private double LNG;	
	/**
	 * Existing place name from the "Plc" extra, used to prefill the dialog; "0" means there is no
	 * name.
	 */
	private String Plc;
	/**
	 * Selected coordinate in microdegrees; it stays 0 until the user taps the map, and write_loc
	 * refuses to save while either value is 0.
	 */
	private int iLAT;
	private int iLNG;
	/**
	 * Slot index to overwrite, read from the "ID" extra; -1 means a new place goes into the first
	 * free slot.
	 */
	private int iID;
	public Double geoLatLast;
	public Double geoLngLast;
	private Button btn_go;
	Intent intent;
	Bundle bundle;
	private CenterOverlay overlay;
	private GeoPoint pointCenter; // 地图中心点
	private View popUpView;

	/**
	 * Slot records in slot order, filled by GetXml and written back by WriteXml.
	 */
	private List<PLC> plcs=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.plc_click);	
		plcs=new ArrayList<PLC>();
		int iiLAT = 35422769;
		int iiLNG = 119533325;
		LAT = 35.422769;
		LNG = 119.533325;
		isGPS = false;
		iID=-1;
		Plc="0";		
		// Extras override the default center; if the bundle exists but lacks "Lat" or "Lng",
		// getInt yields 0 for them.
		bundle = getIntent().getExtras();
		if (bundle != null) {
			iiLAT = bundle.getInt("Lat");
			iiLNG = bundle.getInt("Lng");
			iID = bundle.getInt("ID", -1);
			Plc = bundle.getString("Plc");
			isGPS = bundle.getBoolean("isGPS");
			Log.i("bundle.get", " iID:" + iID + " Plc:" + Plc
					+ " iiLAT:"+ iiLAT + " iiLNG:" + iiLNG);
		}
		
		btn_go = ((Button) findViewById(R.id.btn_go));
		btn_go.setText("确定");
		
		
		editText = (TextView) findViewById(R.id.textview);
		BMapApp app = (BMapApp) this.getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey, new BMapApp.MyGeneralListener());
		}
		app.mBMapMan.start();
		// 如果使用地图SDK，请初始化地图Activity
		iLAT=0;iLNG=0;
		final long iTime = System.nanoTime();
		super.initMapActivity(app.mBMapMan);		
		final long iTime2 = System.nanoTime() - iTime;	
		Log.d("Plc_Add_Click", "the init time is  " + iTime2);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);
		// Default center in microdegrees, e.g. 35.422769 becomes 35422769.
		GeoPoint p = new GeoPoint((int) (LAT * 1e6), (int) (LNG * 1e6));
		
		if(bundle != null){
			p = new GeoPoint(iiLAT, iiLNG);		
			// Coordinates flagged as GPS are WGS84 and are converted so the point lands where the
			// Baidu map draws that place.
			if (isGPS) // 转换为百度坐标
				p = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(p));
		}
		
		mMapView.getController().setCenter(p);
		pointCenter = p;
		
		mMapController = mMapView.getController();
		// 在地图上显示浮层
		overlay = new CenterOverlay(this);
		mMapView.getOverlays().add(overlay);			
		
	}


	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		BMapApp app = (BMapApp) getApplication();
		if (app.mBMapMan != null) {
			app.mBMapMan.stop();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		BMapApp app = (BMapApp) this.getApplication();
		// Relies on onCreate having created mBMapMan; this start pairs with the stop in onPause.
		app.mBMapMan.start();
		super.onResume();
	}

	public void locate_back(View v) {
		this.finish();
	}

	public void search_car(View v) {
		write_loc();
	}
	
	/**
	 * Reads ten slots from the "awzchooseplc" preferences, keyed "plc"+i plus a suffix per field,
	 * and appends them to plcs; an unsaved slot reads as name "0", meaning empty.
	 */
	public void GetXml() {
		SharedPreferences sharedata = getSharedPreferences("awzchooseplc", MODE_PRIVATE);
		for(int i=0;i<10;i++){
			PLC plc=new PLC();
			plc.plc=sharedata.getString("plc" + i, "0"); // 0为未保存	
			plc.lat=sharedata.getInt("plc" + i + "_lat", 0);
			plc.lng=sharedata.getInt("plc" + i + "_lng", 0);
			plc.gps=sharedata.getBoolean("plc"+i+"_gps", false);
			plc.click=sharedata.getInt("plc"+i+"_click", 0);
			plc.date=sharedata.getString("plc"+i+"_date", "0");
			plcs.add(plc);
			
		}
		
		for(int i=0;i<plcs.size();i++){
			Log.i("148-PLC_ADD get","i:"+i+" plc:"+plcs.get(i).plc+" lat："+plcs.get(i).lat+" lng："+plcs.get(i).lng+" click:"+plcs.get(i).click+" date:"+plcs.get(i).date);
		}	
	}
	
	
	/**
	 * Writes every record in plcs back under the same index-based keys, so list position i becomes
	 * slot i; commit writes synchronously.
	 */
	public void WriteXml() {
		SharedPreferences sharedata = getSharedPreferences("awzchooseplc", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();
		if(plcs!=null &&plcs.size()>0){
			for(int i=0;i<plcs.size();i++){
				editor.putString("plc" + i, plcs.get(i).plc);
				editor.putInt("plc" + i + "_lat", plcs.get(i).lat);
				editor.putInt("plc" + i + "_lng", plcs.get(i).lng);
				editor.putBoolean("plc" + i + "_gps", plcs.get(i).gps);	
				editor.putInt("plc" + i + "_click", plcs.get(i).click);	
				editor.putString("plc" + i + "_date", plcs.get(i).date);
			}
		}		
		editor.commit();
	}
	
	/**
	 * Builds a yyyyMMdd string with zero padding, so month 3 and day 5 give "0305" after the year.
	 */
	public String GetDate(){//生成当前日期字符串
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		String m= new StringBuilder().append(mMonth).toString();
		int  mDay = c.get(Calendar.DAY_OF_MONTH);
		String d=new StringBuilder().append(mDay).toString();
		if(mMonth<10)
			m="0"+m;
		if(mDay<10)
			d="0"+d;
		final String date= new StringBuilder().append(mYear).append(m).append(d).toString();
		return date;
	}
	
	
	private void PostToSrv(String value,int iLAT,int iLNG){
		// Starts at 100 so the check after the loop can tell whether the add loop stored the
		// place.
		int i=100;
		String date=GetDate();		
		GetXml();
				
		if(iID==-1){//增加	
			// Stops at the first empty slot: setting i to 99 lets the loop increment make it 100
			// and exit. If slot 2 is free, i goes 99 then 100; if all ten are taken, the loop ends
			// with i at 10 and the full-list message is shown.
			for(i=0;i<10;i++){
				Log.i("197-PLC_ADD PostToSrv","i:"+i+" plc:"+plcs.get(i).plc);
				if("0".equals(plcs.get(i).plc)){//0为未保存（没有记录）	
					plcs.get(i).plc = value;
					plcs.get(i).lat = iLAT;
					plcs.get(i).lng = iLNG;
					plcs.get(i).gps = false;
					plcs.get(i).click = 0;
					plcs.get(i).date = date;
					Log.i("194-PLC_ADD PostToSrv ","i:"+i+" plc:"+plcs.get(i).plc+" lat："+plcs.get(i).lat+" lng："+plcs.get(i).lng+" click:"+plcs.get(i).click+" date:"+plcs.get(i).date);					
					i=99;
				}			
			}		
		
			if(i==100){//找到空位则保存，否则十个地点都已占用
				WriteXml();
				Toast.makeText(Plc_Add_Click.this, "新加地点已保存..."+"地址："+value+"\n坐标："+iLAT/1e6+","+iLNG/1e6, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(Plc_Add_Click.this, "只能保存十个常用地址！请删除某一个不常用的地址再进行添加。", Toast.LENGTH_SHORT).show();
			}		
		}else{//修改
			// Editing overwrites slot iID in place and resets its click count and GPS flag, since
			// the point now comes from the Baidu map.
			plcs.get(iID).plc=value;
			plcs.get(iID).lat=iLAT;
			plcs.get(iID).lng=iLNG;
			plcs.get(iID).gps=false;
			plcs.get(iID).click=0;
			plcs.get(iID).date=date;
			WriteXml();
			Toast.makeText(Plc_Add_Click.this, "常用地点已修改！"+"地址："+value+"\n坐标："+iLAT/1e6+","+iLNG/1e6, Toast.LENGTH_SHORT).show();			
		}	
	}
	
	public void write_loc() {
		// Proceeds only after onTap has set a point.
		if (iLAT != 0 && iLNG != 0) {
			try {
				Log.i("search_car", "AlertDialog");
				 final EditText input = new EditText(this);
				 // Prefills the existing name when editing.
				 if(!"0".equals(Plc)) {
					 input.setText(Plc);
				 }
				 new AlertDialog.Builder(this).setTitle("请输入地点名称")  
				      .setView(input)  
				      .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
				          public void onClick(DialogInterface dialog, int which) {  
				        	final  String value=input.getText().toString();  
				            setTitle(value);  
				            // Saves, then closes the screen so the caller sees the updated slots.
				            PostToSrv(value,iLAT,iLNG);
				            finish();
				          }  
				      })  
				      .setNegativeButton("取消", null)  
				      .show();  
			} catch (Throwable e) {
				// Shown if building the dialog throws.
				editText.setText("获取位置信息失败!请返回重试");
				e.printStackTrace();
			}
		} else {
			Toast.makeText(Plc_Add_Click.this, "请先选定您的位置", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 用来保持地图中心点的overlay
	 */
	public class CenterOverlay extends Overlay{
		private Context context;
		private LayoutInflater inflater;

		public CenterOverlay(Context context) {
			this.context = context;
			// The inflater is cached here for building the tap bubble in onTap.
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			// Projects the shared pointCenter to screen pixels and draws a filled red dot of
			// radius 4 inside a fainter red ring of radius 20. The same Paint is reused, so the
			// second block must switch the style to STROKE.
			android.graphics.Point screenPts = new android.graphics.Point();
			Log.i("176-CenterOverlay-draw-pointCenter:",pointCenter.getLatitudeE6() + " " + pointCenter.getLongitudeE6());
			mapView.getProjection().toPixels(pointCenter, screenPts);
			Paint mCirclePaint = new Paint();// 画笔
			mCirclePaint.setAntiAlias(true);// 设置抗锯齿
			mCirclePaint.setColor(Color.RED);// 设置画笔颜色
			mCirclePaint.setAlpha(200);// 设置画笔透明度
			mCirclePaint.setStyle(Paint.Style.FILL); // 画笔的绘画方式是STROKE（用来画线框）还是FILL（用来填充），也可STROKE_AND_FILL
			canvas.drawCircle(screenPts.x, screenPts.y, 4, mCirclePaint); // 画出圆形区域
			mCirclePaint.setAntiAlias(true);// 设置抗锯齿
			mCirclePaint.setColor(Color.RED);// 设置画笔颜色
			mCirclePaint.setAlpha(150);// 设置画笔透明度
			mCirclePaint.setStyle(Paint.Style.STROKE); // 画笔的绘画方式是STROKE（用来画线框）还是FILL（用来填充），也可STROKE_AND_FILL
			canvas.drawCircle(screenPts.x, screenPts.y, 20, mCirclePaint); // 画出圆形区域
		}


		// 点击地图时在该点显示气泡并选定坐标
		public boolean onTap(final GeoPoint pointx, final MapView view) {
			// Keeps only one bubble at a time by removing the previous one before a new one is
			// added.
			if (popUpView != null)
				view.removeView(popUpView);

			
				// 更新中心点的值
				pointCenter = pointx;

				popUpView = inflater.inflate(R.layout.popview, null);
				TextView tv = (TextView) popUpView.findViewById(R.id.tv_info);
				tv.setText("点击选择该地点");

				// Anchors the bubble bottom-centered at the tapped point, with a 25-pixel vertical
				// offset.
				MapView.LayoutParams lp = new MapView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, pointx, 0, 25,
						MapView.LayoutParams.BOTTOM_CENTER);
				view.addView(popUpView, lp);

				DecimalFormat df = new DecimalFormat("0.000000");				
				Log.i("244-onTap-pointCenter:",pointCenter.getLatitudeE6() + " " + pointCenter.getLongitudeE6());
				Log.i("244-onTap:"," point:Lat:"+pointx.getLatitudeE6()+" point:Lon:"+pointx.getLongitudeE6());
				editText.setText("选定坐标:("+ df.format(pointx.getLatitudeE6()/1e6)+","+df.format(pointx.getLongitudeE6()/1e6)+")");
				// Records the choice that write_loc checks and saves.
				iLAT = pointx.getLatitudeE6();
				iLNG = pointx.getLongitudeE6();
				// 地图移动到中心点坐标
				mMapController = view.getController();
				mMapController.setCenter(pointCenter);

				popUpView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("253-onTap-onClick:"," pointx:Lat:"+pointx.getLatitudeE6()+" pointx:Lon:"+pointx.getLongitudeE6());
						DecimalFormat df = new DecimalFormat("0.000000");
						editText.setText("确认坐标:("+ df.format(pointx.getLatitudeE6()/1e6)+","+df.format(pointx.getLongitudeE6()/1e6)+")");
						// 点击气泡后移除浮层并输入地点名称
						view.removeView(popUpView);	
						// Removing the overlays hides the center marker before the naming dialog
						// opens.
						view.getOverlays().remove(overlay);
						view.getOverlays().clear();
						Log.i("259-write_loc","write_loc");
						write_loc();						
					}

				});
			// Returns the base result so the map keeps its default tap handling.
			return super.onTap(pointx, view);
		}
		
	}
	
}
