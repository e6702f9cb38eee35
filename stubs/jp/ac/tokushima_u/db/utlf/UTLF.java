/*
 * Stand-in for the records system's library (jp.ac.tokushima_u.db.utlf.UTLF), which no registry serves.
 * One record: its id, its timestamp and its content (see logistics.Logistics.resolveUTLF, which reads it).
 */
package jp.ac.tokushima_u.db.utlf;

import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class UTLF {
	private final UTLFId id;
	private final long timestamp;
	private final UDict content;
	public UTLF(UTLFId id, long timestamp, UDict content) {
		this.id = id;
		this.timestamp = timestamp;
		this.content = content;
	}
	public UTLFId getID() { return id; }
	public long getTimestamp() { return timestamp; }
	public UDict getContentDict() { return content; }
	/** The data items of the given class at the path. */
	public <T> List<T> getObjectList(Class<T> type, UPath path) { return content.getObjectList(type, path); }
}
