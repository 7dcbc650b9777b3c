package com.palmergames.townymap;

import java.util.List;
import java.util.function.Predicate;

/**
 * Finds the name of the player who sent a chat line.
 *
 * <p>The line is searched without its colour codes, and the position found is
 * mapped back to the pieces of the line as they were given.
 */
final class ChatNames {

	/**
	 * The name may end up to this many non-name characters before a colon, as in "[Steve] : hi".
	 */
	private static final int MAX_GAP = 3;
	/**
	 * Only this many colons are tried, so a name-like word before a later colon in the message is
	 * not taken for the sender.
	 */
	private static final int MAX_COLONS = 3;

	private ChatNames() {
	}

	/**
	 * @param parts     the pieces of the line, which may hold colour codes
	 * @param isPlayer  the check for whether a name is a player
	 * @return the index of the piece holding the name, the index of the name's
	 *         first character in it and the index after its last one, or null
	 *         if no name was found or it spans more than one piece
	 */
	static int[] locate(List<String> parts, Predicate<String> isPlayer) {
		StringBuilder plain = new StringBuilder();
		int length = 0;
		for (String part : parts)
			length += part.length();
		// Each plain character's part and index within it are recorded; these arrays are sized to
		// the full length because the plain text is never longer.
		int[] partOf = new int[length];
		int[] indexOf = new int[length];
		for (int p = 0; p < parts.size(); p++) {
			String part = parts.get(p);
			for (int i = 0; i < part.length(); i++) {
				// A '§' and the character after it are a colour code and both are skipped; a '§'
				// that ends a part is kept as text.
				if (part.charAt(i) == '§' && i + 1 < part.length()) {
					i++;
					continue;
				}
				partOf[plain.length()] = p;
				indexOf[plain.length()] = i;
				plain.append(part.charAt(i));
			}
		}

		int[] name = sender(plain.toString(), isPlayer);
		if (name == null)
			return null;

		int part = partOf[name[0]];
		// name[1] is exclusive, so name[1] - 1 is the last character; a name whose first and last
		// characters lie in different parts is rejected.
		if (partOf[name[1] - 1] != part)
			return null;
		return new int[] { part, indexOf[name[0]], indexOf[name[1] - 1] + 1 };
	}

	/**
	 * Finds the sender's name in a chat line given without formatting, either
	 * in &lt; &gt; at the start or in front of one of the first colons.
	 *
	 * @param plain     the line with no colour codes
	 * @param isPlayer  the check for whether a name is a player
	 * @return the index of the name's first character and the index after its
	 *         last one, or null if there is none
	 */
	static int[] sender(String plain, Predicate<String> isPlayer) {
		// A name in < > in front of the message.
		if (plain.startsWith("<")) {
			int close = plain.indexOf('>');
			// Must be above 1 so "<>" with nothing inside is not tested as a name.
			if (close > 1) {
				String name = plain.substring(1, close);
				if (isPlayer.test(name))
					return new int[] { 1, close };
			}
		}

		int colon = -1;
		for (int tries = 0; tries < MAX_COLONS; tries++) {
			colon = plain.indexOf(':', colon + 1);
			if (colon < 0)
				return null;
			int end = colon;
			// Steps back over at most MAX_GAP characters, so end can reach colon - 3 but no
			// further.
			while (end > 0 && colon - end < MAX_GAP && !isNameChar(plain.charAt(end - 1)))
				end--;
			int start = end;
			while (start > 0 && isNameChar(plain.charAt(start - 1)))
				start--;
			if (start < end && isPlayer.test(plain.substring(start, end)))
				return new int[] { start, end };
		}
		return null;
	}

	/**
	 * Returns the colour and styles in effect at the end of a text, so that
	 * they can be put back in front of what follows it.
	 *
	 * <p>A colour code or reset drops the styles that came before it; a style
	 * code is added to the ones already in effect.
	 */
	static String formatAtEnd(String text) {
		String format = "";
		for (int i = 0; i + 1 < text.length(); i++) {
			if (text.charAt(i) != '§')
				continue;
			// The pre-increment consumes the code character so it is not read again; the loop
			// bound guarantees it exists.
			char code = Character.toLowerCase(text.charAt(++i));
			// Colours 0-9 and a-f and reset r replace everything before them; styles k-o are
			// appended; other codes are ignored.
			if (code >= '0' && code <= '9' || code >= 'a' && code <= 'f' || code == 'r')
				format = "§" + code;
			else if (code >= 'k' && code <= 'o')
				format += "§" + code;
		}
		return format;
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}
}
