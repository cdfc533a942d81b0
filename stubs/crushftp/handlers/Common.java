// Stand-in for the host server's crushftp.handlers.Common: random boundaries, string replacement and its log (standard output).
package crushftp.handlers;

import java.security.SecureRandom;

public class Common{
	static final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	static final SecureRandom random = new SecureRandom();
	
	public static String makeBoundary(){
		return makeBoundary(11);
	}
	
	public static String makeBoundary(int len){
		StringBuffer sb = new StringBuffer();
		for(int x=0;x<len;x++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}
	
	public static String replace_str(String s, String find, String replace){
		return s.replace(find, replace);
	}
	
	public static void debug(int level, String s){
		System.out.println(s);
	}
	
	public static void debug(int level, Exception e){
		e.printStackTrace(System.out);
	}
}
