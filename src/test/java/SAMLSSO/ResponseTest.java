package SAMLSSO;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class ResponseTest{
	static final String ASSERTION_NS = "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"";
	
	static String assertion(){
		return "<saml:Assertion "+ASSERTION_NS+" ID=\"A1\" Version=\"2.0\">"
			+ "<saml:Subject><saml:NameID>alice@localhost</saml:NameID></saml:Subject>"
			+ "<saml:Conditions><saml:AudienceRestriction><saml:Audience>"+TestSupport.SP+"</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
			+ "<saml:AttributeStatement>"
			+ "<saml:Attribute Name=\"mail\"><saml:AttributeValue>alice@localhost</saml:AttributeValue></saml:Attribute>"
			+ "<saml:Attribute Name=\"groups\"><saml:AttributeValue>staff</saml:AttributeValue><saml:AttributeValue>admins</saml:AttributeValue></saml:Attribute>"
			+ "<saml:Attribute Name=\"http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname\"><saml:AttributeValue>Smith</saml:AttributeValue></saml:Attribute>"
			+ "</saml:AttributeStatement></saml:Assertion>";
	}
	
	static String response(String inner){
		return "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "+ASSERTION_NS+" ID=\"R1\" Version=\"2.0\">"
			+ "<saml:Issuer>"+TestSupport.IDP+"</saml:Issuer>"+inner+"</samlp:Response>";
	}
	
	static String sign(String xml) throws Exception{
		KeyStore.PrivateKeyEntry key = TestSupport.key();
		return XmlDigitalSigner.signXML(xml, key.getCertificate().getPublicKey(), key.getPrivateKey());
	}
	
	static String certificate() throws Exception{
		return Base64.getEncoder().encodeToString(TestSupport.key().getCertificate().getEncoded());
	}
	
	// Posts the response back as the host hands it on: Base64 in the request's SAMLResponse
	static Properties post(String xml) throws Exception{
		Properties request = new Properties();
		request.put("SAMLResponse", Base64.getEncoder().encodeToString(xml.getBytes("UTF8")));
		return TestSupport.login(request);
	}
	
	@Test
	void signedResponseLogsUserIn() throws Exception{
		Properties info = post(sign(response(assertion())));
		assertTrue(TestSupport.start("saml_signing_cert", certificate()).validateSSO(info));
		Properties user_info = (Properties)info.get("user_info");
		assertEquals("alice@localhost", info.getProperty("username"));
		assertEquals("alice@localhost", user_info.getProperty("username"));
		assertEquals("alice@localhost", user_info.getProperty("email"));
		assertEquals("Smith", user_info.getProperty("last_name"));
		Vector groups = (Vector)info.get("saml_groups");
		assertEquals(2, groups.size());
		assertTrue(groups.contains("staff") && groups.contains("admins"));
		
		// A PEM-wrapped certificate with line breaks, and the user name taken before the @
		String pem = "-----BEGIN CERTIFICATE-----\n"+Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(TestSupport.key().getCertificate().getEncoded())+"\n-----END CERTIFICATE-----\n";
		info = post(sign(response(assertion())));
		assertTrue(TestSupport.start("saml_signing_cert", pem, "name_id_format", "username").validateSSO(info));
		assertEquals("alice", info.getProperty("username"));
	}
	
	@Test
	void refusesForgedUnsignedAndMismatchedResponses() throws Exception{
		String signed = sign(response(assertion()));
		Start plugin = TestSupport.start("saml_signing_cert", certificate());
		Exception e = assertThrows(Exception.class, () -> plugin.validateSSO(post(signed.replace("alice@localhost</saml:NameID>", "mallory@localhost</saml:NameID>"))));
		assertTrue(e.getMessage().startsWith("Signing validation of SAML failed"));
		e = assertThrows(Exception.class, () -> plugin.validateSSO(post(response(assertion()))));
		assertEquals("SAML response is not signed.", e.getMessage());
		assertFalse(TestSupport.start("saml_signing_cert", certificate(), "saml_audience", "http://localhost:9091/").validateSSO(post(signed)));
		assertFalse(TestSupport.start("saml_signing_cert", certificate(), "saml_provider_url", "http://localhost:8081/idp").validateSSO(post(signed)));
	}
	
	@Test
	void decryptsEncryptedAssertionWithAes128AndAes256() throws Exception{
		for(int bits : new int[]{128, 256}){
			byte key[] = new byte[bits/8];
			byte iv[] = new byte[16];
			new SecureRandom().nextBytes(key);
			new SecureRandom().nextBytes(iv);
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte encrypted[] = aes.doFinal(sign(assertion()).getBytes("UTF8"));
			byte data[] = new byte[iv.length+encrypted.length];
			System.arraycopy(iv, 0, data, 0, iv.length);
			System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
			Cipher rsa = Cipher.getInstance("RSA");
			rsa.init(Cipher.ENCRYPT_MODE, TestSupport.key().getCertificate().getPublicKey());
			String xenc = "xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\"";
			Properties info = post(response("<saml:EncryptedAssertion>"
				+ "<xenc:EncryptedData "+xenc+"><xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes"+bits+"-cbc\"/>"
				+ "<xenc:CipherData><xenc:CipherValue>"+Base64.getEncoder().encodeToString(data)+"</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData>"
				+ "<xenc:EncryptedKey "+xenc+"><xenc:CipherData><xenc:CipherValue>"+Base64.getEncoder().encodeToString(rsa.doFinal(key))+"</xenc:CipherValue></xenc:CipherData></xenc:EncryptedKey>"
				+ "</saml:EncryptedAssertion>"));
			assertTrue(TestSupport.start("saml_signing_cert", certificate()).validateSSO(info), "aes"+bits);
			assertEquals("alice@localhost", ((Properties)info.get("user_info")).getProperty("username"));
		}
	}
	
	@Test
	void acceptsWsFederationWresult() throws Exception{
		Properties request = new Properties();
		request.put("wresult", response(assertion()));
		Properties info = TestSupport.login(request);
		assertTrue(TestSupport.start("saml_signing_cert", certificate(), "saml_validate_signature", "false").validateSSO(info));
		assertEquals("alice@localhost", info.getProperty("username"));
	}
}
