// Does the host server's part of loading the plug-in: defaults, saved settings, then a login.
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Loads the plug-in the way the host does and runs one login with no SAML response. It prints what
 * run returns and what it changed in info.
 */
public class HostExample{
	public static void main(String args[]) throws Exception{
		SAMLSSO.Start plugin = new SAMLSSO.Start();
		// Properties.load writes over the defaults in the same object, so keys absent from the
		// file named by args[0] keep their default values.
		Properties settings = plugin.getDefaults();
		FileInputStream in = new FileInputStream(args[0]);
		settings.load(in);
		in.close();
		plugin.setSettings(settings);
		System.out.println("SAMLSSO plug-in version "+plugin.getSettings().getProperty("version"));
		
		Properties user_info = new Properties();
		user_info.put("request", new Properties());
		Properties info = new Properties();
		info.put("action", "login");
		info.put("username", "anonymous");
		info.put("password", "redirect");
		info.put("user_info", user_info);
		Object result = plugin.run(info);
		System.out.println("run returned: "+result);
		System.out.println("info after run: "+info);
	}
}
