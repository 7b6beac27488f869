/*
 * Finds attribute values in the RFC 2253 string of an X500Principal by scanning it by hand. The
 * constructor keeps the string, and findAttribute moves the shared cursor pos through it one
 * type=value pair at a time, using readType and then readValue. readValue turns a "#" value over
 * to readHexValue; otherwise it collects the value as UTF-8 bytes through readPair and writeUtf8
 * and decodes them at the end. Each lookup resets pos, and every helper reads and advances it, so
 * calls on one instance must not overlap.
 */
package app.cert.hosts;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.security.auth.x500.X500Principal;

/** Reads attribute values of an X.500 name from its RFC 2253 form, without javax.naming. */
public final class X500Attributes {
	/** The name in RFC 2253 form, where the most specific RDN comes first. */
	private final String dn;
	/** Read position in dn. */
	private int pos;

	public X500Attributes(X500Principal principal) {
		this.dn = principal.getName(X500Principal.RFC2253);
	}

	/**
	 * Returns the value of the most specific attribute of type {@code type}, compared ignoring case, or null when
	 * the name has none or is malformed. The attributes of a multi-valued RDN ("CN=a+O=b") are read in turn.
	 */
	public String findAttribute(String type) {
		// The reset lets the same instance answer several lookups in turn.
		pos = 0;
		while(true) {
			String attributeType = readType();
			if(attributeType == null) return null;
			String value = readValue();
			if(value == null) return null;
			// The first match wins, and RFC 2253 puts the most specific RDN first, so
			// "CN=a,O=b,CN=c" answers "a" for "cn".
			if(attributeType.equalsIgnoreCase(type)) return value;
			// Reaching the end after a value that didn't match means the type is absent.
			if(pos >= dn.length()) return null;
			char separator = dn.charAt(pos);
			// ';' is the older separator that RFC 2253 parsers accept.
			if(separator != ',' && separator != '+' && separator != ';') return null;
			// The separator is consumed so that readType starts at the next type.
			pos++;
		}
	}

	/** Reads an attribute type, a keyword or an OID, and the '=' after it; null when there is none. */
	private String readType() {
		// The type runs up to the next '=', so in "O=b,CN=c" with pos on 'O' the type is "O" and
		// pos moves just past the '='.
		int equals = dn.indexOf('=', pos);
		if(equals < 0) return null;
		String type = dn.substring(pos, equals).trim();
		if(type.length() == 0) return null;
		for(int i = 0; i < type.length(); i++) {
			char c = type.charAt(i);
			// Only letters, digits, '-' and '.' are allowed, so keywords and dotted OIDs such as
			// "1.2.3" pass and anything else makes the name count as malformed.
			if(!Character.isLetterOrDigit(c) && c != '-' && c != '.') return null;
		}
		pos = equals + 1;
		return type;
	}

	/**
	 * Returns null for a dangling backslash or an unclosed quote; otherwise pos is left on the
	 * separator or at the end.
	 */
	private String readValue() {
		skipSpaces();
		if(pos < dn.length() && dn.charAt(pos) == '#') return readHexValue();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Unescaped spaces at the end of an unquoted value are not part of it.
		int end = 0;
		boolean quoted = pos < dn.length() && dn.charAt(pos) == '"';
		if(quoted) pos++;
		while(pos < dn.length()) {
			char c = dn.charAt(pos);
			// Spaces after the closing quote are skipped, so that findAttribute finds the
			// separator at pos.
			if(quoted && c == '"') {
				pos++;
				skipSpaces();
				return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			}
			// The separator ends the value but stays unread, for findAttribute to check.
			if(!quoted && (c == ',' || c == '+' || c == ';')) break;
			if(c == '\\') {
				if(!readPair(bytes)) return null;
				end = bytes.size();
				continue;
			}
			// Whole code points are copied, so a surrogate pair becomes one 4-byte UTF-8 sequence
			// rather than two broken halves.
			int codePoint = dn.codePointAt(pos);
			pos += Character.charCount(codePoint);
			writeUtf8(bytes, new String(Character.toChars(codePoint)));
			if(c != ' ') end = bytes.size();
		}
		// An opening quote without its closing one.
		if(quoted) return null;
		// Decoding the bytes together joins multi-byte escapes, so "\C3\A9" gives the single
		// character é.
		return new String(bytes.toByteArray(), 0, end, StandardCharsets.UTF_8);
	}

	/** Reads an escape: "\" and two hex digits give one byte of UTF-8, "\" and any other character that character. */
	private boolean readPair(ByteArrayOutputStream bytes) {
		// Skips the backslash; a backslash at the very end has nothing to escape and fails.
		pos++;
		if(pos >= dn.length()) return false;
		// Two characters must remain for a hex pair; "\4" at the end falls through and gives the
		// literal '4'.
		if(pos + 1 < dn.length()) {
			int high = Character.digit(dn.charAt(pos), 16);
			int low = Character.digit(dn.charAt(pos + 1), 16);
			if(high >= 0 && low >= 0) {
				// "\2C" writes the byte 0x2C, which is a comma.
				bytes.write(high * 16 + low);
				pos += 2;
				return true;
			}
		}
		int codePoint = dn.codePointAt(pos);
		pos += Character.charCount(codePoint);
		writeUtf8(bytes, new String(Character.toChars(codePoint)));
		return true;
	}

	/**
	 * Reads a "#" value, the hex of the value's BER encoding, and returns the string that it holds. BMPString is
	 * UTF-16, the other string types are read as UTF-8.
	 */
	private String readHexValue() {
		// Skips the '#'; the hex digits run until the first character that is not one.
		pos++;
		int start = pos;
		while(pos < dn.length() && Character.digit(dn.charAt(pos), 16) >= 0) pos++;
		String hex = dn.substring(start, pos);
		skipSpaces();
		// At least a tag byte and a length byte (4 hex digits) are needed, in whole bytes.
		if(hex.length() < 4 || hex.length() % 2 != 0) return null;
		byte[] der = new byte[hex.length() / 2];
		for(int i = 0; i < der.length; i++) {
			der[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		int tag = der[0] & 0xff;
		// In the short form the second byte is the content length itself.
		int length = der[1] & 0xff;
		int offset = 2;
		if(length > 0x7f) {
			// Long form: the low bits give the count of length bytes that follow.
			int count = length & 0x7f;
			// One to three length bytes keep the length under 2^24, so the shift can't overflow;
			// for example 0x81 0x80 gives count 1 and length 128, with content at offset 3.
			if(count == 0 || count > 3 || offset + count > der.length) return null;
			length = 0;
			for(int i = 0; i < count; i++) {
				length = (length << 8) | (der[offset++] & 0xff);
			}
		}
		// The content must fill the rest exactly, so short or trailing data gives null.
		if(offset + length != der.length) return null;
		// Tag 0x1e is the ASN.1 BMPString.
		Charset charset = tag == 0x1e ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8;
		return new String(der, offset, length, charset);
	}

	private void skipSpaces() {
		while(pos < dn.length() && dn.charAt(pos) == ' ') pos++;
	}

	private static void writeUtf8(ByteArrayOutputStream bytes, String s) {
		byte[] encoded = s.getBytes(StandardCharsets.UTF_8);
		bytes.write(encoded, 0, encoded.length);
	}
}
