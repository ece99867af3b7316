/*
 * Read-only profile screen: onCreate loads nickname, area, signature and mobile number from the
 * shared preferences file and shows them. It substitutes built-in defaults for the first three and
 * the login account for a missing number. Both edit handlers open User_Info_Edit and finish this
 * screen, so saved edits show only when it is opened again.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class User_Info extends Activity{


    private TextView nicheng,area,qianming,mob,mima,mima2,user_pic;//控件变量
    private String Nicheng,Area,Qianming,Mob,Mima,Mima2,User_pic;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.userinfo);

		nicheng = (TextView) findViewById(R.id.nicheng);       
		area = (TextView) findViewById(R.id.area);       
		qianming = (TextView) findViewById(R.id.qianming);       
		mob = (TextView) findViewById(R.id.mob); 

        //获取SharedPreferences对象
        Context ctx = User_Info.this;
        SharedPreferences sharedata = ctx.getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
        
        // A key never written yields the literal default, so these three values never come back
        // null.
        Nicheng = sharedata.getString("Nicheng", "爱打的");
        String User = sharedata.getString("mUser", null);
        User_pic = sharedata.getString("User_pic", null);
        Area = sharedata.getString("Area", "日照");
        Qianming = sharedata.getString("Qianming", "这个家伙很懒，连签名都懒得写");
        Mob = sharedata.getString("Mob", null);
        
        if(Nicheng !=null ){nicheng.setText(Nicheng);}
        // 未保存手机号时显示登录账号
        if(Mob !=null ){mob.setText(Mob);}else{
        	Mob = User;          
            mob.setText(Mob);
        }
        area.setText(Area);
        qianming.setText(Qianming);     
        
    }
   
	// 关闭当前窗口
	public void btn_back(View v) {
		finish();
    }
	
	public void user_info_edit(View v) {
        Intent intent = new Intent();
        intent.setClass(this, User_Info_Edit.class);
        startActivity(intent);
        finish();
    }
	
	public void head_xiaohei(View v) {
        Intent intent = new Intent();
        intent.setClass(this, User_Info_Edit.class);
        startActivity(intent);
        finish();
    }
	
    public void btn_ok(View v) {
    	finish();
    }
 	
      
}
