/*
 * Stand-in for the records system's host (jp.ac.tokushima_u.db.logistics.Logistics), which no registry serves.
 * Written from the calls of the handlers in com.valronor.scopus: settings, the record store, ids and their
 * handlers, and the cluster of the external database.
 */
package jp.ac.tokushima_u.db.logistics;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;

public class Logistics {
	/** A setting from the environment (see README), or its default. */
	public static String setting(String name, String defaultValue) {
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	public static ExtRDBCluster<ExtRDB> extrdbCluster = new ExtRDBCluster<>(
			setting("SCOPUS_JDBC_URL", "jdbc:postgresql://localhost/scopus"),
			setting("SCOPUS_JDBC_USER", "postgres"),
			setting("SCOPUS_JDBC_PASSWORD", ""));

	/** The writer given, or one to standard error. */
	public static PrintWriter validateLogger(PrintWriter log) {
		return log != null ? log : new PrintWriter(new OutputStreamWriter(System.err, IOUtility.CS_UTF8), true);
	}

	/**
	 * The record from the store folder (setting SCOPUS_STORE): the record whose local part is L is STORE/L;
	 * a file is one data item, a folder holds one data item per file, at the path of the file's name.
	 * Null when there is no such record.
	 */
	public static UTLF resolveUTLF(UTLFId id) {
		File file = new File(setting("SCOPUS_STORE", "store"), id.getLocal());
		File[] files = file.isDirectory() ? file.listFiles(File::isFile) : new File[] { file };
		Arrays.sort(files);
		UDict dict = new UDict();
		try {
			for ( File f : files ) {
				if ( !f.isFile() ) { return null; }
				dict.add(new UPath(f.equals(file) ? "" : f.getName()), new UData(Files.readAllBytes(f.toPath())));
			}
		} catch (IOException ex) {
			System.err.println("Logistics.resolveUTLF: " + id + ": " + ex);
			return null;
		}
		return new UTLF(id, file.lastModified(), dict);
	}
	public static long getUTLFTimestamp(UTLF u) { return u.getTimestamp(); }
	/** The texts of the record's data items. */
	public static String getUTLFDataAsString(UTLF u, Charset cs) {
		StringBuilder sb = new StringBuilder();
		for ( Object item : u.getContentDict().getObjects() ) {
			if ( item instanceof UData ) { sb.append(new String(((UData)item).getData(), cs)); }
		}
		return sb.toString();
	}

	public static boolean isValid(Id<?> id) { return id != null; }

	/** An id that its handler accepted; H names the kind of handler. */
	public static class Id<H> extends UTLFId {
		private final String[] localIds;
		Id(String local, String domain, String[] localIds) {
			super(local, domain);
			this.localIds = localIds;
		}
		/** What stands at $n of the handler's pattern. */
		public String getLocalId(int n) { return localIds[n - 1]; }
	}

	/** Ids whose local part matches a pattern such as Type=abstract/eid=$1. */
	public static class IdHandler<K> implements Serializable {
		protected final String name, pattern, domain;
		private final Pattern regex;
		public IdHandler(String name, String pattern, String domain) {
			this.name = name;
			this.pattern = pattern;
			this.domain = domain;
			List<String> parts = new ArrayList<>();
			for ( String literal : pattern.split("\\$\\d", -1) ) { parts.add(Pattern.quote(literal)); }
			regex = Pattern.compile(String.join("([^/]+)", parts));
		}
		/** The id, or null (not valid) when the whole local part does not match the pattern. */
		public Id<K> createId(UTLFId utlfId) {
			Matcher m = regex.matcher(utlfId.getLocal());
			if ( !m.matches() ) { return null; }
			String[] localIds = new String[m.groupCount()];
			for ( int i = 0; i < localIds.length; i++ ) { localIds[i] = m.group(i + 1); }
			return new Id<>(utlfId.getLocal(), domain, localIds);
		}
		/** The id of a bare key. */
		public Id<K> createId(String key) { return createId(new UTLFId(pattern.replace("$1", key), domain)); }
	}

	public interface UTLFHandlerCreator {
		Object create(UTLF u, PrintWriter log);
	}

	/** Id handlers whose records have a handler of class H. */
	public static class UTLFIdHandler<K,H> extends IdHandler<K> {
		private final UTLFHandlerCreator creator;
		public UTLFIdHandler(String name, String pattern, String domain, UTLFHandlerCreator creator) {
			super(name, pattern, domain);
			this.creator = creator;
		}
		/** The handler of the id's record, or null with a message when there is no such record. */
		@SuppressWarnings("unchecked")
		public H resolveAndCreateUTLFHandler(Id<K> id, PrintWriter log) {
			log = validateLogger(log);
			UTLF u = resolveUTLF(id);
			if ( u == null ) {
				log.println(name + ": no record " + id);
				log.flush();
				return null;
			}
			return (H)creator.create(u, log);
		}
	}
}
