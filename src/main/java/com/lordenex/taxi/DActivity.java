/*
 * Shows a sharing screen that builds one promotional message in onCreate and lets the user send it
 * through several click handlers: a system share chooser, a web share page, an SMS draft, the
 * phone dialer, or the ShareCode activity. The handlers read only the share_msg field, so onCreate
 * must run before any of them. The back key needs two presses within two seconds to quit. A static
 * flag and a shared static Timer track the first press, and the second press may stop JPush before
 * finishing and ending the process.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class DActivity extends Activity {
	/**
	 * Static, so it is shared by every instance; the first back press sets it and ExitTask clears
	 * it 2000 ms later.
	 */
	private static Boolean isExit = false;
    private Button button;
    public String share_msg;
    
    /**
     * One timer thread for all instances; each first back press queues a new ExitTask on it.
     */
    static Timer tExit = new Timer(); 
    class ExitTask extends TimerTask {  
        @Override  
        public void run() {  
            isExit = false;  
        }  
    };  
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	if (keyCode == KeyEvent.KEYCODE_BACK) {  
               if (isExit == false ) {  
                   isExit = true; 
                   // A TimerTask can be scheduled only once, so each first press schedules a new one.
                   Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
                  
                   tExit.schedule(new ExitTask(), 2000); 
               } else { 
            	  // The preference defaults to false, so push is stopped on exit unless
            	  // "PushSrvAutoRun" was saved as true.
            	  SharedPreferences sp = getSharedPreferences("awztaxi", MODE_PRIVATE);
            	  boolean PushSrvAutoRun = sp.getBoolean("PushSrvAutoRun", false);
          	      /* 彻底退出程序*/
          	      if (!PushSrvAutoRun) {
          	    	  JPushInterface.stopPush(getApplicationContext());
          	      }

            	   finish();   
                   // finish() alone would leave the process alive; System.exit(0) ends it right
                   // away.
                   System.exit(0);  
               }  
           }  
           // Returns false for every key and never calls super.onKeyDown, so back-key handling is
           // done only by the code above.
           return false;  
    }  
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d_active);
        
        share_msg= "#在日照如何更快打车#还在焦急等待出租车经过？还在为拨打叫车电话忙而苦恼？我现在用‘爱打的’软件直接找到附近的出租车，直接和司机师傅电话叫车，最快几十秒车就到了，效果钢钢滴！"
        		+ " 你也来试试吧！下载地址:http://www.taxi-share.example";
        
    }
    
    public void share_sina(View v){ //分享到新浪微博
    	Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "在日照如何更快打车");
		intent.putExtra(Intent.EXTRA_TEXT, share_msg );
		startActivity(Intent.createChooser(intent, "分享"));
    }
    
    public void share_QQ(View v){//分享到微信、QQ微博
         Toast.makeText(this, "分享到微信、QQ微博" ,Toast.LENGTH_SHORT).show();
    	try {
    		// The message is URL-encoded into the title parameter; if no app can open the link,
    		// startActivity throws and the catch shows a toast.
    		Uri uri = Uri.parse("http://share.v.t.qq.com/index.php?c=share&a=index&title="+ URLEncoder.encode(share_msg));
    	      Intent it = new Intent(Intent.ACTION_VIEW, uri);
    	      startActivity(it);
		} catch (Throwable e) {
			 Toast.makeText(this, "分享到微信、QQ微博失败!请确认是否手机已安装浏览器",Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

    }
    
    public void share_sms(View v){//分享到短信
    	Toast.makeText(this, "给朋友发一条短信告诉他我如何快速打到车",Toast.LENGTH_SHORT).show();
    	try {
			 // "smsto:" carries no number, so the user picks the recipient, and sms_body fills in
			 // the text.
			 Uri smsToUri = Uri.parse("smsto:");     
			    Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);                 
			    mIntent.putExtra("sms_body", share_msg );     
			    startActivity(mIntent);
		} catch (Throwable e) {
			
			Toast.makeText(this, "请打开短信程序发短信送给您的好友",Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

    }
    
    public void share_tel(View v){//打电话
    	Toast.makeText(this, "给朋友打个电话说一说我怎么用手机打车的",Toast.LENGTH_SHORT).show();
    	try {
    		Intent intent = new Intent();              
            // ACTION_CALL_BUTTON only opens the dialer, with no number, so no call is placed from
            // here.
            intent.setAction(Intent.ACTION_CALL_BUTTON);           
            startActivity(intent);
		} catch (Throwable e) {
			
			Toast.makeText(this, "请按手机的电话按钮拨打给您的好友",Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	    
    }
    
    public void share_erweima(View v){//显示二维码
    	try {
    		Intent intent = new Intent();
    		// An explicit intent opens ShareCode inside this app.
    		intent.setClass(this, ShareCode.class);
    		startActivity(intent);
		} catch (Throwable e) {
		  	Toast.makeText(this, "二维码分享方式失败了...请用其他方式分享",Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

    }
}
