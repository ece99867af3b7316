/*
 * Holds one rating record as seven string fields, with a getter and setter for each and no checks
 * on the values.
 */
package com.lordenex.taxi;

public class DrvPost {

	private String Result;
	private String Post;
	private String Date;
	private String Star;
	private String Place;
	private String DriveTime;
	private String Customer;

	public String getResult() {
		return Result;
	}

	public void setResult(String Result) {
		this.Result = Result;
	}

	public String getPost() {
		return Post;
	}

	public void setPost(String Post) {
		this.Post = Post;
	}

	public String getDate() {
		return Date;
	}

	public void setDate(String Date) {
		this.Date = Date;
	}

	public String getStar() {
		return Star;
	}

	public void setStar(String Star) {
		this.Star = Star;
	}

	public String getPlace() {
		return Place;
	}

	public void setPlace(String Place) {
		this.Place = Place;
	}

	public String getDriveTime() {
		return DriveTime;
	}

	public void setDriveTime(String DriveTime) {
		this.DriveTime = DriveTime;
	}

	public String getCustomer() {
		return Customer;
	}

	public void setCustomer(String Customer) {
		this.Customer = Customer;
	}

	/**
	 * Joins six of the seven fields as "Name=value" pairs separated by commas; Star is not
	 * included, and unset fields print as "null".
	 */
	@Override
	public String toString() {
		return "Result=" + Result + "," + "Post=" + Post + "," + "Date=" + Date + "," + "Place=" + Place + ","
				+ "DriveTime=" + DriveTime + "," + "Customer=" + Customer;
	}
}
