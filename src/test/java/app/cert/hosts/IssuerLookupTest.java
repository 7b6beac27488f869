/*
 * Builds a real root, an impostor with the same subject name but another key pair, and a leaf
 * signed by the real root's private key. It then checks that IssuerLookup picks the issuer by
 * signature rather than by name, and returns null when no candidate's key verifies the leaf,
 * whatever its subject.
 */
package app.cert.hosts;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class IssuerLookupTest {
	@Test
	public void findsTheTrustedCertificateWhoseKeySignedTheSubject() throws Exception {
		KeyPair rootKeys = TestCertificates.newKeyPair();
		KeyPair otherKeys = TestCertificates.newKeyPair();
		String root = "CN=Test Root, O=Tests";
		X509Certificate realRoot = TestCertificates.certificate(root, rootKeys.getPublic(), root, rootKeys.getPrivate());
		// same subject, other key: it must be passed over
		X509Certificate impostor = TestCertificates.certificate(root, otherKeys.getPublic(), root, otherKeys.getPrivate());
		X509Certificate leaf = TestCertificates.certificate("CN=leaf.example.com",
				TestCertificates.newKeyPair().getPublic(), root, rootKeys.getPrivate());

		assertSame(realRoot, new IssuerLookup(impostor, realRoot).findIssuer(leaf));
		assertNull(new IssuerLookup(impostor).findIssuer(leaf));
		assertNull(new IssuerLookup(TestCertificates.selfSigned("CN=Unrelated")).findIssuer(leaf));
	}
}
