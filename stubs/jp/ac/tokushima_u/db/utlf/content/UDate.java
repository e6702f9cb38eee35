/*
 * Stand-in for the records system's library (jp.ac.tokushima_u.db.utlf.content.UDate), which no registry serves.
 */
package jp.ac.tokushima_u.db.utlf.content;

import java.time.LocalDate;

public class UDate {
	private final LocalDate date;
	/** An ISO 8601 date, e.g. 2019-03-31. */
	public UDate(String text) { date = LocalDate.parse(text.trim()); }
	@Override
	public String toString() { return date.toString(); }
}
