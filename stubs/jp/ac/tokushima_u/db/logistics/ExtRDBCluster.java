/*
 * Stand-in for the records system's host (jp.ac.tokushima_u.db.logistics.ExtRDBCluster), which no registry serves.
 * The external database: one PostgreSQL reached through JDBC (settings SCOPUS_JDBC_URL, _USER, _PASSWORD).
 */
package jp.ac.tokushima_u.db.logistics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB.SQLPhrase;

public class ExtRDBCluster<D> {
	/** A statement with the values of its parameters. */
	public record Statement(String sql, List<Object> parameters) {}

	private final String url, user, password;
	private Connection connection;
	public ExtRDBCluster(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}
	private Connection connection() throws SQLException {
		if ( connection == null || connection.isClosed() ) { connection = DriverManager.getConnection(url, user, password); }
		return connection;
	}
	private PreparedStatement prepare(Statement statement) throws SQLException {
		PreparedStatement ps = connection().prepareStatement(statement.sql());
		int n = 0;
		for ( Object parameter : statement.parameters() ) {
			if ( parameter == null ) { ps.setNull(++n, Types.NULL); }
			else { ps.setObject(++n, parameter); }
		}
		return ps;
	}

	/** Runs the statements in one transaction. */
	public synchronized void execute(List<Statement> statements) throws SQLException {
		Connection c = connection();
		c.setAutoCommit(false);
		try {
			for ( Statement statement : statements ) {
				try ( PreparedStatement ps = prepare(statement) ) { ps.executeUpdate(); }
			}
			c.commit();
		} catch (SQLException ex) {
			c.rollback();
			throw ex;
		} finally {
			c.setAutoCommit(true);
		}
	}

	/** The rows of the query that the phrases make, each value as text (booleans as "t"/"f"). */
	public synchronized List<List<String>> select(SQLPhrase[] phrases) throws SQLException {
		StringBuilder sql = new StringBuilder();
		List<Object> parameters = new ArrayList<>();
		for ( SQLPhrase phrase : phrases ) {
			sql.append(phrase.toSQL()).append(' ');
			parameters.addAll(phrase.parameters());
		}
		List<List<String>> rows = new ArrayList<>();
		try ( PreparedStatement ps = prepare(new Statement(sql.toString(), parameters)); ResultSet rs = ps.executeQuery() ) {
			int columns = rs.getMetaData().getColumnCount();
			while ( rs.next() ) {
				List<String> row = new ArrayList<>();
				for ( int i = 1; i <= columns; i++ ) {
					int type = rs.getMetaData().getColumnType(i);
					if ( type == Types.BOOLEAN || type == Types.BIT ) {
						boolean b = rs.getBoolean(i);
						row.add(rs.wasNull() ? null : b ? "t" : "f");
					} else {
						row.add(rs.getString(i));
					}
				}
				rows.add(row);
			}
		}
		return rows;
	}
	/** The first column of each row. */
	public List<String> select1(SQLPhrase[] phrases) throws SQLException {
		List<String> list = new ArrayList<>();
		for ( List<String> row : select(phrases) ) { list.add(row.get(0)); }
		return list;
	}
}
