package com.lordenex.taxi;

/**
 * One ride of the history (prefs "awzhistory", 10 slots): plc "0" marks a free slot.
 */
public class HIS {
	public HIS(){
		
	}
	
	public String plc;
	public int lat;
	public int lng;
	public boolean gps;
	public float star;
	public String date;
	public String driver;
	public String mob;
	public String taxi;
}
