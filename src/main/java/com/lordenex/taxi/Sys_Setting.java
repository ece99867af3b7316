/*
 * Settings screen that mirrors six boolean preferences in checkboxes and writes each one back the
 * moment it is clicked. onCreate reads the values from the private preferences file that User_Info
 * and User_Info_Edit also read, and ticks the boxes to match. Each click handler then stores its
 * box's current state under the same key, commits, and shows a toast naming the new choice.
 * clear_login_info blanks the saved account and password, and exit_settings and locate_back both
 * just close the screen.
 */
package com.lordenex.taxi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Toast;

public class Sys_Setting extends Activity {
	CheckBox checkBox_autologin_settings,checkBox_locate_go_settings,checkBox_gps_go_settings,
	checkBox_save_info,checkBox_DisNearInfo_settings,checkBox_NewVerCheck,checkBox_clear_login_info;	
	String User,Password;
	boolean SaveUser,AutoLogin,LocateToEnd,GpsToEnd,DisNearInfo,NewVerCheck;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sys_setting);
       
        //获取SharedPreferences对象
        Context ctx = Sys_Setting.this;
        // The same file name must be used in every handler and in the profile screens, since they
        // all share these keys.
        SharedPreferences sharedata = ctx.getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
        
        User = sharedata.getString("mUser", null);
        Password = sharedata.getString("mPassword", null);
        
        // Defaults apply only while a key has never been written: a fresh install shows every box
        // ticked except LocateToEnd, which starts false.
        SaveUser = sharedata.getBoolean("SaveUser", true);
        AutoLogin = sharedata.getBoolean("AutoLogin", true);
        DisNearInfo = sharedata.getBoolean("DisNearInfo", true);
        GpsToEnd = sharedata.getBoolean("GpsToEnd", true);
        LocateToEnd = sharedata.getBoolean("LocateToEnd", false);
        NewVerCheck = sharedata.getBoolean("NewVerCheck", true);

        //checkbox
		checkBox_save_info=(CheckBox) findViewById(R.id.checkBox_save_info); 
		checkBox_DisNearInfo_settings=(CheckBox) findViewById(R.id.checkBox_DisNearInfo_settings); 
		checkBox_autologin_settings=(CheckBox) findViewById(R.id.checkBox_autologin_settings); 
		checkBox_gps_go_settings=(CheckBox) findViewById(R.id.checkBox_gps_go_settings); 
		checkBox_locate_go_settings=(CheckBox) findViewById(R.id.checkBox_locate_go_settings);
		checkBox_NewVerCheck=(CheckBox) findViewById(R.id.checkBox_NewVerCheck);
        
		// The boxes are set here, before any handler can run, so a handler never reads a box that
		// still shows its layout default.
		checkBox_save_info.setChecked(SaveUser);
		checkBox_DisNearInfo_settings.setChecked(DisNearInfo);
		checkBox_autologin_settings.setChecked(AutoLogin);
		checkBox_gps_go_settings.setChecked(GpsToEnd);
		checkBox_locate_go_settings.setChecked(LocateToEnd);
		checkBox_NewVerCheck.setChecked(NewVerCheck);
                
    }

	/**
	 * Each of these handlers takes a View to fit the onClick signature Android uses for
	 * layout-declared handlers; when it runs the CheckBox has already toggled, so isChecked() is
	 * the state the user just chose.
	 */
	public void DisNearInfo_settings(View v){		
        //获取SharedPreferences对象
        Context ctx = Sys_Setting.this;
        SharedPreferences sharedata = ctx.getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedata.edit();
        editor.putBoolean("DisNearInfo", checkBox_DisNearInfo_settings.isChecked());
        // commit() writes synchronously, so the new value is stored before the toast appears and
        // before any screen opened next reads it.
        editor.commit();
    	if(checkBox_DisNearInfo_settings.isChecked()){
    		Toast.makeText(this,"已设置为[弹出最近车辆提示],您可以在搜索结果页设置为不提示",Toast.LENGTH_SHORT).show(); 
    	}else{
    		Toast.makeText(this,"已设置为[不弹出最近车辆提示]",Toast.LENGTH_SHORT).show(); 
    	}
    }

	public void save_info(View v){		
        //获取SharedPreferences对象
        Context ctx = Sys_Setting.this;
        SharedPreferences sharedata = ctx.getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedata.edit();
        editor.putBoolean("SaveUser", checkBox_save_info.isChecked());
        editor.commit();
    	if(checkBox_save_info.isChecked()){
    		Toast.makeText(this,"已设置为[保存登录信息]",Toast.LENGTH_SHORT).show(); 
    	}else{
    		Toast.makeText(this,"已设置为[不保存登录信息]",Toast.LENGTH_SHORT).show(); 
    	}
    }
    
	public void NewVerCheck(View v){		
        //获取SharedPreferences对象
        Context ctx = Sys_Setting.this;
        SharedPreferences sharedata = ctx.getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedata.edit();
        editor.putBoolean("NewVerCheck", checkBox_NewVerCheck.isChecked());
        editor.commit();
    	if(checkBox_NewVerCheck.isChecked()){
    		Toast.makeText(this,"已设置为[程序开启时自动检测新版本]",Toast.LENGTH_SHORT).show(); 
    	}else{
    		Toast.makeText(this,"已设置为[不自动检测新版本]",Toast.LENGTH_SHORT).show(); 
    	}
    }
    
	public void clear_login_info(View v){		
        //获取SharedPreferences对象
        Context ctx = Sys_Setting.this;
        SharedPreferences sharedata = ctx.getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedata.edit();
        // Writing empty strings instead of removing the keys means later getString calls with a
        // null default get "" back, so User_Info shows an empty account when no mobile number is
        // saved.
        editor.putString("mUser", "");
        editor.putString("mPassword", "");
        editor.commit();
    	// This toast is shown whatever the commit result.
    	Toast.makeText(this,"已清除登陆账号信息,您可以在登陆页设置为保存登录信息",Toast.LENGTH_SHORT).show(); 
    }
	    
	public void autologin_settings(View v){		
        //获取SharedPreferences对象
        Context ctx = Sys_Setting.this;
        SharedPreferences sharedata = ctx.getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedata.edit();
        editor.putBoolean("AutoLogin", checkBox_autologin_settings.isChecked());
        editor.commit();
    	if(checkBox_autologin_settings.isChecked()){
    		Toast.makeText(this,"已设置为[自动登录]",Toast.LENGTH_SHORT).show(); 
    	}else{
    		Toast.makeText(this,"已设置为[不自动登录]",Toast.LENGTH_SHORT).show(); 
    	}        
    }
    
	

	public void locate_go_settings(View v){		
        //获取SharedPreferences对象
        Context ctx = Sys_Setting.this;
        SharedPreferences sharedata = ctx.getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedata.edit();
        // LocateToEnd is the one setting whose default is false, so its unchecked state matches a
        // fresh install.
        editor.putBoolean("LocateToEnd", checkBox_locate_go_settings.isChecked());
        editor.commit();
    	if(checkBox_locate_go_settings.isChecked()){
    		Toast.makeText(this,"已设置为[快速定位后自动跳转到结果页]",Toast.LENGTH_SHORT).show(); 
    	}else{
    		Toast.makeText(this,"已设置为[快速定位后不自动跳转到结果页]，您可以点击 找车按钮手动查找",Toast.LENGTH_SHORT).show(); 
    	}     
    }
	public void gps_go_settings(View v){		
        //获取SharedPreferences对象
        Context ctx = Sys_Setting.this;
        SharedPreferences sharedata = ctx.getSharedPreferences("awztaxi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedata.edit();
        editor.putBoolean("GpsToEnd", checkBox_gps_go_settings.isChecked());
        editor.commit();
    	if(checkBox_gps_go_settings.isChecked()){
    		Toast.makeText(this,"已设置为[GPS定位后自动跳转到结果页]",Toast.LENGTH_SHORT).show(); 
    	}else{
    		Toast.makeText(this,"已设置为[GPS定位后不自动跳转到结果页]，您可以点击 找车按钮手动查找",Toast.LENGTH_SHORT).show(); 
    	}            
    }

	
	/**
	 * Both exit_settings and locate_back only finish the activity; nothing is written here because
	 * every change was committed when its box was clicked.
	 */
	public void exit_settings(View v){
		finish();
    }        
    public void locate_back(View v){
		finish();
    }

}
