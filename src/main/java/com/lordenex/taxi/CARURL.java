/*
 * Holds shared static settings: empty user and password strings, and a base URL put together from
 * a scheme, four host octets, two port halves and three name pieces. The separators are added
 * between the parts and a "/" at the end. The URL is built once when the class loads, so later
 * changes to the part fields do not change it.
 */
package com.lordenex.taxi;

public class CARURL {

	public static String USER = "";
	public static String COM  = "";
	public static String USERPASS = "";
	public static String portHigh =  "37";
	public static String portLow  = "280";
	
	public static String appMiddle = "zta";
	public static String appPrefix = "aw";
	public static String appSuffix = "xi";
	
	public static String hostOctet2 = "0";
	public static String hostOctet1 = "203";
	public static String hostOctet4 = "10";
	public static String hostOctet3 = "113";
	public static String schemeHead = "ht";
	public static String schemeTail = "tp";
	public static String pathSeparator = "/";
	
	public static String URL = 
			schemeHead + schemeTail + ":" + 
			pathSeparator + pathSeparator + 
			hostOctet1 + "." + hostOctet2 + "." + hostOctet3 + "." + hostOctet4 + ":" + 
			portHigh + portLow + 
			pathSeparator + 
			appPrefix + appMiddle + appSuffix + 
			pathSeparator;
	
	
	
	 /**
	  * this.URL writes the static field, so constructing an instance or calling Set_URL changes
	  * the URL for every reader of CARURL.URL.
	  */
	 public CARURL(String URL) {
		    super();
		    this.URL = URL;
		  }

	 public String Get_URL() {
		    return URL;
		  }

	public void Set_URL(String uRL) {
	    URL = uRL;
	  }
	
	public CARURL() {
	
	  }
}
