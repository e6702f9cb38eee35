/*
 * Parses one Scopus search-results XML document held in a UTLF record and exposes its single
 * entry's bibliographic fields, then mirrors that entry into three relational tables. The
 * constructor walks the root element with a retriever tree: the entry retriever fills
 * SCOPUS_Entry, whose list retrievers build Affiliation and Author objects, and availability
 * depends on a valid eid. extrdbUpdate first stores the raw content, then parses the record and
 * writes one article row plus author rows, each batch keyed by eid. extrdbCreateTable must have
 * set up the tables before updates. extrdbDelete removes an eid from all three tables, extrdb
 * flushes them, and extrdbGetDate reads the stored cover date back.
 */
package com.valronor.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB.Column;
import jp.ac.tokushima_u.db.common.PgRDB.Fields;
import jp.ac.tokushima_u.db.common.PgRDB.From;
import jp.ac.tokushima_u.db.common.PgRDB.SQLPhrase;
import jp.ac.tokushima_u.db.common.PgRDB.Value;
import jp.ac.tokushima_u.db.common.PgRDB.Where;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLIntegerRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLListRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLRetrCtxt;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLUniversalRetriever;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB.ExtRDBTable;
import jp.ac.tokushima_u.db.logistics.ExtRDBCluster;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Logistics.Id;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.Scopus.ArticleIdHandler;
import jp.ac.tokushima_u.db.logistics.scopus.Common;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.content.UDate;

public class Article extends Common implements Serializable {
	/**
	 * The intersection cast makes the Article::new method reference Serializable as well as a
	 * UTLFHandlerCreator, so the handler can itself be serialized; "eid=$1" is the id pattern
	 * handed to ArticleIdHandler.
	 */
	public static final Scopus.ArticleIdHandler<Article> idHandler = new Scopus.ArticleIdHandler<>("Article", "eid=$1", (Logistics.UTLFHandlerCreator & Serializable) Article::new);
	
	public boolean isAvailable() {
		return available;
	}
	/**
	 * Stays false when the root element is missing, because the constructor returns early, or when
	 * the parsed entry has no valid eid.
	 */
	private boolean available = false;
	public SCOPUS_Entry entry = new SCOPUS_Entry();
	public Article(UTLF u) { this(u, null); }
	public Article(UTLF u, PrintWriter log) {
		// The assignment to log runs inside the super call, so the XMLRetrCtxt built below
		// receives the validated logger rather than a possibly null argument.
		super(u.getContentDict(),"<","search-results",log = Logistics.validateLogger(log));
		// With no root element, entry stays as freshly built empty retrievers and available stays
		// false.
		if ( rootElement == null ) { return; }
		XMLRetrCtxt ctx = new XMLRetrCtxt(rootElement, log);
		// Names paired with null have no target in this object; only the entry element feeds a
		// field, namely the entry retriever.
		new XMLUniversalRetriever()
		.addAttributeRetriever("xmlns",							null)
		.addAttributeRetriever("xmlns:atom",					null)
		.addAttributeRetriever("xmlns:cto",						null)
		.addAttributeRetriever("xmlns:dc",						null)
		.addAttributeRetriever("xmlns:opensearch",				null)
		.addAttributeRetriever("xmlns:prism",					null)
		.addNodeRetriever(		"opensearch:totalResults",		null)
		.addNodeRetriever(		"opensearch:searchIndex",		null)
		.addNodeRetriever(		"opensearch:startIndex",		null)
		.addNodeRetriever(		"opensearch:itemsPerPage",		null)
		.addNodeRetriever(		"opensearch:Query",				null)
		.addNodeRetriever(		"link",							null)
		.addNodeRetriever(		"entry",						entry)
		.retrieve(rootElement, ctx);
		// The eid is the one field required for availability; other fields may be empty even when
		// this is true.
		available = entry.eid.hasValidText();
		// Parsed values now live in entry, so this object stops referring to the XML tree.
		rootElement = null;
	}

	public boolean hasBeenRetracted(){
		// Retraction is judged only from subtypeDescription, compared case-insensitively; an
		// absent text makes equalsIgnoreCase return false.
		String txt = entry.subtypeDescription.getText();
		return "Retracted".equalsIgnoreCase(txt);
	}
	
