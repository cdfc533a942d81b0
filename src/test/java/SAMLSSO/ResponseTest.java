/*
 * Builds SAML 2.0 responses as strings, posts them to the plug-in as the host would, and checks
 * what validateSSO does with them. assertion() and response() make an assertion for
 * alice@localhost, valid for five minutes and addressed to TestSupport.SP, wrapped in a Response
 * issued by TestSupport.IDP. sign, signAssertion and the AES/RSA wrapping in the decryption test
 * then protect that assertion in different ways. Each test starts a plug-in through
 * TestSupport.start with the test certificate as saml_signing_cert. It then expects one of three
 * outcomes: a login with user details filled in; false for a response that fails expiry, audience
 * or issuer checks; or an exception for a bad or missing signature.
 */
package SAMLSSO;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ResponseTest{
	/**
	 * The namespace is declared on both the Response and the Assertion, so the assertion still
	 * parses when it is signed and encrypted on its own.
	 */
	static final String ASSERTION_NS = "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"";
	
	static String assertion(){
		// A1 is the ID that signAssertion references. NotOnOrAfter is five minutes ahead in
		// Instant's ISO-8601 form. Audience is SP, which TestSupport.start also sets as
		// saml_audience. The tests expect mail to give email, groups to give saml_groups, the
		// urn:oid name to give first_name and the claims surname URI to give last_name. login is
		// the attribute that a name_id_format test points at.
		return "<saml:Assertion "+ASSERTION_NS+" ID=\"A1\" Version=\"2.0\">"
			+ "<saml:Subject><saml:NameID>alice@localhost</saml:NameID></saml:Subject>"
			+ "<saml:Conditions NotOnOrAfter=\""+Instant.now().plusSeconds(300)+"\"><saml:AudienceRestriction><saml:Audience>"+TestSupport.SP+"</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
			+ "<saml:AttributeStatement>"
			+ "<saml:Attribute Name=\"mail\"><saml:AttributeValue>alice@localhost</saml:AttributeValue></saml:Attribute>"
			+ "<saml:Attribute Name=\"groups\"><saml:AttributeValue>staff</saml:AttributeValue><saml:AttributeValue>admins</saml:AttributeValue></saml:Attribute>"
			+ "<saml:Attribute Name=\"login\"><saml:AttributeValue>alice.smith</saml:AttributeValue></saml:Attribute>"
			+ "<saml:Attribute Name=\"urn:oid:2.16.840.1.113730.3.1.241\"><saml:AttributeValue>Alice</saml:AttributeValue></saml:Attribute>"
			+ "<saml:Attribute Name=\"http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname\"><saml:AttributeValue>Smith</saml:AttributeValue></saml:Attribute>"
			+ "</saml:AttributeStatement></saml:Assertion>";
	}
	
	static String response(String inner){
		// The Issuer is IDP, which TestSupport.start also sets as saml_provider_url. The refusal
		// test changes that setting to show a mismatch.
		return "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "+ASSERTION_NS+" ID=\"R1\" Version=\"2.0\">"
			+ "<saml:Issuer>"+TestSupport.IDP+"</saml:Issuer>"+inner+"</samlp:Response>";
	}
	
	static String sign(String xml) throws Exception{
		KeyStore.PrivateKeyEntry key = TestSupport.key();
		// Signs the whole document, so for response() output the Signature goes inside the
		// Response and covers the assertion too.
		return XmlDigitalSigner.signXML(xml, key.getCertificate().getPublicKey(), key.getPrivateKey());
	}
	
	// Signs only the assertion, by a reference to its ID, as many identity providers do
	static String signAssertion(String xml) throws Exception{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
		Element assertion = (Element)doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
		// Marking ID as an XML ID lets the "#A1" reference be resolved. Without a schema the DOM
		// does not know it is an identifier, and signing could not find the element.
		assertion.setIdAttribute("ID", true);
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// "#A1" covers only the assertion. The Response's Issuer lies outside the signature.
		Reference ref = fac.newReference("#"+assertion.getAttribute("ID"), fac.newDigestMethod(DigestMethod.SHA256, null), Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null)), null, null);
		SignedInfo signedInfo = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec)null), fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
		// No KeyInfo is added, so verification must rely on the configured certificate. The
		// Signature becomes the Assertion's last child.
		fac.newXMLSignature(signedInfo, null).sign(new DOMSignContext(TestSupport.key().getPrivateKey(), assertion));
		StringWriter sw = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}
	
	static String certificate() throws Exception{
		// This is the DER certificate in Base64 with no line breaks or PEM markers. The first test
		// also tries a PEM form.
		return Base64.getEncoder().encodeToString(TestSupport.key().getCertificate().getEncoded());
	}
	
	// Posts the response back as the host hands it on: Base64 in the request's SAMLResponse
	static Properties post(String xml) throws Exception{
		Properties request = new Properties();
		// The plug-in is expected to Base64-decode SAMLResponse before parsing it.
		request.put("SAMLResponse", Base64.getEncoder().encodeToString(xml.getBytes("UTF8")));
		return TestSupport.login(request);
	}
	
	@Test
	void signedResponseLogsUserIn() throws Exception{
		Properties info = post(sign(response(assertion())));
		assertTrue(TestSupport.start("saml_signing_cert", certificate()).validateSSO(info));
		Properties user_info = (Properties)info.get("user_info");
		// With no name_id_format set, the NameID itself becomes the user name, in both info and
		// user_info.
		assertEquals("alice@localhost", info.getProperty("username"));
		assertEquals("alice@localhost", user_info.getProperty("username"));
		assertEquals("alice@localhost", user_info.getProperty("email"));
		assertEquals("Alice", user_info.getProperty("first_name"));
		assertEquals("Smith", user_info.getProperty("last_name"));
		// Every AttributeValue of groups is expected here: two values.
		Vector groups = (Vector)info.get("saml_groups");
		assertEquals(2, groups.size());
		assertTrue(groups.contains("staff") && groups.contains("admins"));
		
		// A PEM-wrapped certificate with line breaks, and the user name taken before the @
		String pem = "-----BEGIN CERTIFICATE-----\n"+Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(TestSupport.key().getCertificate().getEncoded())+"\n-----END CERTIFICATE-----\n";
		info = post(sign(response(assertion())));
		// name_id_format "username" keeps the part of the NameID before the @, so alice@localhost
		// gives alice.
		assertTrue(TestSupport.start("saml_signing_cert", pem, "name_id_format", "username").validateSSO(info));
		assertEquals("alice", info.getProperty("username"));
		
		// Only the assertion signed, and the user name from the attribute that name_id_format names
		info = post(signAssertion(response(assertion())));
		// An attribute name as name_id_format takes the user name from that attribute. An
		// assertion-only signature is enough to log in.
		assertTrue(TestSupport.start("saml_signing_cert", certificate(), "name_id_format", "login").validateSSO(info));
		assertEquals("alice.smith", info.getProperty("username"));
	}
	
	// A short SAMLResponse that starts with a slash names a saved response, read only from the web folder's WebInterface/SAML
	@Test
	void readsSavedResponseOnlyFromSamlFolder(@TempDir File web) throws Exception{
		System.setProperty("crushftp.web", web.getPath()+"/");
		File inside = new File(web, "WebInterface/SAML/response.xml");
		File outside = new File(web, "response.xml");
		inside.getParentFile().mkdirs();
		Files.write(inside.toPath(), sign(response(assertion())).getBytes("UTF8"));
		// Both files have identical signed content, so only their location differs.
		Files.copy(inside.toPath(), outside.toPath());
		Start plugin = TestSupport.start("saml_signing_cert", certificate());
		Properties request = new Properties();
		request.put("SAMLResponse", inside.getPath());
		assertTrue(plugin.validateSSO(TestSupport.login(request)));
		request.put("SAMLResponse", outside.getPath());
		// The same bytes one folder up make validateSSO throw, so the refusal depends on location,
		// not content.
		assertThrows(Exception.class, () -> plugin.validateSSO(TestSupport.login(request)));
	}
	
	@Test
	void refusesForgedUnsignedExpiredAndMismatchedResponses() throws Exception{
		String signed = sign(response(assertion()));
		Start plugin = TestSupport.start("saml_signing_cert", certificate());
		// The NameID is swapped after signing, so the digest no longer matches. A throw is
		// expected, not a false result.
		Exception e = assertThrows(Exception.class, () -> plugin.validateSSO(post(signed.replace("alice@localhost</saml:NameID>", "mallory@localhost</saml:NameID>"))));
		assertTrue(e.getMessage().startsWith("Signing validation of SAML failed"));
		// With no signature at all, the refusal comes as an exception with a fixed message.
		e = assertThrows(Exception.class, () -> plugin.validateSSO(post(response(assertion()))));
		assertEquals("SAML response is not signed.", e.getMessage());
		// An unsigned assertion for another user beside a signed one; an expired response
		String extra = assertion().replace("A1", "A2").replace("alice@localhost</saml:NameID>", "mallory@localhost</saml:NameID>");
		// The unsigned assertion is appended after the signed A1. A1 still verifies, yet the whole
		// response is expected to count as not signed.
		e = assertThrows(Exception.class, () -> plugin.validateSSO(post(signAssertion(response(assertion())).replace("</samlp:Response>", extra+"</samlp:Response>"))));
		assertEquals("SAML response is not signed.", e.getMessage());
		// NotOnOrAfter is moved one minute into the past before signing, so the signature is
		// valid. The expected result is false, not an exception.
		assertFalse(plugin.validateSSO(post(sign(response(assertion().replaceFirst("NotOnOrAfter=\"[^\"]+\"", "NotOnOrAfter=\""+Instant.now().minusSeconds(60)+"\""))))));
		// Port 9091 does not match the Audience's 9090.
		assertFalse(TestSupport.start("saml_signing_cert", certificate(), "saml_audience", "http://localhost:9091/").validateSSO(post(signed)));
		// The Issuer stays at port 8080 while the setting names port 8081.
		assertFalse(TestSupport.start("saml_signing_cert", certificate(), "saml_provider_url", "http://localhost:8081/idp").validateSSO(post(signed)));
	}
	
	@Test
	void decryptsEncryptedAssertionWithAes128AndAes256() throws Exception{
		// Runs once with a 16-byte key and once with a 32-byte key. The Algorithm URI is built
		// from the same number, for example #aes256-cbc.
		for(int bits : new int[]{128, 256}){
			byte key[] = new byte[bits/8];
			// The IV is 16 bytes, one AES block, as CBC needs.
			byte iv[] = new byte[16];
			new SecureRandom().nextBytes(key);
			new SecureRandom().nextBytes(iv);
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			// Only the assertion is signed. The Response around it never is, so the signed
			// encrypted assertion alone is expected to be enough.
			byte encrypted[] = aes.doFinal(sign(assertion()).getBytes("UTF8"));
			// The IV comes first, then the ciphertext. For example, a 48-byte ciphertext gives 16
			// + 48 = 64 bytes in CipherValue.
			byte data[] = new byte[iv.length+encrypted.length];
			System.arraycopy(iv, 0, data, 0, iv.length);
			System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
			// "RSA" with no mode uses the JDK provider default, PKCS#1 v1.5 padding. It wraps the
			// AES key for the certificate whose private key TestSupport configures as
			// saml_decryption_keystore.
			Cipher rsa = Cipher.getInstance("RSA");
			rsa.init(Cipher.ENCRYPT_MODE, TestSupport.key().getCertificate().getPublicKey());
			String xenc = "xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\"";
			// EncryptedKey sits beside EncryptedData inside EncryptedAssertion, not inside its
			// KeyInfo.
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
		// wresult carries the raw XML, not Base64 as SAMLResponse does.
		request.put("wresult", response(assertion()));
		Properties info = TestSupport.login(request);
		// saml_validate_signature false lets this unsigned response log in, even though a
		// certificate is set.
		assertTrue(TestSupport.start("saml_signing_cert", certificate(), "saml_validate_signature", "false").validateSSO(info));
		assertEquals("alice@localhost", info.getProperty("username"));
	}
}
