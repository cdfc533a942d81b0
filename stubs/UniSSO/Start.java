// Stand-in for the host server's UniSSO.Start, the base class of its single sign-on plug-ins.
// Building the user's home folder, permissions and directory look-ups is the host's work and is not rebuilt here.
package UniSSO;

import crushftp.handlers.Common;

import java.util.Properties;

public class Start{
	Properties settings = new Properties();
	
	public void setSettings(Properties p) throws Exception{
		settings = p;
	}
	
	public String get(String key){
		return settings.getProperty(key, "");
	}
	
	// The host's licence-edition check: this stand-in is never an enterprise licence
	public boolean isEnterprise(){
		return false;
	}
	
	public void loadUser(Properties info){
		try{
			validateSSO(info);
		}catch(Exception e){
			msg(e);
		}
	}
	
	public boolean validateSSO(Properties info) throws Exception{
		return false;
	}
	
	public void msg(String s){
		Common.debug(0, s);
	}
	
	public void msg(Exception e){
		Common.debug(0, e);
	}
}
