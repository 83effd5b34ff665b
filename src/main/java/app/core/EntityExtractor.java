package app.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

// Stateless utility extracting URLs, domains, IPs, and IBAN numbers from text.
public class EntityExtractor {

	/**
	 * containsUrlScheme, indexOfScheme and stripBeforeScheme search for these anywhere in a
	 * string, while startsWithUrlScheme only checks the prefix; stripBeforeScheme tries them in
	 * this array order.
	 */
	static public final String[] urlSchemes = {"https://", "http://", "ftp://", "rtsp://"};

	// Unicode space and invisible characters that are replaced by plain spaces before matching.
	static public final int[] invisibleChars = {
			0x2000, 0x2001, 0x2002, 0x2003, 0x2004, 0x2005,
			0x2006, 0x2008, 0x2009, 0x200A, 0x2028, 0x200B, 0x200C, 0x200D, 0x205f,
			0x3000
	};

	/**
	 * Unanchored, so find() can pick IBAN-shaped runs out of longer text: two letters and two
	 * digits, then 2 to 7 groups of 3 to 5 alphanumerics, each optionally preceded by one space or
	 * dash. The lookahead only demands that 9 to 30 more alphanumerics follow; hasIbanLength
	 * checks the total length afterwards.
	 */
	static public final Pattern ibanPattern = Pattern.compile(
			"([A-Z]{2}[ \\-]?[0-9]{2})" +                    // country code + check digits
					"(?=(?:[ \\-]?[A-Z0-9]){9,30})" +                // BBAN (lookahead)
					"((?:[ \\-]?[A-Z0-9]{3,5}){2,7})" +               // groups of 3-5 characters
					"([ \\-]?[A-Z0-9]{1,3})?"                        // final 1-3 characters
	);

	/**
	 * Same shape as ibanPattern but anchored with ^ and $, so the whole string must be
	 * IBAN-shaped; looksLikeIbanDomain applies it to an upper-cased domain label.
	 */
	static public final Pattern ibanFullPattern = Pattern.compile(
			"^([A-Z]{2}[ \\-]?[0-9]{2})" +                    // country code + check digits
					"(?=(?:[ \\-]?[A-Z0-9]){9,30}$)" +                // BBAN (lookahead)
					"((?:[ \\-]?[A-Z0-9]{3,5}){2,7})" +               // groups of 3-5 characters
					"([ \\-]?[A-Z0-9]{1,3})?$"                        // final 1-3 characters
	);

	/**
	 * Matches an IPv6 address only when it is wrapped in square brackets, so group() includes the
	 * brackets; an optional '%' suffix is allowed before the closing bracket.
	 */
	static public Pattern ipv6Pattern = Pattern.compile("\\[((?:(?:[0-9a-fA-F]{1,4}):){7}(?:(?:[0-9a-fA-F]{1,4})|:)|(?:(?:[0-9a-fA-F]{1,4}):){6}(?:((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])[.]){3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|:(?:[0-9a-fA-F]{1,4})|:)|(?:(?:[0-9a-fA-F]{1,4}):){5}(?::((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])[.]){3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|(:(?:[0-9a-fA-F]{1,4})){1,2}|:)|(?:(?:[0-9a-fA-F]{1,4}):){4}(?:(:(?:[0-9a-fA-F]{1,4})){0,1}:((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])[.]){3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|(:(?:[0-9a-fA-F]{1,4})){1,3}|:)|(?:(?:[0-9a-fA-F]{1,4}):){3}(?:(:(?:[0-9a-fA-F]{1,4})){0,2}:((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])[.]){3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|(:(?:[0-9a-fA-F]{1,4})){1,4}|:)|(?:(?:[0-9a-fA-F]{1,4}):){2}(?:(:(?:[0-9a-fA-F]{1,4})){0,3}:((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])[.]){3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|(:(?:[0-9a-fA-F]{1,4})){1,5}|:)|(?:(?:[0-9a-fA-F]{1,4}):){1}(?:(:(?:[0-9a-fA-F]{1,4})){0,4}:((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])[.]){3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|(:(?:[0-9a-fA-F]{1,4})){1,6}|:)|(?::((?::(?:[0-9a-fA-F]{1,4})){0,5}:((?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])[.]){3}(?:1[0-9][0-9]|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])|(?::(?:[0-9a-fA-F]{1,4})){1,7}|:)))(%[0-9a-zA-Z-.:]{1,})?\\]", Pattern.CASE_INSENSITIVE);

