/*
 * Stand-in for the records system's host (jp.ac.tokushima_u.db.logistics.orcid.ID), which no registry serves.
 */
package jp.ac.tokushima_u.db.logistics.orcid;

import jp.ac.tokushima_u.db.logistics.ORCID;

public class ID {
	public static final ORCID.IDHandler idHandler = new ORCID.IDHandler("ORCID", "$1");
}
