/*
 * Stand-in for the records system's host (jp.ac.tokushima_u.db.logistics.Scopus), which no registry serves.
 * The handlers of Scopus ids.
 */
package jp.ac.tokushima_u.db.logistics;

public class Scopus {
	public static final String DOMAIN = "Scopus.com";

	@SuppressWarnings("rawtypes")
	public static class ArticleIdHandler<H> extends Logistics.UTLFIdHandler<ArticleIdHandler,H> {
		public ArticleIdHandler(String name, String pattern, Logistics.UTLFHandlerCreator creator) { super(name, pattern, DOMAIN, creator); }
	}
	@SuppressWarnings("rawtypes")
	public static class SerialIdHandler<H> extends Logistics.UTLFIdHandler<SerialIdHandler,H> {
		public SerialIdHandler(String name, String pattern, Logistics.UTLFHandlerCreator creator) { super(name, pattern, DOMAIN, creator); }
	}
	public static class AuthorIdHandler extends Logistics.IdHandler<AuthorIdHandler> {
		public AuthorIdHandler(String name, String pattern) { super(name, pattern, DOMAIN); }
	}
	public static class AffiliationIdHandler extends Logistics.IdHandler<AffiliationIdHandler> {
		public AffiliationIdHandler(String name, String pattern) { super(name, pattern, DOMAIN); }
	}
}