	/**
	 * Match text plus its start offset in the scanned string, so filterCandidates can test
	 * adjacency and the characters around it. No equals is defined, so sets of Candidate compare
	 * by identity.
	 */
	public static class Candidate {
		public final String text;
		public final int start;

		public Candidate(String text, int start) {
			this.text = text;
			this.start = start;
		}
	}

	// Returns true if str looks like a phone number (digits, spaces, dashes, parens, plus).
	static public boolean isPhoneLike(String str) {

		if (str == null) return false;

		// Needs at least one digit and otherwise only digits, whitespace, '+', '-' and
		// parentheses: "+1 (555) 010" passes, while "()" and "12a" do not.
		if(str.matches("^[-+\\s)(]*[0-9][-+\\s)(0-9]*$")) {
			return true;
		}
		return false;
	}

	// Returns true if the IPv6 match starts at a valid position (not preceded by a hex digit,
	// and starts with ':' only for the :: form).
	static public boolean isStartBoundary(Candidate match, String buffer) {
		// Two characters are needed for the '::' rule below.
		if (match.text.length() < 2) return false;
		char first = match.text.charAt(0);
		char second = match.text.charAt(1);

		// Require "::" if starting with ":"
		if (first == ':' && second != ':') return false;

		// A hex digit just before the match means it starts inside a longer hex run, so it is
		// rejected; a match at offset 0 has no predecessor and passes.
		int prevIndex = match.start - 1;
		if (prevIndex >= 0 && isHexDigit(buffer.charAt(prevIndex))) return false;

		return true;
	}

	// Returns true if the candidate looks like a real domain (not a bare TLD like "com" or "co").
	static public boolean isDomainCandidate(StringMatcher topLevelMatcher, String candidate, String originalMatch) {
		// require at least 4 characters
		if (candidate.length() < 4) return false;

		String[] parts = candidate.split("\\.");
		if (parts.length < 2) return false;
		if (candidate.startsWith("www.") && parts.length > 2) return true;

		// accept the last label if it is a known TLD, or if the match carries a URL scheme
		String tld = parts[parts.length - 1];
		return isAcceptedTld(topLevelMatcher, originalMatch, tld);
	}

	// Strip separators and check that the length is between 15 and 41.
	static public boolean hasIbanLength(String candidate) {
		// Example: "GB12 ABCD 1234 5612 3456 78" strips to 22 characters and passes.
		String cleaned = stripSeparators(candidate);
		return cleaned.length() >= 15 && cleaned.length() <= 41;
	}

	/**
	 * Removes every space and dash, the same separators the IBAN patterns allow.
	 */
	static public String stripSeparators(String str) {
		return str.replaceAll("[ -]", "");
	}

	static public String normalizeUrl(String url, String originalMatch) {
		if (startsWithUrlScheme(originalMatch)) {
			return url;
		}
		if (containsUrlScheme(url)) {
			return stripBeforeScheme(url);
		}
		return stripWwwPrefix(url, originalMatch);
	}

	static public Set<String> extractIpAddresses(String entry) {
		Matcher matcher = ipv6Pattern.matcher(entry);
		ArrayList<Candidate> matches = new ArrayList<>();

		while (matcher.find()) {
			String str = matcher.group();
			if (str == null) continue;

			// reject too short matches
			if (str.length() < 7) continue;

			matches.add(new Candidate(str, matcher.start()));
		}
		return keepResolvableHosts(filterCandidates(matches, entry));
	}

	static public boolean isInvalidCandidate(String entry, Candidate candidate) {
		// Invalid when followed by ':' and a hex digit, or when isStartBoundary rejects the
		// opening characters or the character before the match.
		return hasPortSuffix(candidate, entry) || !isStartBoundary(candidate, entry);
	}

	static public String trimBeforeScheme(String str) {
		// Cuts at the earliest scheme position; a string without a scheme comes back unchanged.
		int index = indexOfScheme(str);
		if (index != -1) {
			return str.substring(index);
		}
		return str;
	}

