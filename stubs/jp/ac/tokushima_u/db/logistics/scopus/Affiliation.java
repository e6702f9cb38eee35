/*
 * Stand-in for the records system's host (jp.ac.tokushima_u.db.logistics.scopus.Affiliation), which no registry serves.
 */
package jp.ac.tokushima_u.db.logistics.scopus;

import jp.ac.tokushima_u.db.logistics.Scopus;

public class Affiliation {
	public static final Scopus.AffiliationIdHandler idHandler = new Scopus.AffiliationIdHandler("Affiliation", "afid=$1");
}
