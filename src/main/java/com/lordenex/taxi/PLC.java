package com.lordenex.taxi;

/**
 * One saved place (prefs "awzchooseplc", 10 slots): plc "0" marks a free slot.
 */
public class PLC {
	public PLC(){
		
	}
	
	public String plc;
	public int lat;
	public int lng;
	public boolean gps;
	public int click;
	public String date;
}
