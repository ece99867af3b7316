/*
 * Shows a prompt with the nearest taxi's distance, time and plate number, all read from the
 * launching intent's extras, and offers to call its number. Every way out (the no button, the ok
 * button, or a touch that no view handles) finishes the activity. Each of them first saves
 * "NoDisInfo" as true when the checkbox is ticked.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class DisplayNearly  extends Activity{	
	String Tel;
	String CarNo;
	private LinearLayout layout;
	Bundle bundle;
	Intent intent;
	public TextView nearly_info;
	private CheckBox checkBoxDisInfo;//不在提示。
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearly_dialog);
		checkBoxDisInfo = (CheckBox) findViewById(R.id.checkBoxDisInfo);
		
		// 获取Bundle中的数据，注意类型和key
		bundle = this.getIntent().getExtras();
		// The intent must carry extras; getInt returns 0 for a missing "Dis" or "Tim" key, and a
		// missing Tel or CarNo becomes null.
		int Dis   = bundle.getInt("Dis");
		int Tim  = bundle.getInt("Tim");
		Tel  = bundle.getString("Tel");
		CarNo  = bundle.getString("CarNo");
		nearly_info = (TextView) this.findViewById(R.id.nearly_info);
		nearly_info.setText("查询到最近出租车距离约" + Dis + "米，\n约" + Tim + "分钟可达，车牌号:" + CarNo +"\n是否立即联系？");
	
		layout = (LinearLayout) findViewById(R.id.nearly_layout);
		// Consumes clicks inside the layout so they only show a hint and do not reach
		// onTouchEvent.
		layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View paramView) {
			    Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭提示窗！", Toast.LENGTH_SHORT).show();
	
			}
			
		});
		
		
	}
	
	 @Override
	public boolean onTouchEvent(MotionEvent event) { 
		// Only a ticked box is written; leaving it unticked never sets "NoDisInfo" back to false.
		if (checkBoxDisInfo.isChecked()) {
			SharedPreferences sp = getSharedPreferences("awztaxi", MODE_PRIVATE);
			SharedPreferences.Editor sharedata = sp.edit();
			sharedata.putBoolean("NoDisInfo", checkBoxDisInfo.isChecked());
			sharedata.commit();
		}     	
    	finish();     
        return true;     
    }

	public void nobutton1(View v){//点击“否”
		if (checkBoxDisInfo.isChecked()) {
			SharedPreferences sp = getSharedPreferences("awztaxi", MODE_PRIVATE);
			SharedPreferences.Editor sharedata = sp.edit();
			sharedata.putBoolean("NoDisInfo", checkBoxDisInfo.isChecked());
			sharedata.commit();
		} 
		finish();
	}
	
	public void okbutton0(View v){//点击“确定”
		
		if (checkBoxDisInfo.isChecked()) {
			SharedPreferences sp = getSharedPreferences("awztaxi", MODE_PRIVATE);
			SharedPreferences.Editor sharedata = sp.edit();
			sharedata.putBoolean("NoDisInfo", checkBoxDisInfo.isChecked());
			sharedata.commit();
		}
		
		// A number that fails isGlobalPhoneNumber gets a toast and no call, but the activity still
		// finishes below.
		if(!android.telephony.PhoneNumberUtils.isGlobalPhoneNumber(Tel)){
			Toast.makeText(this, "号码有误!", Toast.LENGTH_SHORT).show();
		}
		else {
			// ACTION_CALL places the call at once rather than opening the dialer, which needs the
			// CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Tel));
			startActivity(intent);
		}
		finish();
	}

}
