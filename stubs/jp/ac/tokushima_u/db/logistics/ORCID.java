/*
 * Stand-in for the records system's host (jp.ac.tokushima_u.db.logistics.ORCID), which no registry serves.
 */
package jp.ac.tokushima_u.db.logistics;

public class ORCID {
	public static class IDHandler extends Logistics.IdHandler<IDHandler> {
		public IDHandler(String name, String pattern) { super(name, pattern, "orcid.org"); }
	}
}
