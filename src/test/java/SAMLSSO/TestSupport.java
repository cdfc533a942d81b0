/*
 * The helpers keep no state, and each call builds fresh objects. key() re-reads the keystore each
 * time, start() returns a new plug-in and login() returns a new info tree. IDP and SP are the base
 * URLs that the other tests compare against.
 */
package SAMLSSO;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Properties;

// What the tests share: the test keystore, the plug-in configured as the host does it, and a login.
class TestSupport{
	static final String IDP = "http://localhost:8080/idp";
	static final String SP = "http://localhost:9090/";
	
	static String keystore() throws Exception{
		// The resource is turned into a file path because the plug-in is given a path. This fails
		// if test.p12 sits inside a jar, since new File then rejects the URI.
		return new File(TestSupport.class.getResource("/test.p12").toURI()).getPath();
	}
	
	static KeyStore.PrivateKeyEntry key() throws Exception{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keystore());
		// The store and the "sso" entry use the same password, which start() also passes, in
		// encrypted form.
		ks.load(in, "changeit".toCharArray());
		in.close();
		return (KeyStore.PrivateKeyEntry)ks.getEntry("sso", new KeyStore.PasswordProtection("changeit".toCharArray()));
	}
	
	// Defaults, then the administrator's settings laid over them, then setSettings
	static Start start(String... pairs) throws Exception{
		Start plugin = new Start();
		Properties settings = plugin.getDefaults();
		settings.put("enabled", "true");
		settings.put("idp_redirect_url", IDP+"/sso");
		settings.put("return_url", SP);
		settings.put("saml_issuer", SP);
		settings.put("saml_provider_url", IDP);
		settings.put("saml_audience", SP);
		settings.put("saml_decryption_keystore", keystore());
		// Both passwords are stored encrypted through encryptDecrypt(…, true), the form the
		// plug-in is expected to decrypt.
		settings.put("saml_decryption_keystore_password", com.crushftp.client.Common.encryptDecrypt("changeit", true));
		settings.put("saml_decryption_key_password", com.crushftp.client.Common.encryptDecrypt("changeit", true));
		// pairs alternate key and value, laid over the fixed settings. For example,
		// start("saml_audience", X) replaces SP. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for(int x=0;x<pairs.length;x+=2)
			settings.put(pairs[x], pairs[x+1]);
		plugin.setSettings(settings);
		return plugin;
	}
	
	static Properties login(Properties request){
		Properties user_info = new Properties();
		// HTTP parameters such as SAMLResponse or wresult are expected in this request, under
		// user_info.
		user_info.put("request", request);
		Properties info = new Properties();
		info.put("action", "login");
		info.put("username", "anonymous");
		info.put("password", "redirect");
		info.put("user_info", user_info);
		return info;
	}
}
