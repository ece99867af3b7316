/*
 * Holds one record as fifteen String fields, each with a plain getter and setter that do no checks
 * or conversion. Coordinates, fee, time and the isOK flag are all kept as text, so any parsing is
 * left to callers, and unset fields stay null.
 */
package com.lordenex.taxi;

public class DD   
{
	private String Result;
	private String Tag;
	private String Mob;
	private String Place;
	private String GotoPlace;
	private String NeedTime;
	private String ID;
	private String Fee;
	private String PinChe;
	/**
	 * iLAT/iLNG and iLAT2/iLNG2 are two separate coordinate pairs, both stored as strings.
	 */
	private String iLAT;
	private String iLNG;
	private String iLAT2;
	private String iLNG2;
	private String CarNo;//车牌号
	/**
	 * Kept as a String, not a boolean, so callers compare its text.
	 */
	private String isOK;
   
   public String getResult() {
    return Result;
}
public void setResult(String Result) {
    this.Result = Result;
}
public String getTag() {
    return Tag;
}
public void setTag(String Tag) {
    this.Tag = Tag;
}
public String getMob() {
    return Mob;
}
public void setMob(String Mob) {
    this.Mob = Mob;
}
public String getPlace() {
    return Place;
}
public void setPlace(String Place) {
    this.Place = Place;
}
public String getGotoPlace() {
    return GotoPlace;
}
public void setGotoPlace(String GotoPlace) {
    this.GotoPlace = GotoPlace;
}
public String getNeedTime() {
    return NeedTime;
}
public void setNeedTime(String NeedTime) {
    this.NeedTime = NeedTime;
}
public String getID() {
    return ID;
}
public void setID(String ID) {
    this.ID = ID;
}
public String getFee() {
	return Fee;
}
public void setFee(String Fee) {
	this.Fee = Fee;
}
public String getiLAT() {
	return iLAT;
}
public void setiLAT(String iLAT) {
	this.iLAT = iLAT;
}
public String getiLNG() {
	return iLNG;
}
public void setiLNG(String iLNG) {
	this.iLNG = iLNG;
}
public String getiLAT2() {
	return iLAT2;
}
public void setiLAT2(String iLAT2) {
	this.iLAT2 = iLAT2;
}
public String getiLNG2() {
	return iLNG2;
}
public void setiLNG2(String iLNG2) {
	this.iLNG2 = iLNG2;
}
public String getPinChe() {
	return PinChe;
}
public void setPinChe(String PinChe) {
	this.PinChe = PinChe;
}
public String getisOK() {
	return isOK;
}
public void setisOK(String isOK) {
	this.isOK = isOK;
}
public String getCarNo() {
	return CarNo;
}
public void setCarNo(String CarNo) {
	this.CarNo = CarNo;
}
@Override
public String toString(){
	// Joins the fields as name=value pairs separated by commas; Tag is left out, and null fields
	// print as "null".
	return "Result=" + this.Result +
	       ",Mob=" + this.Mob+
    	   ",Place=" + this.Place + 
    	   ",GotoPlace=" + this.GotoPlace +
    	   ",NeedTime=" + this.NeedTime + 
    	   ",ID=" + this.ID +
    	   ",Fee=" + this.Fee +
    	   ",PinChe=" + this.PinChe +
    	   ",iLAT=" + this.iLAT +
    	   ",iLNG=" + this.iLNG +
    	   ",iLAT2=" + this.iLAT2 +
    	   ",iLNG2=" + this.iLNG2 +
    	   ",CarNo=" + this.CarNo + 
    	   ",isOK=" + this.isOK;
} 
}
