/*
 * Receives a shared text extra in the form "lat,lng" and forwards it as integer coordinates to
 * SearchActivity. When onStart runs, GetSend either forwards the coordinates and finishes this
 * activity, or reports failure. On failure a dialog lets the user pick a location by hand in
 * Plc_Locate or quit the process.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SearchSend extends Activity {
	@Override
	protected void onStart() {
		super.onStart();
		try{
			// The dialog appears only when GetSend fails; on success the activity is already
			// finishing, and any exception during this step is ignored.
			if(!GetSend())
				new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("二维码方式获取经纬度失败,请重新选择打车地点")
				.setIcon(R.drawable.icon)
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
								// Switches to manual location selection and closes this screen.
								setResult(RESULT_OK);
								Intent intent = new Intent();
								intent.setClass(SearchSend.this, Plc_Locate.class);
								startActivity(intent);
								SearchSend.this.finish();
								}//确定按钮添加处理逻辑.	
								})
								
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
								// Cancelling finishes this activity and then terminates the whole
								// process.
								SearchSend.this.finish();
								System.exit(0);
								}
								}).show();
	
		}catch(Exception e){}
	}
	/**
	 * Returns false when the extra is missing, empty or malformed; on success it launches
	 * SearchActivity itself before returning true.
	 */
	private boolean GetSend(){
		boolean bIsGetSendSuccess = true;
		String LL = getIntent().getStringExtra("android.intent.extra.TEXT");
		if (LL == null) //没有传值时赋空串
			LL = "";		
		try{
			if (!"".equals(LL)){
				// "12,34" gives Lat 12 and Lng 34; "12" fails on LLL[1], and "12.5,34" fails in
				// parseInt, and both end in the catch below.
				String[] LLL = LL.split(",");
				int Lat = Integer.parseInt(LLL[0]);
				int Lng = Integer.parseInt(LLL[1]);
				Log.i("Lat/Lng", Lat + "/" + Lng);
				//重新传递经纬度
				Intent intent = new Intent();
				intent.setClass(SearchSend.this, SearchActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("Lat", Lat);
				bundle.putInt("Lng", Lng);
				bundle.putBoolean("isGPS", true);
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing here means the back button does not return to this relay screen.
				SearchSend.this.finish();		
			}else{//没有获取到二维码传递的经纬度
				bIsGetSendSuccess = false;
			}
		}catch(Exception e){
			// Covers both a missing second field and non-integer text, reported as the same
			// failure.
			Log.i("118-login","二维码方式获取经纬度失败");
			bIsGetSendSuccess = false;
		}	
		return bIsGetSendSuccess;
	}
}
