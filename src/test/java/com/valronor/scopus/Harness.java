/*
 * Connection settings and the store's directory come from environment variables, read on each
 * query and when the class loads.
 */
package com.valronor.scopus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** What the tests share: the rows of a query by plain JDBC, the record store, what a call writes to stderr. */
class Harness {
	/**
	 * Read when the class loads; Path.of fails on null, so SCOPUS_STORE must be set.
	 */
	static final Path STORE = Path.of(System.getenv("SCOPUS_STORE"));

	/**
	 * Opens a connection on each call, binds parameters from index 1, and returns every column as
	 * the text getString gives, null kept, so tests compare booleans as "t" or "f" and numbers as
	 * text.
	 */
	static List<List<String>> rows(String sql, Object... parameters) throws Exception {
		try ( Connection c = DriverManager.getConnection(System.getenv("SCOPUS_JDBC_URL"), System.getenv("SCOPUS_JDBC_USER"), System.getenv("SCOPUS_JDBC_PASSWORD"));
				PreparedStatement ps = c.prepareStatement(sql) ) {
			for ( int i = 0; i < parameters.length; i++ ) { ps.setObject(i + 1, parameters[i]); }
			List<List<String>> rows = new ArrayList<>();
			try ( ResultSet rs = ps.executeQuery() ) {
				while ( rs.next() ) {
					List<String> row = new ArrayList<>();
					for ( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ ) { row.add(rs.getString(i)); }
					rows.add(row);
				}
			}
			return rows;
		}
	}

	static String stderrOf(Runnable call) {
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		// System.err is restored in finally, so a failing call does not leave stderr captured.
		try {
			call.run();
		} finally {
			System.setErr(err);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
