/*
 * Stand-in for the records system's host (jp.ac.tokushima_u.db.logistics.scopus.eid), which no registry serves.
 */
package jp.ac.tokushima_u.db.logistics.scopus;

import jp.ac.tokushima_u.db.logistics.Scopus;

public class eid {
	public static final Scopus.ArticleIdHandler<eid> idHandler = new Scopus.ArticleIdHandler<>("eid", "eid=$1", null);
}
