// Stand-in for the host server's com.crushftp.client.Base64, handing on to java.util.Base64.
package com.crushftp.client;

public class Base64{
	public static String encodeBytes(byte b[]){
		return java.util.Base64.getMimeEncoder().encodeToString(b);
	}
	
	// Accepts line breaks, which the JDK's basic decoder refuses
	public static byte[] decode(String s){
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
