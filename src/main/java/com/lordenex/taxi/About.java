/*
 * Reuses the loading layout as an about screen. It hides the progress bar, reads the app's version
 * name from PackageManager and writes it, prefixed with "V", into a fixed text. Clicking finishes
 * the screen.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

public class About extends Activity {
	public ProgressBar ProgressBar1;
	public TextView texitview2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);
		this.ProgressBar1 = (ProgressBar) this.findViewById(R.id.progressBar1);
		this.texitview2 = (TextView) this.findViewById(R.id.texitview2);
		
		ProgressBar1.setVisibility(ProgressBar.GONE);	
		// If the lookup throws, v stays null and the text shows "null". If versionName itself is
		// null, the text shows "Vnull".
		String v = null;
		
		try {
			v=getVersionName();
			v="V"+v;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		texitview2.setText("爱生活，爱打的 \niTaxi "+v+"\n爱我日照，共享智慧交通新生活!");
		
		
	}
	
	
	
	/**
     * 获取版本号  	 
     * @return 当前应用的版本号
     * @throws Exception 
     */
    private String getVersionName() throws Exception{
        //获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // Flags 0 asks only for the basic PackageInfo of this app's own package.
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
        return packInfo.versionName;
    }
	
	
	/**
	 * Tap handler that closes the about screen.
	 */
	public void myclick(View v) {
		this.finish();
	}	
}
