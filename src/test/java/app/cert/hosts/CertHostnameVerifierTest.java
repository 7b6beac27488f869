/*
 * Checks CertHostnameVerifier.matchesCertificate against throwaway self-signed certificates from
 * TestCertificates. Each test builds one certificate with chosen subject and alternative names and
 * asserts which host strings match. Together the cases pin the rules: DNS alternative names first,
 * the common name only as a fallback, and IP hosts only against IP entries.
 */
package app.cert.hosts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.Test;

public class CertHostnameVerifierTest {
	private final CertHostnameVerifier verifier = CertHostnameVerifier.instance;

	private static GeneralName dns(String name) {
		return new GeneralName(GeneralName.dNSName, name);
	}

	@Test
	public void dnsNamesMatchExactlyIgnoringCaseAndTrailingDot() throws Exception {
		X509Certificate cert = TestCertificates.selfSigned("CN=ignored.example.org", dns("api.example.com"), dns("example.com"));
		assertTrue(verifier.matchesCertificate("api.example.com", cert));
		assertTrue(verifier.matchesCertificate("API.Example.COM", cert));
		assertTrue(verifier.matchesCertificate("example.com.", cert));
		assertFalse(verifier.matchesCertificate("www.example.com", cert));
		// a DNS alternative name turns the common name off
		assertFalse(verifier.matchesCertificate("ignored.example.org", cert));
	}

	@Test
	public void wildcardCoversOneLabelOnly() throws Exception {
		X509Certificate cert = TestCertificates.selfSigned("CN=x", dns("*.example.com"), dns("f*.example.net"));
		assertTrue(verifier.matchesCertificate("www.example.com", cert));
		// A star stands for exactly one label, so two labels before example.com fail, and so does
		// none.
		assertFalse(verifier.matchesCertificate("a.b.example.com", cert));
		assertFalse(verifier.matchesCertificate("example.com", cert));
		// A partial-label pattern such as f* is not honoured.
		assertFalse(verifier.matchesCertificate("foo.example.net", cert));
	}

	@Test
	public void ipAddressesMatchOnlyIpAlternativeNames() throws Exception {
		X509Certificate cert = TestCertificates.selfSigned("CN=10.0.0.2",
				new GeneralName(GeneralName.iPAddress, "10.0.0.1"), dns("10.0.0.3"));
		assertTrue(verifier.matchesCertificate("10.0.0.1", cert));
		assertFalse(verifier.matchesCertificate("10.0.0.2", cert));
		assertFalse(verifier.matchesCertificate("10.0.0.3", cert));
	}

	@Test
	public void commonNameIsUsedWithoutDnsNames() throws Exception {
		// The escaped comma and the multi-valued O+CN entry check that the CN is found inside it,
		// with the wildcard and case rules still applied.
		X509Certificate cert = TestCertificates.selfSigned("O=Acme\\, Inc.+CN=*.Example.com, C=US");
		assertTrue(verifier.matchesCertificate("shop.example.com", cert));
		assertFalse(verifier.matchesCertificate("shop.example.org", cert));
		// With neither alternative names nor a CN, nothing matches.
		assertFalse(verifier.matchesCertificate("shop.example.com", TestCertificates.selfSigned("O=No Common Name")));
	}
}
