/*
 * A plain holder for one car's position report: eleven string fields, each with a getter and
 * setter that store or return the value unchanged, with no parsing or checks, so callers must
 * convert numbers such as coordinates, distance or speed themselves.
 */
package com.lordenex.taxi;

public class CarPos {
	private String Result;
	private String Drv;
	private String State;
	private String CarNo;
	private String Tel;
	private String Lat;
	private String Lon;
	private String LastTime;
	private String Dis;
	private String Speed;
	private String Direct;
	
	public String getResult() {
		return Result;
	}
	public void setResult(String Result) {
		this.Result = Result;
	}
	public String getDrv() {
		return Drv;
	}
	public void setDrv(String Drv) {
		this.Drv = Drv;
	} 
	
	public String getState() {
		return State;
	}
	public void setState(String State) {
		this.State = State;
	}
	
	public String getCarNo() {
		return CarNo;
	}
	public void setCarNo(String CarNo) {
		this.CarNo = CarNo;
	}
	public String getTel() {
		return Tel;
	}
	public void setTel(String Tel) {
		this.Tel = Tel;
	}
	public String getLat() {
		return Lat;
	}
	
	public void setLat(String Lat) {
		this.Lat = Lat;
	}
	
	public String getLon() {
		return Lon;
	}
	
	public void setLon(String Lon) {
		this.Lon = Lon;
	}
	
	public String getLastTime() {
		return LastTime;
	}
	
	public void setLastTime(String LastTime) {
		this.LastTime = LastTime;
	}
	
	public String getDis() {
		return Dis;
	}
	
	public void setDis(String Dis) {
		this.Dis = Dis;
	}
	
	public String getSpeed() {
		return Speed;
	}
	
	public void setSpeed(String Speed) {
		this.Speed = Speed;
	}
	
	public String getDirect() {
		return Direct;
	}
	
	public void setDirect(String Direct) {
		this.Direct = Direct;
	}
	
	/**
	 * Builds a one-line debug form of the record; Drv and State are left out of it, and unset
	 * fields print as "null", e.g. "Result=null,CarNo=...".
	 */
	@Override
	public String toString(){
		            return "Result="+this.Result+",CarNo="+this.CarNo+",Tel="+this.Tel+",Lat="+this.Lat+",Lon="
		            		+this.Lon	+",LastTime="+this.LastTime
		                    +",Dis="+this.Dis+",Speed="+this.Speed+",Direct="+this.Direct;
		    }
}
