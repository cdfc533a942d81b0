/*
 * Parses an XML string, signs it in the DOM and writes the signed DOM back to text in one static
 * call. The signature is built in three steps: a reference with a SHA-256 digest, a SignedInfo
 * with exclusive canonicalisation, and a KeyInfo with the public key. The tests call it to produce
 * responses and assertions that the plug-in is expected to accept, using keys from the test
 * keystore.
 */
package SAMLSSO;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlDigitalSigner{
	
	// Enveloped RSA-SHA256 signature over the whole document, placed inside its root element
	public static String signXML(String xml, PublicKey publicKey, PrivateKey privateKey) throws Exception{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets canonicalisation see the namespaces of the SAML prefixes as a
		// namespace-aware verifier does; without it the digests would not match.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
		
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// The enveloped transform leaves the Signature element out of the digest; without it,
		// inserting the Signature would change the digested content and verification would fail.
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null), Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null)), null, null);
		SignedInfo signedInfo = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec)null), fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// Only the bare public key goes into KeyInfo as a KeyValue, with no certificate.
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(publicKey)));
		// With the root element as parent, the Signature is appended as the root's last child, and
		// the DOM is changed in place.
		fac.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(privateKey, doc.getDocumentElement()));
		
		StringWriter sw = new StringWriter();
		// A default identity Transformer adds no indentation, so whitespace inside the signed
		// content is written out as it was signed.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}
}
