/*
 * Finds a certificate's issuer among a fixed set of certificates given at construction, indexed by
 * subject name. A lookup takes the subject's issuer name, fetches the certificates with that
 * subject name, and returns the first one whose public key verifies the subject's signature. If
 * none does, it returns null.
 */
package app.cert.hosts;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/** Use a trusted set of certificates to lookup certificate issuers. */
public final class IssuerLookup implements IssuerFinder {
	/**
	 * Keeps construction order. Certificates with the same subject name share one list and are
	 * tried in the order they were given.
	 */
	private final Map<X500Principal, List<X509Certificate>> certsBySubject = new LinkedHashMap<>();

	public IssuerLookup(X509Certificate... trustedCerts) {
		for(X509Certificate trustedCert : trustedCerts) {
			X500Principal key = trustedCert.getSubjectX500Principal();
			List<X509Certificate> list = certsBySubject.get(key);
			if(list == null) {
				list = new ArrayList<>(1);
				certsBySubject.put(key, list);
			}
			list.add(trustedCert);
		}
	}

	@Override
	public X509Certificate findIssuer(X509Certificate subject) {
		X500Principal key = subject.getIssuerX500Principal();

		X509Certificate result = null;
		List<X509Certificate> candidates = certsBySubject.get(key);
		if(candidates == null) return null;
		for(X509Certificate candidate : candidates) {
			PublicKey publicKey = candidate.getPublicKey();
			try {
				subject.verify(publicKey);
				result = candidate;
				break;
			} catch(Exception e) {}
		}
		return result;
	}
}
