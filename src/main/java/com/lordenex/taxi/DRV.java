/*
 * Holds one record with six public String fields, a float star and a private Result. The fields
 * can be read directly or through getter/setter pairs that add no checks.
 */
package com.lordenex.taxi;

public class DRV {
   /**
    * Leaves every field null and star at 0.
    */
   public DRV(){
	   
   }
   
   	public String company;
	public String mob;
	public String taxi;
	public String driver;
	public String banci;
	public String date;
	public float star;
	private String Result;

	
	public String getResult() {
	    return Result;
	}
	public void setResult(String Result) {
	    this.Result = Result;
	}
	
	public String get_driver() {
		return this.driver;
	}
	public void set_driver(String driver) {
		this.driver = driver;
	}
	public float get_star() {
		return this.star;
	}
	public void set_star(float star) {
		this.star = star;
	}
	public String get_date() {
		return this.date;
	}
	public void set_date(String date) {
		this.date = date;
	}
	public String get_mob() {
		return this.mob;
	}
	public void set_mob(String mob) {
		this.mob = mob;
	}
	public String get_taxi() {
		return this.taxi;
	}
	public void set_taxi(String taxi) {
		this.taxi = taxi;
	}
	public String get_banci() {
		return this.banci;
	}
	public void set_banci(String banci) {
		this.banci = banci;
	}
	public String get_company() {
		return this.company;
	}
	public void set_company(String company) {
		this.company = company;
	}
	
	/**
	 * Sets every field except Result, which stays null until setResult is called.
	 */
	public DRV(String driver, float star, String date, String mob, String taxi, String banci, String company) {
		this.driver = driver;
		this.star = star;
		this.date = date;
		this.mob = mob;
		this.taxi = taxi;
		this.banci = banci;
		this.company = company;

	}
}
