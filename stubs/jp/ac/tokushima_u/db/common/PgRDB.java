/*
 * Stand-in for the records system's library (jp.ac.tokushima_u.db.common.PgRDB), which no registry serves.
 * Written from the calls of the handlers in com.valronor.scopus: pieces of PostgreSQL statements whose values
 * are bound as JDBC parameters (see logistics.ExtRDBCluster, which runs them).
 */
package jp.ac.tokushima_u.db.common;

import java.util.ArrayList;
import java.util.List;

public class PgRDB {
	public interface SQLText {
		String toSQL();
	}

	/** A part of a statement with the values of its parameters. */
	public interface SQLPhrase extends SQLText {
		default List<Object> parameters() { return List.of(); }
	}

	public static class Column implements SQLText {
		private final String name, sqlType;
		private final boolean notNull;
		public Column(String name) { this(name, "text"); }
		public Column(String name, String sqlType) { this(name, sqlType, false); }
		private Column(String name, String sqlType, boolean notNull) {
			this.name = name;
			this.sqlType = sqlType;
			this.notNull = notNull;
		}
		public Column notNull() { return new Column(name, sqlType, true); }
		@Override
		public String toSQL() { return "\"" + name + "\""; }
		/** The column's definition in CREATE TABLE. */
		public String definition() { return toSQL() + " " + sqlType + (notNull ? " NOT NULL" : ""); }

		public Value createValue(String text) { return new Value(this, convert(text)); }
		public Value createValue(int number) { return createValue(Integer.toString(number)); }
		public Value createValue(boolean truth) { return createValue(truth ? "t" : "f"); }
		public Condition eq(String text) { return new Condition(toSQL() + " = ?", convert(text)); }

		/** The text as the column's type holds it; null for null, blank or unreadable text. */
		private Object convert(String text) {
			if ( !TextUtility.textIsValid(text) ) { return null; }
			text = text.trim();
			try {
				switch ( sqlType ) {
				case "integer":				return Integer.valueOf(text);
				case "double precision":	return Double.valueOf(text);
				case "boolean":				return "t".equals(text) || Boolean.parseBoolean(text);
				default:					return text;
				}
			} catch (NumberFormatException ex) {
				return null;
			}
		}
	}

	public static class Value {
		public final Column column;
		public final Object value;
		Value(Column column, Object value) {
			this.column = column;
			this.value = value;
		}
	}

	public static class Condition implements SQLPhrase {
		private final String sql;
		private final Object parameter;
		Condition(String sql, Object parameter) {
			this.sql = sql;
			this.parameter = parameter;
		}
		@Override
		public String toSQL() { return sql; }
		@Override
		public List<Object> parameters() {
			List<Object> list = new ArrayList<>();
			list.add(parameter);
			return list;
		}
	}

	public static class Fields implements SQLPhrase {
		private final SQLText[] fields;
		public Fields(SQLText... fields) { this.fields = fields; }
		@Override
		public String toSQL() {
			List<String> list = new ArrayList<>();
			for ( SQLText field : fields ) { list.add(field.toSQL()); }
			return "SELECT " + String.join(", ", list);
		}
	}

	public static class From implements SQLPhrase {
		private final String table;
		public From(String table) { this.table = table; }
		@Override
		public String toSQL() { return "FROM " + table; }
	}

	public static class Where implements SQLPhrase {
		private final Condition condition;
		public Where(Condition condition) { this.condition = condition; }
		@Override
		public String toSQL() { return "WHERE " + condition.toSQL(); }
		@Override
		public List<Object> parameters() { return condition.parameters(); }
	}
}
