// Stand-in for the host server's com.crushftp.client.Common: its reversible protection of stored passwords.
package com.crushftp.client;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Common{
	static final byte key[] = "SAMLSSO-hostkey!".getBytes();
	
	public static String encryptDecrypt(String s, boolean encrypt) throws Exception{
		if(s.equals(""))
			return s;
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(encrypt?Cipher.ENCRYPT_MODE:Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		if(encrypt)
			return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(s.getBytes("UTF8")));
		return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(s)), "UTF8");
	}
}
