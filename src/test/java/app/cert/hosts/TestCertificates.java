/*
 * Builds X.509 certificates in memory with Bouncy Castle for the hostname and issuer tests.
 * selfSigned makes a fresh RSA pair and signs with it under the subject's own name. certificate
 * lets a test set the issuer name and the signing key separately, as a chain needs.
 */
package app.cert.hosts;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes certificates for the tests. */
final class TestCertificates {
	static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate for subject and key, signed by issuerKey under the name issuer. */
	static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
			GeneralName... altNames) throws Exception {
		// The serial is taken from nanoTime. Validity runs from one minute ago to one hour ahead,
		// so a certificate is valid the moment it is built.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 3600000), new X500Name(subject), key);
		// The alternative-name extension is added, as non-critical, only when names are given;
		// without names, hosts can match only the subject's CN.
		if(altNames.length > 0) builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(altNames));
		// SHA256withRSA over the issuer's private key, so verifying with the issuer's public key
		// is what links the certificate to its issuer.
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	/** A self-signed certificate for subject with the given alternative names. */
	static X509Certificate selfSigned(String subject, GeneralName... altNames) throws Exception {
		KeyPair keys = newKeyPair();
		return certificate(subject, keys.getPublic(), subject, keys.getPrivate(), altNames);
	}
}
