package app.cert.hosts;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

/** Hostname verifier */
public final class CertHostnameVerifier implements HostnameVerifier {
	/** Singleton to avoid re-allocating. */
	public static final CertHostnameVerifier instance = new CertHostnameVerifier();

	/**
	 * Quick and dirty pattern to tell IP addresses from host names. It matches a superset of IPv4 addresses and a
	 * subset of IPv6 addresses.
	 */
	private static final Pattern ipAddressPattern = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

	/**
	 * Not instantiable from outside; callers share `instance`, which holds no state.
	 */
	private CertHostnameVerifier() {}

	/** Returns all IP address and DNS subject alternative names of {@code certificate}. */
	public static List<String> getAllSubjectAltNames(X509Certificate certificate) {
		// type 7 is an IP address, type 2 a DNS name
		List<String> ipAltNames = CertHostnameVerifier.getSubjectAltNamesOfType(certificate, 7);
		// IP addresses come first in the result, followed by DNS names, each in certificate order.
		List<String> dnsAltNames = CertHostnameVerifier.getSubjectAltNamesOfType(certificate, 2);
		List<String> subjectAltNames = new ArrayList<>(ipAltNames.size() + dnsAltNames.size());
		subjectAltNames.addAll(ipAltNames);
		subjectAltNames.addAll(dnsAltNames);
		return subjectAltNames;
	}

	/** Returns subject alternative names with the given type from {@code certificate}. */
	private static List<String> getSubjectAltNamesOfType(X509Certificate certificate, int type) {
		List<String> result = new ArrayList<>();
		try {
			// Null when the certificate has no subject alternative name extension. Each entry is a
			// list of the form [Integer type, value].
			Collection subjectAltNames = certificate.getSubjectAlternativeNames();
			if(subjectAltNames == null) return Collections.emptyList();
			for(Object subjectAltNameObject : subjectAltNames) {
				if(subjectAltNameObject == null) continue;
				List subjectAltName = (List)subjectAltNameObject;
				if(subjectAltName.size() < 2) continue;
				Integer altNameType = (Integer)subjectAltName.get(0);
				if(altNameType == null || altNameType != type) continue;
				String altName = (String)subjectAltName.get(1);
				if(altName != null) result.add(altName);
			}
			return result;
		} catch(CertificateParsingException e) {
			// An unparseable extension counts as having no names, so a DNS check then falls back
			// to the common name.
			return Collections.emptyList();
		}
	}

	/** Returns true if {@code input} is an IP address. */
	static boolean isIpAddress(String input) {
		return ipAddressPattern.matcher(input).matches();
	}

	/**
	 * Returns {@code true} if {@code cert} matches {@code hostname}, which may be an IP address or a host name.
	 */
	public boolean matchesCertificate(String hostname, X509Certificate cert) {
		return isIpAddress(hostname)
				? verifyIpAddress(hostname, cert)
				: verifyDnsOrCommonName(hostname, cert);
	}

	/**
	 * Returns true if {@code name} matches {@code cn}, which may contain a wildcard.
	 */
	private boolean matchesWildcard(String name, String cn) {
		// Empty names, a leading dot, or a trailing ".." in either the name or the pattern never
		// match.
		if(name == null || name.length() == 0) {
			return false;
		} else if(name.startsWith(".")) {
			return false;
		} else if(name.endsWith("..")) {
			return false;
		} else if(cn == null || cn.length() == 0 || cn.startsWith(".") || cn.endsWith("..")) {
			return false;
		}
		// append "." if needed
		if(!name.endsWith(".")) {
			// Both sides end in "." so "example.com" and "example.com." compare equal. Callers
			// pass the name already lower-cased.
			name += '.';
		}
		if(!cn.endsWith(".")) {
			cn += '.';
		}
		cn = cn.toLowerCase(Locale.US);

		if(!cn.contains("*")) {
			// not a wildcard cn, just do equality
			return name.equals(cn);
		} else if(cn.startsWith("*.")) {
			// must contain only one wildcard
			if(cn.indexOf('*', 1) != -1) {
				return false;
			}

			// name must be at least as long as the wildcard pattern
			if(name.length() < cn.length()) {
				// A name shorter than the pattern cannot fill the wildcard, e.g. "a.com." against
				// "*.example.com.".
				return false;
			}

			// Test for ambiguous case (unsupported) of "*."
			if("*.".equals(cn)) return false;
			
			// everything after the wildcard must match
			String cnAfterAsterisk = cn.substring(1);
			if(!name.endsWith(cnAfterAsterisk)) {
				return false;
			}

			// Test for ambiguous case:
			// 	"*.ftpserver.example.com" vs "a.b.ftpserver.example.com"
			// everything before the wildcard from name must not contain a dot
			int lengthBeforeCnAfterAsterisk = name.length() - cnAfterAsterisk.length();
			// The part matched by "*" may not contain a dot: "www" matches, "a.b" does not.
			if(lengthBeforeCnAfterAsterisk > 0) {
				return name.lastIndexOf('.', lengthBeforeCnAfterAsterisk - 1) == -1;
			} else {
				return true;
			}
		}
		// A "*" anywhere other than a leading "*." never matches, e.g. "f*.example.com".
		return false;
	}

	/** Returns true if {@code certificate} matches the host name {@code name}. */
	private boolean verifyDnsOrCommonName(String name, X509Certificate certificate) {
		// Any DNS name at all, even one that does not match, disables the common-name fallback.
		boolean altNamesPresent = false;
		// match against *all* the alternative names
		List<String> altNames = CertHostnameVerifier.getSubjectAltNamesOfType(certificate, 2);
		for(String altName : altNames) {
			altNamesPresent = true;
			if(matchesWildcard(name.toLowerCase(Locale.US), altName)) {
				return true;
			}
		}
		// fall back to the common name only if there are no DNS alternative names
		if(!altNamesPresent) {
			X500Principal principal = certificate.getSubjectX500Principal();
			String cn = new X500Attributes(principal).findAttribute("cn");
			if(cn != null)
				return matchesWildcard(name.toLowerCase(Locale.US), cn);
		}
		return false;
	}

	/** Returns true if {@code certificate} matches {@code ipAddress}. */
	private boolean verifyIpAddress(String ipAddress, X509Certificate certificate) {
		List<String> altNames = CertHostnameVerifier.getSubjectAltNamesOfType(certificate, 7);
		for(int i = 0, size = altNames.size(); i < size; i++) {
			// Compared as text, so "::1" and "0:0:0:0:0:0:0:1" do not match each other.
			if(ipAddress.equalsIgnoreCase(altNames.get(i))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean verify(String host, SSLSession session) {
		try {
			// Only the leaf certificate is checked. An unauthenticated peer throws
			// SSLPeerUnverifiedException, an SSLException, which yields false.
			return matchesCertificate(host, (X509Certificate)session.getPeerCertificates()[0]);
		} catch(SSLException e) {
			return false;
		}
	}
}
