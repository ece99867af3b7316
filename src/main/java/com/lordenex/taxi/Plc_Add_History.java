/*
 * Shows the plc_history layout full-screen without a title bar; its back handler only closes the
 * activity.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class Plc_Add_History extends Activity{

	private Button button;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.plc_history);
	}
	
	public void locate_back(View v) {
		this.finish();
	}
}