	/**
	 * Each field receives the text of the matching child of one entry element, and the instance
	 * initializer below binds element names to fields as each object is built.
	 */
	public static class SCOPUS_Entry extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public 			SCOPUS_Text						url				= new SCOPUS_Text();
		public 			SCOPUS_Text						identifier		= new SCOPUS_Text();
		public			SCOPUS_Text						eid				= new SCOPUS_Text();
		public			SCOPUS_Text						title			= new SCOPUS_Text();
		public			SCOPUS_Text						publicationName	= new SCOPUS_Text();
		public 			SCOPUS_Text						issn			= new SCOPUS_Text();
		public			SCOPUS_Text						eIssn			= new SCOPUS_Text();
		public			SCOPUS_Text						volume			= new SCOPUS_Text();
		public 			SCOPUS_Text						issue			= new SCOPUS_Text();
		public 			SCOPUS_Text						pageRange		= new SCOPUS_Text();
		public 			SCOPUS_Text						coverDate		= new SCOPUS_Text();
		public 			SCOPUS_Text						doi				= new SCOPUS_Text();
		public 			XMLIntegerRetriever<XMLRetrCtxt>citedbyCount	= new XMLIntegerRetriever<XMLRetrCtxt>(-1);
		public 			SCOPUS_Text						pmid			= new SCOPUS_Text();
		public			SCOPUS_Text						aggregationType	= new SCOPUS_Text();
		public 			SCOPUS_Text						subtype			= new SCOPUS_Text();
		public 			SCOPUS_Text						subtypeDescription	= new SCOPUS_Text();
		public 			SCOPUS_Integer					authorCount		= new SCOPUS_Integer();
		public 			SCOPUS_Text						sourceId		= new SCOPUS_Text();
		public 			SCOPUS_Text						fundNo			= new SCOPUS_Text();
		public 			SCOPUS_Text						openaccessFlag	= new SCOPUS_Text();
		/**
		 * List retrievers create a new element through the given constructor reference for each
		 * repeated child, so every ISBN, affiliation and author becomes its own object.
		 */
		public 			XMLListRetriever<SCOPUS_Text,XMLRetrCtxt>	l_isbn			= new XMLListRetriever<SCOPUS_Text,XMLRetrCtxt>(SCOPUS_Text::new);
		public 			XMLListRetriever<Affiliation,XMLRetrCtxt>	l_affiliations	= new XMLListRetriever<Affiliation,XMLRetrCtxt>(Affiliation::new);
		public 			XMLListRetriever<Author,XMLRetrCtxt>		l_authors		= new XMLListRetriever<Author,XMLRetrCtxt>(Author::new);
		{
			addNodeRetriever("link",			null);
			addNodeRetriever("prism:url",		url);
			addNodeRetriever("dc:identifier",	identifier);
			addNodeRetriever("eid",				eid);
			addNodeRetriever("pii",				null);
			addNodeRetriever("dc:title",		title);
			addNodeRetriever("dc:creator",		null);
			addNodeRetriever("prism:publicationName",publicationName);
			addNodeRetriever("prism:issn",		issn);
			addNodeRetriever("prism:eIssn",		eIssn);
			addNodeRetriever("prism:isbn",		l_isbn);
			addNodeRetriever("prism:volume",	volume);
			addNodeRetriever("prism:issueIdentifier",issue);
			addNodeRetriever("prism:pageRange",	pageRange);
			addNodeRetriever("article-number",	null);
			addNodeRetriever("prism:coverDate",	coverDate);
			addNodeRetriever("prism:coverDisplayDate",null);
			addNodeRetriever("prism:doi",		doi);
			addNodeRetriever("dc:description",	null);
			addNodeRetriever("citedby-count",	citedbyCount);
			addNodeRetriever("pubmed-id",		pmid);
			addNodeRetriever("prism:aggregationType",	aggregationType);
			addNodeRetriever("subtype",			subtype);
			addNodeRetriever("subtypeDescription",	subtypeDescription);
			// The author-count element carries limit and total attributes that are not kept; only
			// its text goes into authorCount.
			addNodeRetriever("author-count",	new XMLUniversalRetriever<XMLRetrCtxt>()
				.addAttributeRetriever("limit",	null)
				.addAttributeRetriever("total",	null)
				.setTextRetriever(authorCount));
			addNodeRetriever("authkeywords",	null);
			addNodeRetriever("source-id",		sourceId);
			addNodeRetriever("fund-no",			fundNo);
			addNodeRetriever("fund-acr",		null);
			addNodeRetriever("fund-sponsor",	null);
			addNodeRetriever("openaccess",		null);
			addNodeRetriever("openaccessFlag",	openaccessFlag);
			addNodeRetriever("affiliation",		l_affiliations);
			addNodeRetriever("author",			l_authors);
			addNodeRetriever("freetoread",		null);
			addNodeRetriever("freetoreadLabel",	null);
		}
	}
	/**
	 * One affiliation element of an entry; its afid links it to the afid entries listed under each
	 * Author.
	 */
	public static class Affiliation extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public 			SCOPUS_Text						afid			= new SCOPUS_Text();
		public 			SCOPUS_Text						name			= new SCOPUS_Text();
		public 			SCOPUS_Text						city			= new SCOPUS_Text();
		public 			SCOPUS_Text						country			= new SCOPUS_Text();
		{
			addNodeRetriever("affiliation-url",		null);
			addNodeRetriever("afid",				afid);
			addNodeRetriever("affilname",			name);
			addNodeRetriever("affiliation-city",	city);
			addNodeRetriever("affiliation-country",	country);
		}
		/**
		 * Both checks are needed: an affiliation without a valid afid never matches, even if the
		 * collection holds an empty string.
		 */
		public boolean belongTo(Collection<String> s_afids) {
			return (afid.hasValidText() && s_afids.contains(afid.getText()));
		}
	}
	/**
	 * One author element; seq comes from an attribute of the element, not a child, and an author
	 * may list several afid children.
	 */
	public static class Author extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public 			SCOPUS_Text							seq				= new SCOPUS_Text();
		public 			SCOPUS_Text							auid			= new SCOPUS_Text();
		public 			SCOPUS_Text							name			= new SCOPUS_Text();
		public 			SCOPUS_Text							surname			= new SCOPUS_Text();
		public 			SCOPUS_Text							givenName		= new SCOPUS_Text();
		public 			SCOPUS_Text							initials		= new SCOPUS_Text();
		public 			SCOPUS_Text							orcid			= new SCOPUS_Text();
		public 			XMLListRetriever<SCOPUS_Text,XMLRetrCtxt>	l_afids			= new XMLListRetriever<SCOPUS_Text,XMLRetrCtxt>(SCOPUS_Text::new);
		{
			addAttributeRetriever("seq",		seq);
			addNodeRetriever("author-url",		null);
			addNodeRetriever("authid",			auid);
			addNodeRetriever("authname",		name);
			addNodeRetriever("surname",			surname);
			addNodeRetriever("given-name",		givenName);
			addNodeRetriever("initials",		initials);
			addNodeRetriever("orcid",			orcid);
			addNodeRetriever("afid",			l_afids);
		}
		/**
		 * Builds "surname given-name", or "surname initials" when no given name exists, and falls
		 * back to authname and then to an empty string. Example: surname Sato with initials T. and
		 * no given-name gives "Sato T.".
		 */
		public String getName() {
			StringBuilder sb = new StringBuilder();
			if ( surname.hasValidText() ) { sb.append(surname.getText()); }
			if ( givenName.hasValidText() ) { sb.append(" "+ givenName.getText()); }
			else if ( initials.hasValidText() ) { sb.append(" "+ initials.getText()); }
			String n = TextUtility.textToOneLine(sb);
			if ( TextUtility.textIsValid(n) ) {return n;}
			if ( name.hasValidText() ) { return name.getText(); }
			return "";
		}
	}
	public String getTitle() {
		return entry.title.getText();
	}
	/**
	 * Authors with no usable name are skipped, and the delimiter is added only once something has
	 * been written. Example: names A, an empty one, and B with " / " give "A / B".
	 */
	public String getAuthorString(String delimiter) {
		StringBuilder authors = new StringBuilder();
		for ( Author au : entry.l_authors ) {
			String name = au.getName();
			if ( !TextUtility.textIsValid(name) ) { continue; }
			if ( TextUtility.textIsValid(authors) ) { authors.append(delimiter); }
			authors.append(name);
		}
		return TextUtility.textToOneLine(authors);
	}
	/**
	 * Reads the author-count text from the XML, which can differ from the number of author
	 * elements in l_authors.
	 */
	public int getNumberOfAuthors() {
		return entry.authorCount.getInteger();
	}
	public String getDate() {
		return entry.coverDate.getText();
	}
	/**
	 * Takes the year of the ISO 8601 cover date and returns 0 when no cover date text is valid.
	 */
	public int getCivilYear() {
		String s = entry.coverDate.getText();
		if ( TextUtility.textIsValid(s) ) {
			ZonedDateTime dt = ChronoUtility.ISO8601toDateTime(s);
			return dt.getYear();
		}
		return 0;
	}
	/**
	 * Uses the same cover date as getCivilYear, returning 0 when it is missing.
	 */
	public int getFiscalYear() {
		String s = entry.coverDate.getText();
		if ( TextUtility.textIsValid(s) ) {
			ZonedDateTime dt = ChronoUtility.ISO8601toDateTime(s);
			int y = dt.getYear();
			// fiscal year starts in April
			if ( dt.getMonthValue() <= 3 ) { y --; }
			return y;
		}
		return 0;
	}
	
	/**
	 * Returns whatever the citedby-count retriever yields; it was constructed with -1.
	 */
	public int getTimesCited() {
		return entry.citedbyCount.getInteger();
	}
	
	/**
	 * True as soon as any affiliation of the entry has an afid in the set; an entry without
	 * affiliations gives false.
	 */
	public boolean belongTo(Collection<String> s_afids) {
		for ( Affiliation aff : entry.l_affiliations ) {
			if (    aff.afid.hasValidText()
				 && s_afids.contains(aff.afid.getText()) ) { return true; }
		}
		return false;
	}
	
	/**
	 * Columns of the raw XML table; eid, pmid and doi are reused by the article table, and eid by
	 * the author table too.
	 */
	public static Column
		extrdb_c_eid			= new Column("eid"),
		extrdb_c_pmid			= new Column("pmid"),
		extrdb_c_doi			= new Column("doi"),
		extrdb_c_content		= new Column("content");
	/**
	 * Holds the stored record content per eid alongside its PubMed id and DOI, which extrdbUpdate
	 * fills from its arguments rather than from the parse.
	 */
	public static ExtRDBTable extrdb_t_xml = new ExtRDBTable("scopus_article_xml", new Column[] {
				extrdb_c_eid.notNull(),
				extrdb_c_pmid,
				extrdb_c_doi,
				extrdb_c_content,
	});
	/**
	 * Only year, fyear, authors, tc and ours are given a type here; the others use the Column
	 * default.
	 */
	public static Column
		extrdb_c_year			= new Column("year", "integer"),
		extrdb_c_fyear			= new Column("fyear", "integer"),
		extrdb_c_authors		= new Column("authors", "integer"),
		extrdb_c_author			= new Column("author"),
		extrdb_c_title			= new Column("title"),
		extrdb_c_source			= new Column("source"),
		extrdb_c_sourceid		= new Column("sourceid"),
		extrdb_c_issn			= new Column("issn"),
		extrdb_c_volume			= new Column("volume"),
		extrdb_c_issue			= new Column("issue"),
		extrdb_c_page			= new Column("page"),
		extrdb_c_aggtype		= new Column("aggtype"),
		extrdb_c_subtype		= new Column("subtype"),
		extrdb_c_date			= new Column("date"),
		extrdb_c_tc				= new Column("tc", "integer"),
		extrdb_c_ours			= new Column("ours", "boolean");
	/**
	 * One row per article eid; the subtype column is filled from subtypeDescription, not from the
	 * subtype element.
	 */
	public static ExtRDBTable extrdb_t_article = new ExtRDBTable("scopus_article", new Column[] {
				extrdb_c_eid.notNull(),
				extrdb_c_year,
				extrdb_c_fyear,
				extrdb_c_authors,
				extrdb_c_author,
				extrdb_c_title,
				extrdb_c_source,
				extrdb_c_sourceid,
				extrdb_c_issn,
				extrdb_c_volume,
				extrdb_c_issue,
				extrdb_c_page,
				extrdb_c_date,
				extrdb_c_pmid,
				extrdb_c_doi,
				extrdb_c_aggtype,
				extrdb_c_subtype,
				extrdb_c_tc,
				extrdb_c_ours,
	});
	/**
	 * Author columns; aunth takes the author's seq attribute text, and afid, afname and afcountry
	 * describe one affiliation of that author.
	 */
	public static Column
		extrdb_c_aunth			= new Column("aunth",	"integer"),
		extrdb_c_auid			= new Column("auid"),
		extrdb_c_orcid			= new Column("orcid"),
		extrdb_c_auname			= new Column("auname"),
		extrdb_c_afid			= new Column("afid"),
		extrdb_c_afname			= new Column("afname"),
		extrdb_c_afcountry		= new Column("afcountry");
	/**
	 * May hold several rows per eid, one per author and affiliation pair, so eid alone cannot
	 * identify a row.
	 */
	public static ExtRDBTable extrdb_t_author = new ExtRDBTable("scopus_article_author", new Column[] {
				extrdb_c_eid.notNull(),
				extrdb_c_aunth,
				extrdb_c_auid,
				extrdb_c_orcid,
				extrdb_c_auname,
				extrdb_c_afid,
				extrdb_c_afname,
				extrdb_c_afcountry,
				extrdb_c_ours,
	});
	/**
	 * Indexes and replica identity are set only when create returns true, so a call that creates
	 * nothing adds no indexes. renew is passed straight to each create call.
	 */
	public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
		if ( extrdb_t_xml.create(cluster, renew) ) {
			// The unique eid index doubles as the replica identity for the XML and article tables.
			extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_eid, true));
			extrdb_t_xml.createIndex(extrdb_c_pmid, false);
			extrdb_t_xml.createIndex(extrdb_c_doi, false);
		}
		if ( extrdb_t_article.create(cluster, renew) ) {
			extrdb_t_article.setReplicaIdentity(extrdb_t_article.createIndex(extrdb_c_eid, true));
			extrdb_t_article.createIndex(extrdb_c_year, false);
			extrdb_t_article.createIndex(extrdb_c_fyear, false);
			extrdb_t_article.createIndex(extrdb_c_sourceid, false);
			extrdb_t_article.createIndex(extrdb_c_issn, false);
			extrdb_t_article.createIndex(extrdb_c_date, false);
			extrdb_t_article.createIndex(extrdb_c_pmid, false);
			extrdb_t_article.createIndex(extrdb_c_doi, false);
			extrdb_t_article.createIndex(extrdb_c_aggtype, false);
			extrdb_t_article.createIndex(extrdb_c_subtype, false);
		}
		if ( extrdb_t_author.create(cluster, renew) ) {
			// Because an eid repeats in this table, the unique index combines eid with
			// ExtRDB.c_age for the replica identity.
			extrdb_t_author.setReplicaIdentity(extrdb_t_author.createIndex(true, new Column[] { extrdb_c_eid, ExtRDB.c_age }));
			extrdb_t_author.createIndex(extrdb_c_eid, false);
			extrdb_t_author.createIndex(extrdb_c_auid, false);
			extrdb_t_author.createIndex(extrdb_c_afid, false);
		}
	}
	/**
	 * A missing or empty scopusid makes the whole update a no-op; nothing is deleted or written.
	 */
	public static void extrdbUpdate(UTLF u, String scopusid, String pmid, String doi, long lastModified) {
		if ( !TextUtility.textIsValid(scopusid) ) { return; }
		// Zero means the caller gave no timestamp, so the UTLF record's own timestamp is used for
		// every table written below.
		if ( lastModified == 0 ) { lastModified = Logistics.getUTLFTimestamp(u); }
		String content = Logistics.getUTLFDataAsString(u, IOUtility.CS_UTF8);
		ArrayList<Value> cvs = new ArrayList<Value>();
		cvs.add(extrdb_c_eid.createValue(scopusid));
		// pmid, doi and content columns are added only when their text is valid, leaving those
		// columns unset otherwise.
		if ( TextUtility.textIsValid(pmid) ) { cvs.add(extrdb_c_pmid.createValue(pmid)); }
		if ( TextUtility.textIsValid(doi) ) { cvs.add(extrdb_c_doi.createValue(doi)); }
		if ( TextUtility.textIsValid(content) ) { cvs.add(extrdb_c_content.createValue(content)); }
		// The raw row is written before parsing, so the stored content is updated even when the
		// parse below fails.
		extrdb_t_xml.deleteAndInsert(lastModified, new Where(extrdb_c_eid.eq(scopusid)), cvs);
		// Parse diagnostics go to standard error through this writer and are flushed right after
		// the constructor returns.
		PrintWriter wr = new PrintWriter(System.err);
		Article art = new Article(u, wr);
		wr.flush();
		if ( !art.isAvailable() ) { System.err.println("Article.extrdbUpdate: parsing "+ u.getID() +" is failed."); }
		// When parsing fails this list stays empty and is still passed to deleteAndInsert for this
		// eid.
		ArrayList<Value> articleCvs = new ArrayList<Value>();
		if ( art!= null && art.isAvailable() ) {
			articleCvs.add(extrdb_c_eid.createValue(scopusid));
			articleCvs.add(extrdb_c_year.createValue(art.getCivilYear()));
			articleCvs.add(extrdb_c_fyear.createValue(art.getFiscalYear()));
			articleCvs.add(extrdb_c_authors.createValue(art.getNumberOfAuthors()));
			String s;
			if ( TextUtility.textIsValid(s = art.getAuthorString(" / ")) )
				articleCvs.add(extrdb_c_author.createValue(s));
			if ( TextUtility.textIsValid(s = art.getTitle()) )
				articleCvs.add(extrdb_c_title.createValue(s));
			if ( TextUtility.textIsValid(s = art.entry.publicationName.getText()) )
				articleCvs.add(extrdb_c_source.createValue(s));
			if ( TextUtility.textIsValid(s = art.entry.sourceId.getText()) )
				articleCvs.add(extrdb_c_sourceid.createValue(s));
			if ( TextUtility.textIsValid(s = art.entry.issn.getText()) )
				articleCvs.add(extrdb_c_issn.createValue(s));
			if ( TextUtility.textIsValid(s = art.entry.volume.getText()) )
				articleCvs.add(extrdb_c_volume.createValue(s));
			if ( TextUtility.textIsValid(s = art.entry.issue.getText()) )
				articleCvs.add(extrdb_c_issue.createValue(s));
			if ( TextUtility.textIsValid(s = art.entry.pageRange.getText()) )
				articleCvs.add(extrdb_c_page.createValue(s));
			if ( TextUtility.textIsValid(s = art.getDate()) )
				articleCvs.add(extrdb_c_date.createValue(s));
			if ( TextUtility.textIsValid(s = art.entry.pmid.getText()) )
				articleCvs.add(extrdb_c_pmid.createValue(s));
			if ( TextUtility.textIsValid(s = art.entry.doi.getText()) )
				articleCvs.add(extrdb_c_doi.createValue(s));
			if ( TextUtility.textIsValid(s = art.entry.aggregationType.getText()) )
				articleCvs.add(extrdb_c_aggtype.createValue(s));
			// The subtype column receives the descriptive text, the same field hasBeenRetracted
			// tests.
			if ( TextUtility.textIsValid(s = art.entry.subtypeDescription.getText()) )
				articleCvs.add(extrdb_c_subtype.createValue(s));
			articleCvs.add(extrdb_c_tc.createValue(art.getTimesCited()));
			// ours is true when any article affiliation is among s_MyOrganizationIds, a field not
			// declared in this class.
			articleCvs.add(extrdb_c_ours.createValue(art.belongTo(s_MyOrganizationIds)));
		}
		extrdb_t_article.deleteAndInsert(lastModified, new Where(extrdb_c_eid.eq(scopusid)), articleCvs);
		ArrayList<ArrayList<Value>> cvss = new ArrayList<ArrayList<Value>>();
		if ( art!= null && art.isAvailable() ) {
			// Lets each author's afid be resolved to affiliation details; with duplicate afids,
			// the later affiliation replaces the earlier under HashMap.put.
			Map<String,Affiliation> m_afid2affiliations = new HashMap<String,Affiliation>();
		for ( Affiliation aff : art.entry.l_affiliations )
			if ( aff.afid.hasValidText() ) {
				m_afid2affiliations.put(aff.afid.getText(), aff);
			}
			// Holds only the eid; every author row starts from a copy of it.
			ArrayList<Value> baseCvs = new ArrayList<Value>();
		baseCvs.add(extrdb_c_eid.createValue(scopusid));
			String s;
			for ( Author author : art.entry.l_authors ) {
				ArrayList<Value> authorCvs = new ArrayList<Value>(baseCvs);
				// The seq attribute text goes into the integer column aunth.
				if ( TextUtility.textIsValid(s = author.seq.getText()) )
					authorCvs.add(extrdb_c_aunth.createValue(s));
				if ( TextUtility.textIsValid(s = author.auid.getText()) )
					authorCvs.add(extrdb_c_auid.createValue(s));
				if ( TextUtility.textIsValid(s = author.orcid.getText()) )
					authorCvs.add(extrdb_c_orcid.createValue(s));
				if ( TextUtility.textIsValid(s = author.getName()) )
					authorCvs.add(extrdb_c_auname.createValue(s));
				// A HashSet drops duplicate afids of one author, so each pair yields one row, in
				// no defined order.
				Set<String> s_afids = new HashSet<String>();
				for ( SCOPUS_Text text : author.l_afids ) {
					if ( text.hasValidText() ) {
						s_afids.add(text.getText());
					}
				}
				// An author with no valid afid still gets one row, with no affiliation or ours
				// columns.
				if ( s_afids.isEmpty() ) {
					cvss.add(authorCvs);
					continue;
				}
				// one row per author and affiliation
				for ( String afid : s_afids ) {
					// Each affiliation row copies the author's values so columns do not pile up
					// across affiliations. Example: an author with afids X and Y yields two rows
					// that share the author columns and differ in afid.
					ArrayList<Value> afidCvs = new ArrayList<Value>(authorCvs);
					afidCvs.add(extrdb_c_afid.createValue(afid));
					Affiliation aff = m_afid2affiliations.get(afid);
					// An afid missing from the entry's affiliation list still produces a row, but
					// only with the afid set.
					if ( aff != null ) {
						if ( TextUtility.textIsValid(s = aff.name.getText()) )
							afidCvs.add(extrdb_c_afname.createValue(s));
						if ( TextUtility.textIsValid(s = aff.country.getText()) )
							afidCvs.add(extrdb_c_afcountry.createValue(s));
						afidCvs.add(extrdb_c_ours.createValue(aff.belongTo(s_MyOrganizationIds)));
					}
					cvss.add(afidCvs);
				}
			}
		}
		// All author rows for this eid are written together as one batch.
		extrdb_t_author.deleteAndMultipleInsert(lastModified, new Where(extrdb_c_eid.eq(scopusid)), cvss);
	}
	public static void extrdbDelete(String scopusid, long lastModified) {
		// Removes the eid from the XML, article and author tables, in that order.
		if ( !TextUtility.textIsValid(scopusid) ) { return; }
		extrdb_t_xml.delete(new Where(extrdb_c_eid.eq(scopusid)));
		extrdb_t_article.delete(new Where(extrdb_c_eid.eq(scopusid)));
		extrdb_t_author.delete(new Where(extrdb_c_eid.eq(scopusid)));
	}
	/**
	 * Flushes the three tables in the same order that extrdbUpdate writes them.
	 */
	public static void extrdb() {
		extrdb_t_xml.flush();
		extrdb_t_article.flush();
		extrdb_t_author.flush();
	}
	/**
	 * Looks up the stored cover date for the id's local part 1, used as the eid; returns null for
	 * an invalid id, no row or no valid date, or an SQL error, which is printed under the label
	 * "Article.extrdbSelect1".
	 */
	public static UDate extrdbGetDate(Id<ArticleIdHandler> scopusid) {
		if ( !Logistics.isValid(scopusid) ) { return null; }
		try {
			for ( String endat: Logistics.extrdbCluster.select1(
					new SQLPhrase[] {
						new Fields(extrdb_c_date),
						new From(extrdb_t_article.getTable()),
						new Where(extrdb_c_eid.eq(scopusid.getLocalId(1)))
					}) ) {
				// The first valid date text found is returned as a UDate; any later rows are
				// ignored.
				if ( TextUtility.textIsValid(endat) ) { return new UDate(endat); }
			}
		} catch (SQLException ex) {
			ExtRDB.printSQLError(System.err, "Article.extrdbSelect1", ex);
		}
		return null;
	}
}
