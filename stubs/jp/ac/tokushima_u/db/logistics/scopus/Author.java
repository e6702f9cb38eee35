/*
 * Stand-in for the records system's host (jp.ac.tokushima_u.db.logistics.scopus.Author), which no registry serves.
 */
package jp.ac.tokushima_u.db.logistics.scopus;

import jp.ac.tokushima_u.db.logistics.Scopus;

public class Author {
	public static final Scopus.AuthorIdHandler idHandler = new Scopus.AuthorIdHandler("Author", "auid=$1");
}
