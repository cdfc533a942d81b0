/*
 * Drives the plug-in through logins that carry no SAMLResponse, where validateSSO is expected to
 * return false and send the browser to the identity provider. With saml_send_post off, the
 * redirect URL is the provider's URL. With it on, the test expects an auto-post HTML page under
 * the web folder's WebInterface/SAML. The test reads that page's SAMLRequest, inflating it when
 * compress_auth is set and verifying its signature when saml_sign_auth is set. It also checks that
 * an old page placed there beforehand is removed, while the page made during the test stays.
 */
package SAMLSSO;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterOutputStream;
import java.util.zip.Inflater;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class RedirectTest{
	/**
	 * JUnit supplies a new temporary folder for this field, and the test then hands it to the
	 * plug-in as the host's web folder.
	 */
	@TempDir
	File web;
	
	// The clean-up thread is static and starts once per JVM, so every call without a SAMLResponse stays in this one test
	@Test
	void redirectsToIdentityProviderAndCleansStalePages() throws Exception{
		// This is set before any plug-in call, because both the written pages and the clean-up are
		// checked under this folder.
		System.setProperty("crushftp.web", web.getPath()+"/");
		File saml = new File(web, "WebInterface/SAML");
		saml.mkdirs();
		File stale = new File(saml, "Sstale.html");
		stale.createNewFile();
		// The file is backdated five minutes, so it counts as stale. The page written later in
		// this test is new and must survive.
		stale.setLastModified(System.currentTimeMillis() - 1000L*60*5);
		
		// Plain redirect
		Properties info = TestSupport.login(new Properties());
		Start plugin = TestSupport.start("saml_send_post", "false");
		assertFalse(plugin.validateSSO(info));
		// With saml_send_post false, the redirect URL is exactly the configured idp_redirect_url,
		// with nothing appended.
		assertEquals(TestSupport.IDP+"/sso", info.getProperty("redirect_url"));
		
		// Auto-post form with a compressed AuthnRequest
		info = TestSupport.login(new Properties());
		plugin = TestSupport.start("saml_send_post", "true", "compress_auth", "true");
		assertFalse(plugin.validateSSO(info));
		File page = page(info);
		String html = new String(Files.readAllBytes(page.toPath()), "UTF8");
		assertTrue(html.contains("action=\""+TestSupport.IDP+"/sso\""));
		ByteArrayOutputStream inflated = new ByteArrayOutputStream();
		// Inflater(true) means raw DEFLATE with no zlib header. A zlib-wrapped request would fail
		// to inflate here.
		InflaterOutputStream inflater = new InflaterOutputStream(inflated, new Inflater(true));
		inflater.write(Base64.getDecoder().decode(samlRequest(html)));
		inflater.close();
		Element request = parse(inflated.toByteArray()).getDocumentElement();
		assertEquals("AuthnRequest", request.getLocalName());
		// The consumer URL is return_url followed by u=SSO_SAML and p=none. The separator between
		// them appears URL-encoded as %26.
		assertEquals(TestSupport.SP+"?u=SSO_SAML%26p=none", request.getAttribute("AssertionConsumerServiceURL"));
		assertEquals(TestSupport.SP, request.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer").item(0).getTextContent());
		
		// Auto-post form with a signed AuthnRequest
		info = TestSupport.login(new Properties());
		plugin = TestSupport.start("saml_send_post", "true", "saml_sign_auth", "true");
		plugin.validateSSO(info);
		Document signed = parse(Base64.getDecoder().decode(samlRequest(new String(Files.readAllBytes(page(info).toPath()), "UTF8"))));
		NodeList signatures = signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		assertEquals(1, signatures.getLength());
		// Verification uses the key of the keystore certificate, not the KeyValue carried in the
		// signature, so a signature made with any other key fails.
		DOMValidateContext context = new DOMValidateContext(TestSupport.key().getCertificate().getPublicKey(), signatures.item(0));
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
		
		// Clean-up: the stale page goes, the fresh one stays
		for(int x=0;x<50 && stale.exists();x++)
			Thread.sleep(100);
		assertFalse(stale.exists());
		// page is still the compressed scenario's page. It is too new to be removed.
		assertTrue(page.exists());
	}
	
	/**
	 * Maps the redirect URL back to a file by dropping the SP prefix. For example, SP +
	 * "WebInterface/SAML/Sabc.html" becomes web/WebInterface/SAML/Sabc.html.
	 */
	File page(Properties info){
		String url = info.getProperty("redirect_url");
		assertTrue(url.startsWith(TestSupport.SP+"WebInterface/SAML/S"));
		File page = new File(web, url.substring(TestSupport.SP.length()));
		assertTrue(page.exists());
		return page;
	}
	
	static String samlRequest(String html){
		// [^"]+ stops at the closing quote of the value attribute. Base64 text contains no quote
		// characters.
		Matcher m = Pattern.compile("name=\"SAMLRequest\" value=\"([^\"]+)\"").matcher(html);
		assertTrue(m.find());
		return m.group(1);
	}
	
	/**
	 * Namespace awareness is needed for getLocalName and getElementsByTagNameNS; a non-aware
	 * parser gives null local names.
	 */
	static Document parse(byte xml[]) throws Exception{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}
}
