/*
 * Stand-in for the records system's library (jp.ac.tokushima_u.db.utlf.content.UDict), which no registry serves.
 * A record's content: data items by path.
 */
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UDict {
	private final Map<String,List<Object>> m_items = new LinkedHashMap<>();
	public void add(UPath path, Object item) {
		m_items.computeIfAbsent(path.getString("/"), k -> new ArrayList<>()).add(item);
	}
	/** All data items, the paths in the order they were added. */
	public List<Object> getObjects() {
		List<Object> list = new ArrayList<>();
		m_items.values().forEach(list::addAll);
		return list;
	}
	public <T> List<T> getObjectList(Class<T> type, UPath path) {
		List<T> list = new ArrayList<>();
		for ( Object item : m_items.getOrDefault(path.getString("/"), List.of()) ) {
			if ( type.isInstance(item) ) { list.add(type.cast(item)); }
		}
		return list;
	}
}
