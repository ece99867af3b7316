/*
 * Screen with a QR code for getting the app. Its two buttons open external download pages in a
 * browser via ACTION_VIEW, and each shows a fallback toast if no app can open the link.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class ShareCode extends Activity {
	public String share_msg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.sharecode);
	
	share_msg = "#在日照如何更快打车#还在焦急等待出租车经过？还在为拨打叫车电话忙而苦恼？我现在用‘爱打的’软件直接找到附近的出租车，直接和司机师傅通话叫车，最快几十秒车就到了，效果钢钢滴！ 你也来试试吧！下载地址:http://203.0.113.10:8001/download/";
	}
	/**
	 * Opens the download page; a failure such as no installed browser is caught and reported
	 * instead of crashing.
	 */
	public void url1(View v){
		Toast.makeText(ShareCode.this, "打开下载链接", Toast.LENGTH_SHORT).show();
		try{
		    Uri uri = Uri.parse("http://203.0.113.10:8001/download/");        
			Intent it = new Intent(Intent.ACTION_VIEW, uri);  
            startActivity(it);   
		}catch(Throwable e){
			Toast.makeText(ShareCode.this,"打开下载链接失败!请确认是否手机已安装浏览器、联网是否正常",Toast.LENGTH_SHORT).show(); 
			e.printStackTrace();
		}	
	}
	/**
	 * Same flow as url1 but for the cloud-drive share page, with its own failure message.
	 */
	public void url2(View v){
		Toast.makeText(ShareCode.this, "打开下载链接", Toast.LENGTH_SHORT).show();
		try{
		    Uri uri = Uri.parse("http://pan.baidu.com/share/home?uk=1000000000");        
			Intent it = new Intent(Intent.ACTION_VIEW, uri);  
            startActivity(it);   
		}catch(Throwable e){
			Toast.makeText(ShareCode.this,"打开网盘链接失败!请确认是否手机已安装浏览器、联网是否正常",Toast.LENGTH_SHORT).show(); 
			e.printStackTrace();
		}	
	}
	public void btn_back(View v){
		finish();
	}
}
