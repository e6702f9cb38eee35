/*
 * Stand-in for the records system's library (jp.ac.tokushima_u.db.common.IOUtility), which no registry serves.
 */
package jp.ac.tokushima_u.db.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class IOUtility {
	public static final Charset CS_UTF8 = StandardCharsets.UTF_8;
}
