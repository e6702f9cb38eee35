/*
 * Stand-in for the records system's host (jp.ac.tokushima_u.db.logistics.ExtRDB), which no registry serves.
 * Tables of the external database that handlers fill: each row gets an age (distinct on every row) and the
 * time its record was retrieved (retr, milliseconds since the epoch); writes wait for flush().
 */
package jp.ac.tokushima_u.db.logistics;

import java.io.PrintStream;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB.Column;
import jp.ac.tokushima_u.db.common.PgRDB.Fields;
import jp.ac.tokushima_u.db.common.PgRDB.SQLPhrase;
import jp.ac.tokushima_u.db.common.PgRDB.Value;
import jp.ac.tokushima_u.db.common.PgRDB.Where;
import jp.ac.tokushima_u.db.common.TextUtility;

public class ExtRDB {
	public static final Column c_age = new Column("age", "bigserial"), c_retr = new Column("retr", "bigint");

	public static void printSQLError(PrintStream out, String where, SQLException ex) {
		for ( SQLException e = ex; e != null; e = e.getNextException() ) { out.println(where + ": " + e.getMessage()); }
	}

	public static class CommonValues {
		/** When the row's record was retrieved. */
		public Instant retrieved;
		public void setRetrieved(String millis) {
			retrieved = TextUtility.textIsValid(millis) ? Instant.ofEpochMilli(Long.parseLong(millis.trim())) : null;
		}
	}

	public static class ExtRDBTable {
		private final String table;
		private final Column[] columns;
		private ExtRDBCluster<ExtRDB> cluster;
		private final List<ExtRDBCluster.Statement> l_pending = new ArrayList<>();
		public ExtRDBTable(String table, Column... columns) {
			this.table = table;
			this.columns = columns;
		}
		public String getTable() { return table; }

		private boolean run(String sql) {
			try {
				cluster.execute(List.of(new ExtRDBCluster.Statement(sql, List.of())));
				return true;
			} catch (SQLException ex) {
				printSQLError(System.err, table, ex);
				return false;
			}
		}
		/** Creates the table (dropped first when renew) when it is missing; true when it created it. */
		public boolean create(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
			this.cluster = cluster;
			if ( renew && !run("DROP TABLE IF EXISTS " + table) ) { return false; }
			try {
				if ( cluster.select1(new SQLPhrase[] { new Fields(() -> "to_regclass('" + table + "')::text") }).get(0) != null ) { return false; }
			} catch (SQLException ex) {
				printSQLError(System.err, table, ex);
				return false;
			}
			List<String> definitions = new ArrayList<>();
			for ( Column column : columns ) { definitions.add(column.definition()); }
			definitions.add(c_age.definition());
			definitions.add(c_retr.definition());
			return run("CREATE TABLE " + table + " (" + String.join(", ", definitions) + ")");
		}
		/** The index's name. */
		public String createIndex(Column column, boolean unique) { return createIndex(unique, column); }
		public String createIndex(boolean unique, Column... columns) {
			List<String> names = new ArrayList<>(), sqls = new ArrayList<>();
			for ( Column column : columns ) {
				names.add(column.toSQL().replace("\"", ""));
				sqls.add(column.toSQL());
			}
			String index = table + "_" + String.join("_", names) + "_idx";
			run("CREATE " + (unique ? "UNIQUE " : "") + "INDEX IF NOT EXISTS " + index + " ON " + table + " (" + String.join(", ", sqls) + ")");
			return index;
		}
		public void setReplicaIdentity(String index) {
			run("ALTER TABLE " + table + " REPLICA IDENTITY USING INDEX " + index);
		}

		public void delete(Where where) {
			l_pending.add(new ExtRDBCluster.Statement("DELETE FROM " + table + " " + where.toSQL(), where.parameters()));
		}
		/** Deletes the rows where, then inserts the values as one row (none when the list is empty). */
		public void deleteAndInsert(long retr, Where where, List<Value> values) {
			deleteAndMultipleInsert(retr, where, values.isEmpty() ? List.of() : Collections.singletonList(values));
		}
		public void deleteAndMultipleInsert(long retr, Where where, List<? extends List<Value>> rows) {
			delete(where);
			for ( List<Value> row : rows ) {
				List<String> names = new ArrayList<>(), marks = new ArrayList<>();
				List<Object> parameters = new ArrayList<>();
				for ( Value value : row ) {
					names.add(value.column.toSQL());
					marks.add("?");
					parameters.add(value.value);
				}
				names.add(c_retr.toSQL());
				marks.add("?");
				parameters.add(retr);
				l_pending.add(new ExtRDBCluster.Statement("INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", marks) + ")", parameters));
			}
		}
		/** Runs the waiting writes in one transaction. */
		public void flush() {
			if ( l_pending.isEmpty() ) { return; }
			try {
				cluster.execute(l_pending);
			} catch (SQLException ex) {
				printSQLError(System.err, table + ".flush", ex);
			} finally {
				l_pending.clear();
			}
		}
	}
}
