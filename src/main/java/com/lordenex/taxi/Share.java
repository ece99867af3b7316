/*
 * Offers several ways to pass on a fixed promotional message, each bound to a button through its
 * View parameter: a system share chooser, a web share page, an SMS draft, the dialer and a QR code
 * screen. Every handler except share_sina catches any Throwable, for example when no app can
 * handle the intent, and shows a toast suggesting another way.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.net.URLEncoder;

public class Share extends Activity {
	public String share_msg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.share);
	// Built once in onCreate and used as the body by every sharing handler.
	share_msg = "#在日照如何更快打车#还在焦急等待出租车经过？还在为拨打叫车电话忙而苦恼？我现在用‘爱打的’软件直接找到附近的出租车，直接和司机师傅通话叫车，最快几十秒车就到了，效果钢钢滴！ 你也来试试吧！下载地址:http://203.0.113.10:8001/download/";
	}
	public void btn_back(View v){
		finish();
	}
	/**
	 * Wrapping the intent in createChooser shows the app list on every tap, even if the user set a
	 * default app for plain-text sharing.
	 */
	public void share_sina(View v){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);   
		shareIntent.setType("text/plain");   
		//设置分享主题，并且每次都显示分享列表
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "在日照如何更快打车");
		shareIntent.putExtra(Intent.EXTRA_TEXT, share_msg);
		startActivity(Intent.createChooser(shareIntent, "分享"));   		
	}
	public void share_QQ(View v){
		Toast.makeText(this, "分享到微信、QQ微博", Toast.LENGTH_SHORT).show();
		try{
		    // The message is URL-encoded so that characters such as "#" and spaces survive as the
		    // title query parameter of the web share page.
		    Uri uri = Uri.parse("http://share.v.t.qq.com/index.php?c=share&a=index&title=" + URLEncoder.encode(share_msg));        
			Intent it = new Intent(Intent.ACTION_VIEW, uri);  
            startActivity(it);   
		}catch(Throwable e){
			Toast.makeText(Share.this,"分享到微信、QQ微博失败!请确认是否手机已安装浏览器",Toast.LENGTH_SHORT).show(); 
			e.printStackTrace();
		}	
	}
    public void share_sms(View v){
    	Toast.makeText(Share.this,"给朋友发一条短信告诉他我如何快速打到车",Toast.LENGTH_SHORT).show(); 
		try{
		    // An empty "smsto:" target opens the SMS composer with no recipient and the message
		    // pre-filled through the "sms_body" extra.
		    Uri smsToUri = Uri.parse("smsto:");       
		    Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);  
		    mIntent.putExtra("sms_body", share_msg);  
		    startActivity(mIntent);  
		}catch(Throwable e){
			Toast.makeText(Share.this,"请打开短信程序发短信送给您的好友",Toast.LENGTH_SHORT).show(); 
			e.printStackTrace();
		}	    	
    }
    public void share_tel(View v){
     	Toast.makeText(Share.this,"给朋友打个电话说一说我怎么用手机打车的",Toast.LENGTH_SHORT).show(); 
		try{
		    Intent intent = new Intent();
		    // Opens the dialer UI without placing a call; the user picks whom to ring.
		    intent.setAction("android.intent.action.CALL_BUTTON");
		    startActivity(intent);	    	
		}catch(Throwable e){
			Toast.makeText(Share.this,"请按手机的电话按钮拨打给您的好友",Toast.LENGTH_SHORT).show(); 
			e.printStackTrace();
		}		
    }
    /**
     * Opens ShareCode, which shows the QR-code based sharing options.
     */
    public void share_erweima(View v){
		try{	
			Intent intent = new Intent();
			intent.setClass(Share.this, ShareCode.class);
			startActivity(intent);
		}catch(Throwable e){
			Toast.makeText(Share.this,"二维码分享方式失败了...请用其他方式分享",Toast.LENGTH_SHORT).show(); 
			e.printStackTrace();
		}		
    }
}