	static public boolean startsWithUrlScheme(String str) {
		for (String scheme : urlSchemes) {
			if (str.startsWith(scheme)) {
				return true;
			}
		}
		return false;
	}

	static public boolean isAdjacentToAt(Matcher m, String str) {
		int start = m.start();
		// Looks only at the single character before the match start and the one at the end offset,
		// which is the first character after the match.
		if (start > 0 && str.charAt(start - 1) == '@') {
			return true;
		}
		int end = m.end();
		return end < str.length() && str.charAt(end) == '@';
	}

	static public boolean isHexDigit(char c) {
		// 0-9, a-f, A-F
		return (c >= '0' && c <= '9') ||
				(c >= 'a' && c <= 'f') ||
				(c >= 'A' && c <= 'F');
	}

	static public boolean isAcceptedTld(StringMatcher topLevelMatcher, String originalMatch, String tld) {
		// A scheme anywhere in the original match lets any last label shorter than 64 characters
		// through, even when topLevelMatcher rejects it.
		return topLevelMatcher.matches(tld) ||
				((containsUrlScheme(originalMatch) && tld.length() < 64));
	}

	static public boolean containsUrlScheme(String url) {
		for(String urlScheme : urlSchemes) {
			if (url.contains(urlScheme)){
				return true;
			}
		}
		return false;
	}

	static public boolean containsWww(String url) {
		return url.contains("www.");
	}

	static public int countChar(String str, char ch) {
		int count = 0;
		int len = str.length();
		for (int i = 0; i < len; i++) {
			if (str.charAt(i) == ch) count++;
		}
		return count;
	}

	// Strip leading emoji or modifier characters, or anything up to a surrogate pair, before "www."
	static public String stripWwwPrefix(String str, String originalMatch) {
		int index = str.indexOf("www.");
		if (index > 0) {
			if (index == 1) {
				char c = str.charAt(0);
				if (isEmojiChar(c)) {
					str = str.substring(1);
				}
			} else if (index == 2) {
				char c1 = str.charAt(0);
				char c2 = str.charAt(1);
				if (isEmojiChar(c1) && isEmojiChar(c2)) {
					str = str.substring(2);
				}
			}
			if (index >= 2) {
				char c1 = str.charAt(index - 2);
				char c2 = str.charAt(index - 1);
				if (Character.isHighSurrogate(c1) && Character.isLowSurrogate(c2)) {
					str = str.substring(index);
				}
			}

		}
		return str;
	}

	static public boolean isEmojiChar(char c) {
		int cp = Character.codePointAt(new char[]{c}, 0);
		return (cp >= 0x1F600 && cp <= 0x1F64F) || // Emoticons
				(cp >= 0x1F300 && cp <= 0x1F5FF) || // Symbols & Pictographs
				(cp >= 0x1F900 && cp <= 0x1F9FF) || // Supplemental Symbols & Pictographs
				(cp >= 0x1FA70 && cp <= 0x1FAFF) || // Symbols & Pictographs Extended-A
				(cp >= 0x02B0 && cp <= 0x02FF)   || // Spacing Modifier Letters
				(cp >= 0x0300 && cp <= 0x036F)   || // Combining Diacritical Marks
				(cp >= 0x2000 && cp <= 0x206F)   || // General Punctuation
				cp == 0x00B4;                       // acute accent
	}

	static public Set<String> filterCandidates(ArrayList<Candidate> matches, String entry) {
		if (matches.size() == 0){
			return new HashSet<>();
		}
		Set<Candidate> deletions = new HashSet<>();
		// Each candidate is compared with the next one in match order, and two that touch are both
		// deleted: in "[fe80::1][fe80::2]" the starts are 0 and 9 and the length is 9, so both go.
		// Deletions are collected during the loop and removed afterwards so the indices stay
		// stable.
		for (int i = 0; i < matches.size(); ) {
			Candidate current = matches.get(i++);

			if (i < matches.size()) {
				Candidate next = matches.get(i);

				if (isAdjacent(current, next)) {
					deletions.add(current);
					deletions.add(next);
				}
			}

			if (isInvalidCandidate(entry, current)) {
				deletions.add(current);
			}
		}
		matches.removeAll(deletions);

		return candidateTexts(matches);
	}

