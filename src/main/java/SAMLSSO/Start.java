/*
 * Runs SAML single sign-on: it sends users to an identity provider (IdP) and accepts its signed
 * responses as a login. validateSSO is the entry point for a login attempt. When the request
 * carries a SAMLResponse, or a wresult it turns into one, it hands off to processResponse.
 * Otherwise it makes sure the shared cleanup thread is running and, for the password "redirect",
 * points the user at the IdP, either directly or through an auto-submitting POST page built from
 * getRequest and encodeRedirectFormat. processResponse verifies XML signatures against the
 * configured certificate, decrypts an encrypted assertion through decryptAssertion, and on success
 * writes the username into info and user_info. The settings Properties drive every step; the
 * static methods take it as a parameter.
 */
package SAMLSSO;

import com.crushftp.client.File_S;

import crushftp.handlers.Common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Start extends UniSSO.Start{
	/**
	 * Live configuration read by every instance method. setSettings replaces the whole object, and
	 * it is passed explicitly to the static helpers, which is why processResponse and msg take a
	 * Properties argument.
	 */
	Properties settings = new Properties();
	String version = "6.1";
	static boolean boostrapped = false;
	/**
	 * Shared by all instances so that only one cleanup thread is checked for and started at a
	 * time.
	 */
	public static Object cleanup_lock = new Object();
	static Thread cleanup_thread = null;
	
	/**
	 * Calls processResponse with one empty Properties serving as both request and settings, and
	 * with no info or user_info; any exception is printed rather than rethrown.
	 */
	public static void main(String args[]){
		Properties request = new Properties();				
		try{
			processResponse(null, null, request, request);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a fresh set of defaults on each call. The LDAP block and the home-folder keys are not
	 * read by any method in this class; the SSO keys below are.
	 */
	public Properties getDefaults(){
		Properties p = new Properties();
		
		p.put("enabled", "false");
		p.put("debug", "false");		
		p.put("authenticationOnly", "false");		
		p.put("authenticator", "CHAPAuthenticator");
		p.put("usernameTemplate", "default");
    	p.put("permissions", "(read)(write)(view)(delete)(resume)(rename)(makedir)(deletedir)");
    	p.put("server_item", "All");
		p.put("saml_provider_url", "http://www.okta.com/gdfhsdfcuhdbfgdfgdsh7");
    	p.put("saml_audience", "CrushFTP");
    	p.put("saml_signing_cert", "");
    	p.put("UserHome", "");
    	p.put("version", version);
    	p.put("createFolder", "true");
    	p.put("appendUsername", "true");
    	p.put("overwrite_vfs", "true");
    	p.put("remote_plugin_call", "true");
    	p.put("return_url", "");
    	p.put("user_multi_role_lookup", "false");
    	p.put("retry_fullusername_login", "true");
    	p.put("saml_validate_signature", "true");
    	p.put("randomize_home_name", "false");
    	p.put("homeDirectory", "homeDirectory");

    	// LDAP defaults
    	p.put("cache_minutes", "20");
    	p.put("searchBase", "DC=domain,DC=com");
    	p.put("ldap_roles", "");
    	p.put("memberOf", "member");
    	p.put("key_mappings", "");
    	p.put("useLocalDirectory", "false");
    	p.put("adminUsername", "ldapSearch");
    	p.put("adminPassword", "fakepassword");
    	p.put("ldapURL", "ldap://ldap.company.com/");
    	p.put("auth_method", "simple");
    	p.put("searchFilter", "sAMAccountName");
    	p.put("privs", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
    	p.put("createHomeDirectory", "false");
    	p.put("follow_referral", "follow");
    	p.put("acceptAnyCert", "false");
    	p.put("additional_paths", "");
    	
    	// SAMLSSO settings
    	p.put("idp_redirect_url", "");
    	p.put("saml_issuer", "");
    	p.put("name_qualifier", "");
    	// Read in three ways. "unspecified" or "username" keep the NameID as the subject, and
    	// "username" also cuts it at "@". A value containing "@" is a suffix to strip. Any other
    	// non-empty value names the attribute that supplies the subject. getRequest also appends
    	// it to the NameIDPolicy format URN.
    	p.put("name_id_format", "unspecified");
    	p.put("compress_auth", "false");
    	p.put("saml_send_post", "false");
    	p.put("saml_decryption_keystore", "");
    	p.put("saml_decryption_keystore_password", "");
    	p.put("saml_decryption_key_password", "");
    	// decryptAssertion unwraps the message key with this cipher and decrypts the assertion
    	// with saml_stream_cipher. The key algorithm comes from the first three characters of the
    	// stream cipher, so "AES/CBC/NoPadding" yields an "AES" key.
    	p.put("saml_decryption_cipher", "RSA");
    	p.put("saml_stream_cipher", "AES/CBC/NoPadding");
    	p.put("saml_sign_auth", "false");
    	p.put("create_local_user", "false");
    	p.put("create_local_user_template", "");
    	return p;
	}
	
	/**
	 * Lets the parent class apply the settings first, then keeps a reference to the same object,
	 * so later edits to p are seen here too.
	 */
	public void setSettings(Properties p) throws Exception{
		super.setSettings(p);
		settings = p;
	}
	
	/**
	 * Writes the running version into the stored settings on every read, so saved settings carry
	 * the current version.
	 */
	public Properties getSettings(){
		settings.put("version", version);
		return settings;
	}
	
	/**
	 * Plugin hook that acts only on a "login" action while enabled, and always returns null. The
	 * inherited isEnterprise check must pass before the inherited loadUser runs.
	 */
	public Object run(Properties info){
		if(!settings.getProperty("enabled").equalsIgnoreCase("true"))
			return null;
		if(info.getProperty("action", "").equals("login")){
			Properties user_info = (Properties)info.get("user_info");
			if(user_info==null)
				user_info = new Properties();
			// server_item is trimmed before each comparison. It passes when it equals "All" in any
			// case, is blank, or matches the user's listen_ip_port exactly.
			if(info.getProperty("action", "").equals("login") && (get("server_item").trim().equalsIgnoreCase("All") || get("server_item").trim().length()==0 || user_info.getProperty("listen_ip_port", "").equals(get("server_item").trim()))){
				if(!isEnterprise())
					return null;
				
				loadUser(info);
			}
		}
		return null;
	}
	
	/**
	 * Returns true only when processResponse accepts a SAMLResponse. Every other path returns
	 * false, including the redirect setup, after possibly setting redirect_url in info. With no
	 * user_info there is no request to inspect, so it fails at once.
	 */
	public boolean validateSSO(Properties info) throws Exception{
		Properties user_info = (Properties)info.get("user_info");
		if(user_info==null)
			return false;
		Properties request = (Properties)user_info.get("request");
		
		// A request with wresult but no SAMLResponse is converted: wresult is removed, its plus
		// signs become spaces, and its UTF-8 bytes are base64-encoded, so processResponse can
		// decode it like any SAMLResponse.
		if(request!=null && !request.containsKey("SAMLResponse") && request.containsKey("wresult")){
			// Base64 in UTF8
			msg("Encoding wresult in base64 and storing as SAMLResponse.");
			request.put("SAMLResponse", com.crushftp.client.Base64.encodeBytes(request.remove("wresult").toString().replace('+',' ').getBytes("UTF8")));
			msg(request.getProperty("SAMLResponse"));
		}
		
    	if(request!=null && request.containsKey("SAMLResponse")){
    		return processResponse(info, user_info, request, settings);
    	}

    	// At most one cleanup thread is started from here: it is created under cleanup_lock only
    	// when none exists. It clears cleanup_thread on exit, so a later call can start another
    	// one after the plugin is re-enabled.
    	synchronized(cleanup_lock){
	if(cleanup_thread==null){
	cleanup_thread = new Thread(new Runnable(){
    		public void run(){
    			Thread.currentThread().setName("SAMOSSO_cleanup");
    			// The loop condition rereads the enabled setting after every sleep, so disabling
    			// the plugin stops the thread within about one sweep.
    			while(settings.getProperty("enabled").equalsIgnoreCase("true")){
    		    	// Cleanup old autologon files
					try{
						File_S tmp[] = (File_S[])new File_S(System.getProperty("crushftp.web")+"WebInterface/SAML/").listFiles();
						if(tmp!=null){
							for(int x=0;x<tmp.length;x++){
								String s = tmp[x].getName();
								// Deletes only .html pages last modified more than 60000 ms ago,
								// which covers the auto-submit pages written below. A page has at
								// least a minute to be fetched before a sweep can remove it.
								if(s.endsWith(".html") && System.currentTimeMillis()-tmp[x].lastModified()>1000L*60){
									tmp[x].delete();
								}
							}
						}
					}catch(Exception e1){msg(e1);}
    				// Interruptions are ignored, so the loop just rechecks enabled and sweeps
    				// again.
    				try{
    					Thread.sleep(1000L*60);
    				}catch(InterruptedException e){
    				}
    			}
				cleanup_thread = null;
    		}
    	});
	cleanup_thread.start();
	}
	}

		// With password "redirect" and saml_send_post "true", the AuthnRequest goes out in an HTML
		// form the browser posts to the IdP. The page is written under the web root's
		// WebInterface/SAML folder, created here if missing, and the user is redirected to it.
		if(info.getProperty("password").equals("redirect") && settings.getProperty("saml_send_post", "false").equals("true")){
			new File_S(System.getProperty("crushftp.web")+"WebInterface/SAML").mkdir();
			// "S" plus an 8-character boundary names both the file and the form id that the inline
			// script submits.
			String temp_id = "S"+Common.makeBoundary(8);
			// The assertion consumer URL is return_url plus a query naming the SSO_SAML user. The
			// stored keystore and key passwords pass through Common.encryptDecrypt with false
			// before use.
			String authnrequest = getRequest(settings.getProperty("return_url")+"?u=SSO_SAML%26p=none", settings.getProperty("idp_redirect_url"), settings.getProperty("saml_issuer"), settings.getProperty("name_qualifier", ""), settings.getProperty("name_id_format", ""), settings.getProperty("compress_auth", "false").equals("true"), settings.getProperty("saml_decryption_keystore"), com.crushftp.client.Common.encryptDecrypt(settings.getProperty("saml_decryption_keystore_password"), false), com.crushftp.client.Common.encryptDecrypt(settings.getProperty("saml_decryption_key_password"), false));
			msg("Generated auth request, len="+authnrequest.length());
			RandomAccessFile raf = new RandomAccessFile(System.getProperty("crushftp.web")+"WebInterface/SAML/"+temp_id+".html", "rw");
			// Truncates the file so that no bytes from an older file with the same name remain
			// after the new content.
			raf.setLength(0);
			raf.write(("<html><body><form id=\""+temp_id+"\" action=\""+settings.getProperty("idp_redirect_url")+"\" method=\"POST\">\r\n").getBytes());
			raf.write(("<input type=\"hidden\" name=\"SAMLRequest\" value=\""+authnrequest+"\"/>\r\n").getBytes());
			raf.write(("<input type=\"hidden\" name=\"RelayState\" value=\"CrushFTP\"/>\r\n").getBytes());
			raf.write(("<INPUT style=\"width:1px;height:1px;\" type=\"submit\"/></form>").getBytes());
			raf.write(("<script type=\"text/javascript\">document.getElementById('"+temp_id+"').submit();</script>").getBytes());
			raf.write(("<b><center>Redirecting to IDP...</center></b>").getBytes());
			raf.write(("</body></html>").getBytes());
			raf.close();			
			info.put("redirect_url", settings.getProperty("return_url")+"WebInterface/SAML/"+temp_id+".html");
			msg("Redirecting user to:"+info.getProperty("redirect_url"));
		}else if(info.getProperty("password").equals("redirect") && settings.getProperty("saml_send_post", "false").equals("false")){// Redirect
			info.put("redirect_url", settings.getProperty("idp_redirect_url"));
			msg("Redirecting user to:"+info.getProperty("redirect_url"));
		}
    	
		return false;
	}

	/**
	 * Validates a SAML response. On success it sets username in info and user_name, username and
	 * user_name_original in user_info, then returns true. Expired, wrong-audience or wrong-issuer
	 * responses return false. A failed signature, an unsigned response while validation is on, or
	 * an unparseable document throws. Signatures are checked and their covered elements recorded
	 * before any field is read, so the unsigned_assertion flag can be set per assertion.
	 */
	public static boolean processResponse(Properties info, Properties user_info, Properties request, Properties settings) throws Exception {
    	// Verify signature of response
    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
    	// Accepts PEM or bare base64. For "-----BEGIN CERTIFICATE-----\nMIIB...\n-----END
    	// CERTIFICATE-----", the text after the first "---\n" and before the next "---" is kept.
    	// For CRLF input, the cut after "---\r" leaves a leading "\n" that the trim removes.
    	String signing_cert = settings.getProperty("saml_signing_cert").trim();
    	if(signing_cert.startsWith("---")){
    		if(signing_cert.indexOf("---\n")>=0)
    			signing_cert = signing_cert.substring(signing_cert.indexOf("---\n")+4);
    		else
    			signing_cert = signing_cert.substring(signing_cert.indexOf("---\r")+4);			
    		signing_cert = signing_cert.substring(0, signing_cert.indexOf("---"));
        	signing_cert = signing_cert.trim();
    	}
        // The decoded bytes must form one DER certificate. Its public key verifies every signature
        // below, including those inside a decrypted assertion.
        X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decodeBase64(signing_cert))); 
        
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Reject DOCTYPE declarations so no external entities get resolved
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = null;
        
        // A SAMLResponse is read as a file path instead of base64 when it is shorter than 256
        // characters, starts with "/", and has a canonical path strictly inside the web root's
        // WebInterface/SAML folder. Canonicalising both sides resolves ".." and links before the
        // prefix check. The trailing separator keeps a sibling folder such as SAML2 from matching.
        if(request.getProperty("SAMLResponse").length()<256 && request.getProperty("SAMLResponse").startsWith("/") && new File_S(request.getProperty("SAMLResponse")).getCanonicalPath().startsWith(new File_S(System.getProperty("crushftp.web")+"WebInterface/SAML/").getCanonicalPath()+File_S.separator)){
        	FileInputStream response_in = new FileInputStream(new File_S(request.getProperty("SAMLResponse")));
        	try{
        		doc = dbf.newDocumentBuilder().parse(response_in);
        	}finally{
        		response_in.close();
        	}
        }else{
        	// Anything else is treated as base64 of the XML; decodeBase64 trims it first.
        	doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(decodeBase64(request.getProperty("SAMLResponse"))));

        	if(settings.getProperty("debug").equals("true"))
        		msg("SAMLResponse:"+new String(decodeBase64(request.getProperty("SAMLResponse")), "UTF8"), settings);
        }
        // Assertions are looked up in the SAML 2.0 assertion namespace. EncryptedAssertion
        // elements are considered only when no plain Assertion exists, and encrypted becomes true
        // once at least one is found.
        boolean encrypted = false;
        NodeList assertionList = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
        if(assertionList.getLength()==0){
        	assertionList = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "EncryptedAssertion");
	    	for(int i = 0;i<assertionList.getLength();i++){
	    		if(encrypted==false)
	        		msg("SAML response is encrypted.", settings);
	    		encrypted = true;
	            Element assert_item = (Element)assertionList.item(i);
	            // A DOM built without a schema does not treat ID as an identifier, so each
	            // assertion's ID is registered explicitly. Without this, a Reference URI such as
	            // "#abc" could not be resolved during validation or by getElementById in
	            // signedElements.
	            Attr idAttribute = assert_item.getAttributeNode("ID");
	            if (idAttribute != null)
	            	assert_item.setIdAttributeNode(idAttribute, true);
	    	}
        }else{
	    	for(int i = 0;i<assertionList.getLength();i++){
	            Element assert_item = (Element)assertionList.item(i);
	            Attr idAttribute = assert_item.getAttributeNode("ID");
	            if (idAttribute != null)
	            	assert_item.setIdAttributeNode(idAttribute, true);
	    	}
        }
        // The root's ID is registered as well, so a signature referencing the whole response can
        // be resolved.
        Attr attr = doc.getDocumentElement().getAttributeNode("ID");
        if (attr != null)
        	doc.getDocumentElement().setIdAttributeNode(attr, true);
        
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        NodeList signatureList = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        int signatureCount = signatureList.getLength();
        Vector signed = new Vector();
        // Each Signature element anywhere in the document is validated with the configured key. A
        // failure throws when saml_validate_signature is "true", which is the default when the key
        // is absent. Only signatures that validate add their covered elements to signed.
        for(int i=0;i<signatureList.getLength();i++){
            DOMValidateContext valContext = new DOMValidateContext(certificate.getPublicKey(), signatureList.item(i));
            XMLSignature signature = fac.unmarshalXMLSignature(valContext);
            boolean coreValidity = signature.validate(valContext);
            if(!coreValidity && settings.getProperty("saml_validate_signature", "true").equals("true")){
		        throw new Exception("Signing validation of SAML failed:"+i);
	        }
            if(coreValidity)
            	signed.addAll(signedElements(doc, signature));
        }
        
        // Process SAML subject
        String issuer = null;
        String subject = null;
        String audience = null;
        String not_on_or_after = "";
        
        NodeList children = doc.getDocumentElement().getChildNodes();
        // name_id_format "employeeNumber" makes this true: NameID and the usual name attributes
        // are then skipped, and only the attribute named employeeNumber supplies the subject.
        // "username", "unspecified", an empty value, or anything containing "@" such as
        // "@example.com" leave it false.
        boolean alt_name_id = (!settings.getProperty("name_id_format", "").equals("") && !settings.getProperty("name_id_format", "").equals("username") && !settings.getProperty("name_id_format", "").equals("unspecified") && settings.getProperty("name_id_format", "").indexOf("@")<0);
        boolean unsigned_assertion = false;
        // Only direct children of the root are examined here, so this pass sees the response
        // Issuer and plain Assertions. An EncryptedAssertion is handled after decryption. Text and
        // comment nodes fail the Element cast and are skipped.
        for(int i = 0;i<children.getLength();i++){
        	Element child = null;
            try{
            	child = (Element)children.item(i);
            }catch(Exception e){
            	continue;
            }
            if("Issuer".equals(child.getLocalName())){
            	issuer = child.getTextContent();
            }else if("Assertion".equals(child.getLocalName())){
            	// Once an assertion is found that no valid signature covers, either directly or
            	// through a signature over the whole root, the flag stays true for the rest of the
            	// loop.
            	unsigned_assertion = unsigned_assertion || (!signed.contains(child) && !signed.contains(doc.getDocumentElement()));
            	NodeList assertChildren = child.getChildNodes();
        		for(int j=0;j<assertChildren.getLength();j++){
        			Element assertChild = null;
        	        try{
        	        	assertChild = (Element)assertChildren.item(j);
        	        }catch(Exception e){
        	        	continue;
        	        }
        			// The first NameID child gives the subject. Later attribute matches can
        			// overwrite it, because subject is simply reassigned in document order.
        			if("Subject".equals(assertChild.getLocalName()) && alt_name_id==false){
        				NodeList nl = assertChild.getChildNodes();
        				for(int k=0;k<nl.getLength();k++){
        					if("NameID".equals(nl.item(k).getLocalName())){
        						subject = nl.item(k).getTextContent();
        						break;
        					}
        				}
        			}else if("Conditions".equals(assertChild.getLocalName())){
        				// An absent NotOnOrAfter yields "", which skips the expiry check later.
        				// Only the first Audience in each AudienceRestriction is kept, and a later
        				// restriction overwrites it.
        				not_on_or_after = assertChild.getAttribute("NotOnOrAfter");
        				NodeList conditionChildren = assertChild.getChildNodes();
        				for(int k=0;k<conditionChildren.getLength();k++){
        					if("AudienceRestriction".equals(conditionChildren.item(k).getLocalName())){
        						NodeList nl = conditionChildren.item(k).getChildNodes();
        						for(int l=0;l<nl.getLength();l++){
	        						if("Audience".equals(nl.item(l).getLocalName())){
		        						audience = nl.item(l).getTextContent();
		        						break;
			        				}
        						}
        					}
        				}
        			}else if("AttributeStatement".equals(assertChild.getLocalName())){
        				NodeList attributeStatementChildren = assertChild.getChildNodes();
        				for(int k=0;k<attributeStatementChildren.getLength();k++){
        					Element attChild = null;
                	        try{
                	        	attChild = (Element)attributeStatementChildren.item(k);
                	        }catch(Exception e){
                	        	continue;
                	        }
        					msg("Checking AttributeStatement name:"+attChild.getAttribute("Name"), settings);
        					// Each child node of this claim, text nodes included, overwrites
        					// subject with its trimmed text in turn, so the last child decides the
        					// value.
        					if("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name".equals(attChild.getAttribute("Name")) && alt_name_id==false){
        						NodeList names = attChild.getChildNodes();
                				for(int l=0;l<names.getLength();l++){
                					try{
            							msg("Subjects1:"+l+":"+names.item(l).getTextContent(), settings);
                						subject = names.item(l).getTextContent().trim();
                					}catch(Exception e){}
                				}
        					}else if("urn:oid:0.9.2342.19200300.100.1.1".equals(attChild.getAttribute("Name")) && alt_name_id==false){
        						subject = attChild.getTextContent().trim();
        						msg("Got UID:"+subject, settings);
        					}else if("UserID".equals(attChild.getAttribute("Name")) && alt_name_id==false){
        						subject = attChild.getTextContent().trim();
        						msg("Got UID:"+subject, settings);
        					}else if("urn:oid:0.9.2342.19200300.100.1.3".equals(attChild.getAttribute("Name"))){						
        						if(user_info!=null)
        							user_info.put("email", attChild.getTextContent());
        						msg("Got email:"+attChild.getTextContent().trim(), settings);
        					}else if("mail".equals(attChild.getAttribute("Name"))){
        						if(user_info!=null)
        							user_info.put("email", attChild.getTextContent().trim());
        						msg("Got email:"+attChild.getTextContent().trim(), settings);
        					}else if("groups".equalsIgnoreCase(attChild.getAttribute("Name")) || "http://schemas.xmlsoap.org/claims/Group".equalsIgnoreCase(attChild.getAttribute("Name")) || "http://schemas.microsoft.com/ws/2008/06/identity/claims/role".equalsIgnoreCase(attChild.getAttribute("Name"))){
        						Vector saml_groups = (Vector)info.get("saml_groups");
        						if(saml_groups==null)
        							saml_groups = new Vector();
        						info.put("saml_groups", saml_groups);
        						NodeList groupsChildren = attChild.getChildNodes();
        						for(int x=0;x<groupsChildren.getLength();x++){
        							Element attGroup = null;
        							try{
        								attGroup = (Element)groupsChildren.item(x);
        							}catch(Exception e){
        								continue;
        							}
        							saml_groups.addElement(attGroup.getTextContent().trim());
        							msg("Got group:"+attChild.getAttribute("Name")+":"+attGroup.getTextContent().trim(), settings);
        						}
        					}else if("urn:oid:2.16.840.1.113730.3.1.241".equals(attChild.getAttribute("Name"))){
        						String s = attChild.getTextContent();
        						// "Mary Ann Smith" gives first_name "Mary" and last_name "Ann
        						// Smith". With no space, the whole text is the first name and
        						// last_name is empty.
        						int space = s.indexOf(" ")<0?s.length():s.indexOf(" ");
        						if(user_info!=null)
        							user_info.put("first_name", s.substring(0, space).trim());
        						if(user_info!=null)
        							user_info.put("last_name", s.substring(space).trim());
        						msg("Got first/last:"+s, settings);
        					}else if("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname".equalsIgnoreCase(attChild.getAttribute("Name"))){
        						String s = attChild.getTextContent();
        						if(user_info!=null)
        							user_info.put("last_name", s.trim());
        						msg("Got last:"+s, settings);
        					}else if(alt_name_id && settings.getProperty("name_id_format", "").equals(attChild.getAttribute("Name"))){
        						subject = attChild.getTextContent();
        						msg("Got UID:"+subject, settings);
        					}else if("NameID".equals(attChild.getAttribute("Name"))){
        						subject = attChild.getTextContent();
        						msg("Got NameID:"+subject, settings);
        					}
        				}
        			}
        		}
            }
        }
        // Only the first EncryptedAssertion is decrypted. Its EncryptionMethod picks 128 or 256
        // bits from an aes128 or aes256 substring. EncryptedData's CipherValue becomes
        // encrypted_assertion, and the CipherValue under a direct EncryptedKey child becomes
        // encryption_key. A later match of either overwrites an earlier one.
        if(encrypted){
        	String encrypted_assertion = "";
        	String encryption_key = "";
        	int bits = 128;
        	children = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "EncryptedAssertion").item(0).getChildNodes();
        	for(int i2=0;i2<children.getLength();i2++){
    			Element child2 = null;
        		try{
        			child2 = (Element)children.item(i2);
        		}catch(Exception e){
        			continue;
        		}
        		if("EncryptedData".equals(child2.getLocalName())){
            		NodeList enodes = child2.getChildNodes();
            		for(int i3=0;i3<enodes.getLength();i3++){
            			Element child3 = null;
                		try{
                			child3 = (Element)enodes.item(i3);
                		}catch(Exception e){
                			continue;
                		}
                		if("EncryptionMethod".equals(child3.getLocalName())){
                			if(child3.getAttribute("Algorithm").toLowerCase().indexOf("aes128")>=0)
                				bits=128;
                			else if(child3.getAttribute("Algorithm").toLowerCase().indexOf("aes256")>=0)
                				bits=256;                        			
    						msg("Found EncryptionMethod:"+child3.getAttribute("Algorithm").toLowerCase(), settings);
                		}else if("CipherData".equals(child3.getLocalName())){
                    		NodeList enodes2 = child3.getChildNodes();
                    		for(int i4=0;i4<enodes2.getLength();i4++){
                    			Element child4 = null;
                        		try{
                        			child4 = (Element)enodes2.item(i4);
                        		}catch(Exception e){
                        			continue;
                        		}
                        		if("CipherValue".equals(child4.getLocalName())){
                        			encrypted_assertion = child4.getTextContent();
    								msg("Found encrypted assertion, len="+encrypted_assertion.length(), settings);
                        		}
                    		}
                		}
            		}
        		}else if("EncryptedKey".equals(child2.getLocalName())){
            		NodeList enodes = child2.getChildNodes();
            		for(int i3=0;i3<enodes.getLength();i3++){
            			Element child3 = null;
                		try{
                			child3 = (Element)enodes.item(i3);
                		}catch(Exception e){
                			continue;
                		}
                		// The key-wrapping algorithm listed here is not read;
                		// saml_decryption_cipher decides it instead.
                		if("EncryptionMethod".equals(child3.getLocalName())){
                		}else if("CipherData".equals(child3.getLocalName())){
                    		NodeList enodes2 = child3.getChildNodes();
                    		for(int i4=0;i4<enodes2.getLength();i4++){
                    			Element child4 = null;
                        		try{
                        			child4 = (Element)enodes2.item(i4);
                        		}catch(Exception e){
                        			continue;
                        		}
                        		if("CipherValue".equals(child4.getLocalName())){
                        			encryption_key = child4.getTextContent();
    								msg("Found encryption key, len="+encryption_key.length(), settings);
                        		}
                    		}
                		}
            		}
        		}
        	}
        	String decrypted_assertion = decryptAssertion(encryption_key, encrypted_assertion, settings.getProperty("saml_stream_cipher"), settings.getProperty("saml_decryption_cipher"), bits, settings.getProperty("saml_decryption_keystore"), com.crushftp.client.Common.encryptDecrypt(settings.getProperty("saml_decryption_keystore_password"), false), com.crushftp.client.Common.encryptDecrypt(settings.getProperty("saml_decryption_key_password"), false));
            if(settings.getProperty("debug").equals("true"))
            	msg("DecryptedAssertion:"+decrypted_assertion, settings);
            // The assertion counts as signed if a valid outer signature covered either the
            // response root or the EncryptedAssertion. This must be worked out before the next
            // line replaces doc.
            unsigned_assertion = !signed.contains(doc.getDocumentElement()) && !signed.contains(doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "EncryptedAssertion").item(0));
            // The decrypted text is parsed with the same factory, so the DOCTYPE ban applies here
            // too. The new document's root is the Assertion itself.
            doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(decrypted_assertion.getBytes()));
            // When the outer response carried no signatures, signatures inside the decrypted
            // assertion are validated the same way. The assertion counts as signed only if one of
            // them covers its root. signatureCount is replaced so the final check sees the inner
            // count.
            if(signatureCount==0){
                Attr decryptedId = doc.getDocumentElement().getAttributeNode("ID");
                if (decryptedId != null)
                	doc.getDocumentElement().setIdAttributeNode(decryptedId, true);
                NodeList decryptedSignatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
                for(int i=0;i<decryptedSignatures.getLength();i++){
                    DOMValidateContext valContext = new DOMValidateContext(certificate.getPublicKey(), decryptedSignatures.item(i));
                    XMLSignature signature = fac.unmarshalXMLSignature(valContext);
                    boolean coreValidity = signature.validate(valContext);
                    if(!coreValidity && settings.getProperty("saml_validate_signature", "true").equals("true")){
                        throw new Exception("Signing validation of SAML failed:"+i);
                    }
                    if(coreValidity)
                    	signed.addAll(signedElements(doc, signature));
                }
                signatureCount = decryptedSignatures.getLength();
                unsigned_assertion = !signed.contains(doc.getDocumentElement());
            }
            // Children of the decrypted Assertion are scanned twice: first Subject and Conditions,
            // then AttributeStatement. Any attribute match therefore overwrites the NameID,
            // wherever the statement appears.
            NodeList assertChildren = doc.getDocumentElement().getChildNodes();
    		for(int j=0;j<assertChildren.getLength();j++){
    			Element assertChild = null;
    	        try{
    	        	assertChild = (Element)assertChildren.item(j);
    	        }catch(Exception e){
    	        	continue;
    	        }
    			if("Subject".equals(assertChild.getLocalName())){
    				NodeList nl = assertChild.getChildNodes();
    				for(int k=0;k<nl.getLength();k++){
    					if("NameID".equals(nl.item(k).getLocalName())){
    						subject = nl.item(k).getTextContent();
    						msg("Got NameID:"+subject, settings);
    						break;
    					}
    				}
    			}else if("Conditions".equals(assertChild.getLocalName())){
    				not_on_or_after = assertChild.getAttribute("NotOnOrAfter");
    				NodeList conditionChildren = assertChild.getChildNodes();
    				for(int k=0;k<conditionChildren.getLength();k++){
    					if("AudienceRestriction".equals(conditionChildren.item(k).getLocalName())){
    						NodeList nl = conditionChildren.item(k).getChildNodes();
    						for(int l=0;l<nl.getLength();l++){
        						if("Audience".equals(nl.item(l).getLocalName())){
	        						audience = nl.item(l).getTextContent();
	        						break;
		        				}
    						}
    					}
    				}
    			}
    		}
    		
    		// process for the subject or attribute after decryption
    		for(int j=0;j<assertChildren.getLength();j++){
    			Element assertChild = null;
    	        try{
    	        	assertChild = (Element)assertChildren.item(j);
    	        }catch(Exception e){
    	        	continue;
    	        }
    			if("AttributeStatement".equals(assertChild.getLocalName())){
    				NodeList attributeStatementChildren = assertChild.getChildNodes();
    				for(int k=0;k<attributeStatementChildren.getLength();k++){
    					Element attChild = null;
            	        try{
            	        	attChild = (Element)attributeStatementChildren.item(k);
            	        }catch(Exception e){
            	        	continue;
            	        }
    					msg("Checking AttributeStatement name:"+attChild.getAttribute("Name"), settings);
    					if("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name".equals(attChild.getAttribute("Name"))){
    						NodeList names = attChild.getChildNodes();
            				for(int l=0;l<names.getLength();l++){
            					try{
        							msg("Subjects1:"+l+":"+names.item(l).getTextContent(), settings);
            						subject = names.item(l).getTextContent().trim();
            					}catch(Exception e){}
            				}
    					}else if("urn:oid:0.9.2342.19200300.100.1.1".equals(attChild.getAttribute("Name"))){
    						subject = attChild.getTextContent();
    						msg("Got UID:"+subject, settings);
    					}else if("urn:oid:0.9.2342.19200300.100.1.3".equals(attChild.getAttribute("Name"))){						
    						if(user_info!=null)
    							user_info.put("email", attChild.getTextContent());
    						msg("Got UID:"+subject, settings);
    					}else if("urn:oid:2.16.840.1.113730.3.1.241".equals(attChild.getAttribute("Name"))){
    						String s = attChild.getTextContent();
    						int space = s.indexOf(" ")<0?s.length():s.indexOf(" ");
    						if(user_info!=null)
    							user_info.put("first_name", s.substring(0, space).trim());
    						if(user_info!=null)
    							user_info.put("last_name", s.substring(space).trim());
    						msg("Got first/last:"+s, settings);
    					}else if("NameID".equals(attChild.getAttribute("Name"))){
    						subject = attChild.getTextContent();
    						msg("Got NameID:"+subject, settings);
    					}
    				}
    			}
    		}
        }
        // This gate sits outside the try below, so it throws rather than returning false. With
        // validation on, it rejects a response with no signatures at all, or one whose assertion
        // no valid signature covers.
        if((signatureCount==0 || unsigned_assertion) && settings.getProperty("saml_validate_signature", "true").equals("true")){
        	throw new Exception("SAML response is not signed.");
        }
        try{
            msg("Got SAML subject:"+subject, settings);
            // NotOnOrAfter is parsed as an XML dateTime, and any value equal to or earlier than
            // the current time rejects the response. A malformed value throws and is turned into
            // false by the catch below.
            if(!not_on_or_after.equals("") && DatatypeFactory.newInstance().newXMLGregorianCalendar(not_on_or_after).toGregorianCalendar().getTimeInMillis()<=System.currentTimeMillis()){
            	msg("SAML assertion expired:"+not_on_or_after, settings);
            	return false;
            }
            // A saml_audience of the literal text "null" accepts a response that carries no
            // Audience at all.
            if(settings.getProperty("saml_audience").equals("null") && audience==null)
	        	audience = "null";
	        if(audience!=null && audience.equals(settings.getProperty("saml_audience"))){
	        	// The issuer must equal saml_provider_url, ignoring case. A response with no
	        	// root-level Issuer leaves issuer null, which ends in the catch below and returns
	        	// false.
	        	if(issuer.equalsIgnoreCase(settings.getProperty("saml_provider_url"))){
	        		if(settings.getProperty("name_id_format", "").equals("username") && subject.indexOf("@")>=0)
	        			subject = subject.substring(0, subject.indexOf("@"));
	        		else if(settings.getProperty("name_id_format", "").indexOf("@")>=0 && subject.endsWith(settings.getProperty("name_id_format", "")))
	        			subject = subject.substring(0, subject.indexOf(settings.getProperty("name_id_format", "")));
	        		// The trimmed subject becomes the login name in both info and user_info;
	        		// user_name_original also holds the trimmed form, not the raw NameID.
	        		info.put("username", subject);
	        		user_info.put("user_name", subject);
	        		user_info.put("username", subject);
	        		user_info.put("user_name_original", subject);
	        		return true;
	 	 		}else{
	        		msg("Issuer / provider mismatch:"+issuer+" vs. "+settings.getProperty("saml_provider_url"), settings);
	        		return false;
	        	}
	        }else {
	        	msg("Audience mismatch:"+audience+" vs. "+settings.getProperty("saml_audience"), settings);
	        	return false;
	        }
		}catch(Exception e){
    		msg(e, settings);
    		return false;
		}
	}

	
	/**
	 * Builds a SAML 2.0 AuthnRequest with StAX, optionally signs it, and returns it
	 * base64-encoded, deflated first when compress is true. The ID is "S" plus a boundary, and
	 * IssueInstant is the current time in GMT to whole seconds. Unlike processResponse, this reads
	 * the instance settings for the provider URL and the signing switch.
	 */
	public String getRequest(String acs_url, String idp_url, String issuer, String name_qualifier, String nameidformat, boolean compress, String keystore_path, String keystore_pass, String key_pass) throws XMLStreamException, IOException{
		SimpleDateFormat yyyy_MM_dd_T_HH_mm_ss_Z = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		yyyy_MM_dd_T_HH_mm_ss_Z.setTimeZone(TimeZone.getTimeZone("GMT"));
		String issueInstant = yyyy_MM_dd_T_HH_mm_ss_Z.format(new Date());
		String result = "";
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		XMLStreamWriter writer = factory.createXMLStreamWriter(baos);
		// AuthnRequest
		writer.writeStartElement("samlp", "AuthnRequest", "urn:oasis:names:tc:SAML:2.0:protocol");
		writer.writeNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
		writer.writeAttribute("ID", "S"+Common.makeBoundary());
		writer.writeAttribute("Version", "2.0");
		writer.writeAttribute("IssueInstant", issueInstant);
		writer.writeAttribute("Destination", idp_url);
		writer.writeAttribute("ForceAuthn", "false");
		writer.writeAttribute("IsPassive", "false");
		writer.writeAttribute("ProtocolBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
		writer.writeAttribute("AssertionConsumerServiceURL", acs_url);

		// <saml:Issuer>
		writer.writeStartElement("saml", "Issuer", "urn:oasis:names:tc:SAML:2.0:assertion");
		writer.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
		writer.writeCharacters(issuer);
		writer.writeEndElement(); // </saml:Issuer>

		// <samlp:NameIDPolicy AllowCreate="true" Format="urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress" SPNameQualifier="CrushFTP" />
		writer.writeStartElement("samlp", "NameIDPolicy", "urn:oasis:names:tc:SAML:2.0:protocol");
		// nameidformat is appended to the SAML 1.1 nameid-format prefix, so "unspecified" gives
		// "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified". SPNameQualifier is written only
		// when name_qualifier is non-empty.
		writer.writeAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:"+nameidformat);
		writer.writeAttribute("AllowCreate", "true");
		if(name_qualifier.equals("")==false)
			writer.writeAttribute("SPNameQualifier", name_qualifier);
		writer.writeEndElement(); // </samlp:NameIDPolicy>

		// <samlp:RequestedAuthnContext Comparison="exact"><saml:AuthnContextClassRef xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion">urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport</saml:AuthnContextClassRef></samlp:RequestedAuthnContext>
		writer.writeStartElement("samlp", "RequestedAuthnContext", "urn:oasis:names:tc:SAML:2.0:protocol");
		writer.writeAttribute("Comparison", "exact");
		writer.writeStartElement("saml", "AuthnContextClassRef", "urn:oasis:names:tc:SAML:2.0:assertion");
		writer.writeNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
		// The windows federation class is requested only when saml_provider_url contains
		// "sts.windows.net" in lower case and not in upper case. Otherwise
		// PasswordProtectedTransport is requested.
		if(settings.getProperty("saml_provider_url","").indexOf("sts.windows.net")>=0 && settings.getProperty("saml_provider_url","").indexOf("STS.WINDOWS.NET")<0)
			writer.writeCharacters("urn:federation:authentication:windows");
		else
			writer.writeCharacters("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
		writer.writeEndElement(); // </saml:AuthnContextClassRef>
		writer.writeEndElement(); // </samlp:RequestedAuthnContext>
		
		writer.writeEndElement(); // </AuthnRequest>
		writer.flush();
		
		msg("AuthN Request:"+new String(baos.toByteArray()));
		// Any signing failure, including a keystore with no usable private key, is logged and
		// leaves the unsigned XML in baos, so the request still goes out unsigned.
		if(settings.getProperty("saml_sign_auth", "false").equals("true")){
			try{
				// The keystore type follows the file extension: .pfx, .p12 or .pkcs12 in any case
				// means PKCS12, anything else JKS.
				KeyStore ks = KeyStore.getInstance((keystore_path.toUpperCase().endsWith(".PFX") || keystore_path.toUpperCase().endsWith(".P12") || keystore_path.toUpperCase().endsWith(".PKCS12"))?"PKCS12":"JKS");
	        	FileInputStream keystore_in = new FileInputStream(new File_S(keystore_path));
	        	try{
	        		ks.load(keystore_in,  keystore_pass.toCharArray() );
	        	}finally{
	        		keystore_in.close();
	        	}
	        	Enumeration keys = ks.aliases();
	        	KeyStore.PrivateKeyEntry keyEntry = null;
	        	// Aliases are tried in order until one opens as a PrivateKeyEntry with key_pass.
	        	// Entries that fail or hold only a certificate are skipped, and running out of
	        	// aliases throws NoSuchElementException.
	        	while(keyEntry==null){
		        	String alias = (String)keys.nextElement();
		        	try{
		        		keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(key_pass.toCharArray()));
					}catch(Exception e){}
	        	}
	        	result = XmlDigitalSigner.signXML(new String(baos.toByteArray(), "UTF8"), keyEntry.getCertificate().getPublicKey(), keyEntry.getPrivateKey());
	        	// baos is reset and refilled with the signed XML, so the single encoding step
	        	// below handles both the signed and unsigned cases.
	        	baos.reset();
	        	baos.write(result.getBytes("UTF8"));
			}catch(Exception e){
				msg(e);
			}
		}
		
		result = encodeRedirectFormat(baos.toByteArray(), compress);
		
		msg("AuthN Request Encoded:"+result);
		
    	return result;
    }
    
	/**
	 * When compress is true, the bytes are raw-deflated (nowrap: no zlib header or checksum), as
	 * the SAML redirect binding expects, before base64 encoding. CR and LF are stripped so the
	 * value sits on one line in a form field or URL.
	 */
	public String encodeRedirectFormat(byte xml_bytes[], boolean compress) throws IOException {
		String base64 = "";
		if(compress){
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);//Deflate Mode no headers
			DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(os, deflater);
			deflaterOutputStream.write(xml_bytes);
			deflaterOutputStream.close();
			os.close();
			base64 = com.crushftp.client.Base64.encodeBytes(os.toByteArray());
		}else{
			base64 = com.crushftp.client.Base64.encodeBytes(xml_bytes);
		}
		return Common.replace_str(Common.replace_str(base64, "\r", ""), "\n", "");
	}
	
	/**
	 * Unwraps the per-message key with the keystore's first usable private key, then decrypts the
	 * assertion and returns only the text from the first "<saml:Assertion" through the last
	 * closing tag. The keystore is opened the same way as in getRequest, and the same
	 * NoSuchElementException arises when no alias yields a private key.
	 */
	public static String decryptAssertion(String rsa_base64, String assertion, String assertion_cipher, String inline_key_cipher, int aes_bits, String keystore_path, String keystore_pass, String key_pass) throws Exception{
		
		KeyStore ks = KeyStore.getInstance((keystore_path.toUpperCase().endsWith(".PFX") || keystore_path.toUpperCase().endsWith(".P12") || keystore_path.toUpperCase().endsWith(".PKCS12"))?"PKCS12":"JKS");
    	FileInputStream keystore_in = new FileInputStream(new File_S(keystore_path));
    	try{
    		ks.load(keystore_in,  keystore_pass.toCharArray() );
    	}finally{
    		keystore_in.close();
    	}
    	Enumeration keys = ks.aliases();
    	KeyStore.PrivateKeyEntry keyEntry = null;
    	while(keyEntry==null){
        	String alias = (String)keys.nextElement();
        	try{
        		keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(key_pass.toCharArray()));
			}catch(Exception e){}
    	}
    	
        Cipher cipher1 = Cipher.getInstance(inline_key_cipher);
        cipher1.init(Cipher.DECRYPT_MODE,keyEntry.getPrivateKey());
        
        Cipher cipher2 = Cipher.getInstance(assertion_cipher);
        // The unwrapped bytes become the secret key, whose algorithm name is the first three
        // characters of assertion_cipher, e.g. "AES" for "AES/CBC/NoPadding".
        cipher2.init(Cipher.DECRYPT_MODE,new SecretKeySpec(cipher1.doFinal(com.crushftp.client.Base64.decode(rsa_base64)), assertion_cipher.substring(0,3)),new IvParameterSpec(new byte[16]));
        
		String s = new String(cipher2.doFinal(com.crushftp.client.Base64.decode(assertion)), "UTF8");
		// Cutting at the assertion tags drops whatever the raw decryption leaves before or after
		// the assertion. The assertion must use the saml prefix; otherwise indexOf returns -1 and
		// substring throws.
		s = s.substring(s.indexOf("<saml:Assertion"), s.lastIndexOf("</saml:Assertion>")+"</saml:Assertion>".length()).trim();
		return s;
    }
	
	// The elements that a valid signature covers: the whole document for URI "", else the element whose ID the URI names, as validation resolved it
	static Vector signedElements(Document doc, XMLSignature signature){
		Vector elements = new Vector();
		for(int x=0;x<signature.getSignedInfo().getReferences().size();x++){
			String uri = ((Reference)signature.getSignedInfo().getReferences().get(x)).getURI();
			if("".equals(uri))
				elements.addElement(doc.getDocumentElement());
			else if(uri!=null && uri.startsWith("#"))
				elements.addElement(doc.getElementById(uri.substring(1)));
		}
		return elements;
	}
	
	/**
	 * Uses java.util.Base64's basic decoder through reflection when the class exists. Any failure,
	 * such as an absent class or characters that decoder rejects, falls back to the bundled
	 * Base64.decode.
	 */
	public static byte[] decodeBase64(String s) throws Exception{
		s = s.trim();
		try{
			Method m = Class.forName("java.util.Base64").getMethod("getDecoder");
			Object o = m.invoke(null);
			Method m2 = o.getClass().getMethod("decode", s.getClass());
			return (byte[]) m2.invoke(o, new Object[]{s});
		}catch(Exception e){
			return com.crushftp.client.Base64.decode(s);
		}
	}


	
	/**
	 * Instance shortcut that logs through the current settings.
	 */
	public void msg(String s){
		msg(s, settings);
	}
	/**
	 * Logs only when debug is exactly "true", prefixing each line with "SAMLSSO:" and sending it
	 * at level 0.
	 */
	private static void msg(String s, Properties settings){
		if(settings.getProperty("debug").equals("true")){
			Common.debug(0, "SAMLSSO:"+s);
		}
	}
	/**
	 * Same debug gate as above, but passes the exception itself to Common.debug.
	 */
	private static void msg(Exception e, Properties settings)
	{
		if(settings.getProperty("debug").equals("true")){
			Common.debug(0, e);
		}
	}
}
