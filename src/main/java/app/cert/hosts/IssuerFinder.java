/*
 * Contract for looking up the certificate that issued a given certificate.
 */
package app.cert.hosts;

import java.security.cert.X509Certificate;

/** Finds issuer certificates. */
public interface IssuerFinder {
	X509Certificate findIssuer(X509Certificate subject);
}