	static public Set<String> keepResolvableHosts(Set<String> hosts) {
		Set<String> resolved = new HashSet<>();
		for (String host : hosts) {
			try {
				// A host is kept only if getByName returns without UnknownHostException; failures
				// are dropped silently.
				InetAddress.getByName(host);
				resolved.add(host);
			} catch (UnknownHostException ignored) {}
		}
		return resolved;
	}

	// Extracts the domain from a URL/domain string using the domainPattern.
	// Returns sub-domain or domain after www prefix stripping.
	static public String extractDomain(Pattern domainPattern, String text) {
		Matcher matcher = domainPattern.matcher(text);
		if (!matcher.find()) return null;

		String sub = matcher.group(3);
		if (sub == null) return null;

		return sub.startsWith("www.") ? sub.substring(4) : sub;
	}

	static public Set<String> extractIbans(String entry) {
		Matcher matcher = ibanPattern.matcher(entry);
		Set<String> ibans = new HashSet<>();

		while (matcher.find()) {
			// Stores the raw match with its spaces or dashes, so the same IBAN written with
			// different separators yields two entries.
			String str = matcher.group();
			if (str == null) continue;

			if (!hasIbanLength(str)) continue;

			ibans.add(str);
		}
		return ibans;
	}

	static public String trimUrl(String entry) {
		String str = entry.trim();
		str = str.replaceAll("\\p{C}", "");
		if (str.endsWith("/")) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	// Returns the smallest index of any known URL scheme in str, or -1.
	static public int indexOfScheme(String str) {
		int first = str.length();
		for(String scheme : urlSchemes) {
			int index = str.indexOf(scheme);
			if (index != -1) {
				first = Math.min(first, index);
			}
		}
		if (first != str.length()) {
			return first;
		}
		return -1;
	}

	static public HashSet<String> candidateTexts(ArrayList<Candidate> candidates) {
		HashSet<String> out = new HashSet<>();
		for (Candidate candidate : candidates) {
			out.add(candidate.text);
		}
		return out;
	}

	static public long checksumOfSet(Set<String> urls) {
		if (urls.size() == 0) {
			return 0;
		}
		List<String> list = new ArrayList<>(urls);
		// Sorting makes the result independent of set iteration order; an empty set returns 0
		// before any hashing.
		Collections.sort(list);

		CRC32 crc = new CRC32();

		for (String s : list) {
			crc.update(s.getBytes());
		}
		return crc.getValue();
	}

	static public long checksum(String entry) {
		// Null and empty input both return 0.
		if (entry == null || entry.length() == 0) {
			return 0;
		}
		CRC32 crc32 = new CRC32();
		crc32.update(entry.getBytes());
		return crc32.getValue();
	}

	static public int countWords(String entry) {

		if (entry == null || entry.length() == 0) {
			return 0;
		}
		// Default delimiters are space, tab, newline, carriage return and form feed.
		StringTokenizer st = new StringTokenizer(entry);
		return st.countTokens();
	}

	static public DualStringSet extractEntities(Pattern domainPattern,
	                                  Pattern domainLocalPattern,
									  StringMatcher topLevelMatcher,
	                                  String entry) {
		DualStringSet result = new DualStringSet();
		if (entry == null || entry.length() == 0) {
			return result;
		}

		// Each listed value fits in one char, so a plain char replace works; after this step the
		// patterns see ordinary spaces as separators.
		for (int codePoint : invisibleChars) {
			entry = entry.replace((char) codePoint, ' ');
		}

		// This single character becomes a colon followed by a space before any matching.
		entry = entry.replace(String.valueOf((char) 0xFF1A), ": ");

		// IPv6 hits go in through result.add, while domain hits below go in as pairs through
		// addPair.
		Set<String> ipAddresses = extractIpAddresses(entry);
		for(String ip : ipAddresses) {
			result.add(ip);
		}

		Matcher matcher = domainPattern.matcher(entry);

		while (matcher.find()) {
			String sub = matcher.group(3);
			if (sub == null) continue;

			String match = matcher.group(0);
			if (match == null) continue;

			// entity is the full match with the host part swapped for its normalized form;
			// normalizedSub is that form lower-cased and drives the local-host and domain tests.
			String url = normalizeUrl(sub, match);
			String entity = match.replace(sub, url);
			String normalizedSub = url.toLowerCase();

			boolean isLocalHost = isLocalHost(domainLocalPattern, normalizedSub);
			boolean isDomain = !isLocalHost && isDomainCandidate(topLevelMatcher, normalizedSub, entity);

			if (isLocalHost || isDomain) {
				if(!isEmailContext(domainPattern, matcher, entry, entity) || containsUrlScheme(normalizedSub) || containsWww(url)) {

					// Only a plain domain match whose url equals the whole entity is checked for
					// an IBAN-shaped first label; local hosts and matches with extra text are not
					// checked.
					if (!isDomain || !url.equals(entity) || !looksLikeIbanDomain(url)) {
						// The stored original starts at its earliest scheme; the normalized copy
						// also has the host lower-cased and goes through trimUrl.
						String originalTrimmed = trimBeforeScheme(entity);
						String normalizedUrl = trimUrl(originalTrimmed.replace(url, normalizedSub));

						result.addPair(originalTrimmed, normalizedUrl);
					}
				}
			}
		}
		return result;
	}

	static public String stripBeforeScheme(String url) {
		for(String scheme : urlSchemes) {
			if (url.contains(scheme)) {
				return url.substring(url.indexOf(scheme));
			}
		}
		return url;
	}

	static public Set<String> extractAll(Pattern domainPattern, Pattern domainLocalPattern, StringMatcher topLevelMatcher, String entry) {
		// Returns only getValues() of the DualStringSet that extractEntities builds.
		return extractEntities(domainPattern, domainLocalPattern, topLevelMatcher, entry).getValues();
	}

	static public boolean isAdjacent(Candidate lhs, Candidate rhs) {
		// True when rhs begins exactly where lhs ends, for example lhs at 0 with length 9 and rhs
		// at 9.
		return rhs.start == lhs.start + lhs.text.length();
	}

	static public boolean isEmailContext(Pattern domainPattern, Matcher matcher, String entry, String entity) {
		// A slash means a URL, so the match is never treated as an e-mail address.
		if (entity.contains("/")) return false;

		// With exactly one '＠' in the text, it is replaced by '@' and the adjacency test runs on
		// the first domain match of the rewritten text instead of the current match.
		if (countChar(entry, '＠') == 1) {
			entry = entry.replace('＠', '@');
			Matcher m = domainPattern.matcher(entry);
			if (m.find()) {
				return isAdjacentToAt(m, entry);
			}
			return false;
		}
		return isAdjacentToAt(matcher, entry);
	}

	// Check if there is a ':' followed by a hex digit after the candidate
	static public boolean hasPortSuffix(Candidate candidate, String entry) {
		// The guard makes sure both the character at the end offset and the one after it exist.
		// Example: in "[fe80::1]:8080" the candidate at 0 is followed by ':' and then '8', so it
		// is rejected.
		if (entry.length() < candidate.start + candidate.text.length() + 2) return false;

		int index = candidate.start + candidate.text.length();
		return entry.charAt(index) == ':' && isHexDigit(entry.charAt(index + 1));
	}

	// Checks if the first label of the domain looks like an IBAN number.
	static public boolean looksLikeIbanDomain(String url) {
		// Only the first dot-separated label is tested, after upper-casing. Example:
		// "gb12abcd12345612345678.com" gives a 22-character label that matches ibanFullPattern.
		String[] tokens = url.split("\\.");
		if (tokens.length == 0) return false;

		String subdomain = tokens[0].toUpperCase();
		if (!hasIbanLength(subdomain)) return false;

		Matcher matcher = ibanFullPattern.matcher(subdomain);
		return matcher.find();
	}

	static public boolean isLocalHost(Pattern domainLocalPattern, String match) {
		// Strings longer than 15 characters are rejected before any regex work; "localhost" is
		// accepted by exact match, and anything else by find() with the caller's pattern.
		if (match.length() > 15) {
			return false;
		}
		if ("localhost".equals(match)) {
			return true;
		}
		Matcher ipMatcher = domainLocalPattern.matcher(match);
		return ipMatcher.find();
	}
}
