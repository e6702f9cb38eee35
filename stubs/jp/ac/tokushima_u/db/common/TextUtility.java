/*
 * Stand-in for the records system's library (jp.ac.tokushima_u.db.common.TextUtility), which no registry serves.
 * Written from the calls of the handlers in com.valronor.scopus.
 */
package jp.ac.tokushima_u.db.common;

public class TextUtility {
	/** Not null and not blank. */
	public static boolean textIsValid(CharSequence text) {
		return text != null && !text.toString().isBlank();
	}
	/** Runs of white space and line breaks become one space; the ends are trimmed. */
	public static String textToOneLine(CharSequence text) {
		return text == null ? null : text.toString().replaceAll("\\s+", " ").trim();
	}
	/** All white space removed. */
	public static String textToOneWord(String text) {
		return text == null ? null : text.replaceAll("\\s+", "");
	}
	/** The number the text gives, 0 when it gives none. */
	public static int textToInteger(String text) {
		try {
			return textIsValid(text) ? Integer.parseInt(text.trim()) : 0;
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
