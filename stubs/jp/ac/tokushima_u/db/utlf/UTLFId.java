/*
 * Stand-in for the records system's library (jp.ac.tokushima_u.db.utlf.UTLFId), which no registry serves.
 * A record's id: its local part (e.g. Type=abstract/eid=2-s2.0-85000000001) in a domain (e.g. Scopus.com).
 */
package jp.ac.tokushima_u.db.utlf;

import java.io.Serializable;

public class UTLFId implements Serializable {
	private final String local, domain;
	public UTLFId(String local, String domain) {
		this.local = local;
		this.domain = domain;
	}
	public String getLocal() { return local; }
	@Override
	public String toString() { return local + "@" + domain; }
}
