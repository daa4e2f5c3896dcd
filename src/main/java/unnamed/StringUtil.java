package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * String helpers that CLDC lacks.
 */
public final class StringUtil {

	/**
	 * The inverse of RecordStoreWrapper.join: empty pieces, also a trailing one, are kept, so
	 * "a||" split at '|' gives "a", "", "".
	 */
	public static String[] split(String s, char delimiter) {
		Vector pieces = new Vector();
		int start = 0;
		int index;
		// Each delimiter ends a piece and the tail is always added, so n delimiters give n + 1
		// pieces.
		while ((index = s.indexOf(delimiter, start)) >= 0) {
			pieces.addElement(s.substring(start, index));
			start = index + 1;
		}
		pieces.addElement(s.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	/**
	 * Pieces are trimmed; an empty string gives one empty piece.
	 */
	public static Vector splitToVector(String s, String delimiter) {
		Vector pieces = new Vector();
		int start = 0;
		int index;
		while ((index = s.indexOf(delimiter, start)) >= 0) {
			pieces.addElement(s.substring(start, index).trim());
			// The search resumes past the whole delimiter. For example, "a , b" split at "," gives
			// "a" and "b".
			start = index + delimiter.length();
		}
		pieces.addElement(s.substring(start).trim());
		return pieces;
	}

	public static String replaceAll(String s, String from, String to) {
		// from must not be empty; an empty from would match at start forever and the loop would
		// never end.
		int index = s.indexOf(from);
		if (index < 0) {
			return s;
		}
		StringBuffer buffer = new StringBuffer();
		int start = 0;
		while (index >= 0) {
			buffer.append(s.substring(start, index)).append(to);
			start = index + from.length();
			index = s.indexOf(from, start);
		}
		return buffer.append(s.substring(start)).toString();
	}

	/**
	 * Form encoding of the UTF-8 bytes: letters, digits and "-_.*" stay, a space becomes '+',
	 * every other byte %XX. Null gives "".
	 */
	public static String encodeUrl(String s) {
		if (s == null) {
			return "";
		}
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The default charset is used only if UTF-8 is unavailable.
			bytes = s.getBytes();
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; ++i) {
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*') {
				buffer.append((char) b);
			} else if (b == ' ') {
				buffer.append('+');
			} else {
				// This writes upper-case hex of the unsigned byte. For example, 0xE4 gives "%E4".
				buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return buffer.toString();
	}

	/**
	 * Breaks text into lines no wider than firstWidth (first line) or width (the others). A line
	 * breaks at '\n', at the last space when a Latin word would not fit, else anywhere (CJK).
	 */
	public static String[] wrapText(String text, Font font, int firstWidth, int width) {
		Vector lines = new Vector();
		int start = 0;
		int space = -1;
		int limit = firstWidth;
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				space = -1;
				limit = width;
			} else if (i > start && font.substringWidth(text, start, i - start + 1) > limit) {
				// Only non-space characters below U+2E80 go back to the last space. A space or CJK
				// character breaks right at i.
				if (c != ' ' && c < '\u2e80' && space > start) {
					i = space;
				}
				lines.addElement(text.substring(start, i));
				// A space at the break is dropped. Otherwise character i starts the next line.
				start = (text.charAt(i) == ' ') ? i + 1 : i;
				// start - 1 is used because the loop's ++i resumes at start.
				i = start - 1;
				space = -1;
				limit = width;
			} else if (c == ' ') {
				space = i;
			}
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
