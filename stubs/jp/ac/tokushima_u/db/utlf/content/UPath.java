/*
 * Stand-in for the records system's library (jp.ac.tokushima_u.db.utlf.content.UPath), which no registry serves.
 * A path in a record's content: names separated by '/'; the empty path is the root.
 */
package jp.ac.tokushima_u.db.utlf.content;

import java.util.List;

public class UPath {
	private final List<String> names;
	public UPath(String path) { names = path.isEmpty() ? List.of() : List.of(path.split("/")); }
	public String getString(String separator) { return String.join(separator, names); }
}
