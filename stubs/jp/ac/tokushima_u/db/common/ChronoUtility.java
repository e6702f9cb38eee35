/*
 * Stand-in for the records system's library (jp.ac.tokushima_u.db.common.ChronoUtility), which no registry serves.
 * Written from the calls of the handlers in com.valronor.scopus.
 */
package jp.ac.tokushima_u.db.common;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class ChronoUtility {
	/** An ISO 8601 date and time; a date alone (as Scopus gives cover dates, 2019-03-31) is the start of that day here. */
	public static ZonedDateTime ISO8601toDateTime(String text) {
		text = text.trim();
		if ( text.length() == 10 ) { return LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()); }
		return ZonedDateTime.parse(text);
	}
}
