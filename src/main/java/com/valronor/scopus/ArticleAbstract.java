/*
 * Parses an abstracts-retrieval-response XML document carried in a UTLF record into a tree of
 * retriever objects, and exposes its bibliographic fields, years and affiliation checks. The
 * constructor runs the retrieval once, filling the public and private retriever fields. After
 * that, the getters, markCorrespondence and the static extrdb methods read only those fields.
 * markCorrespondence works out the corresponding authors by comparing the correspondence person
 * entries with the author-group entries, using looser name rules step by step, and writes "t" or
 * "f" into each author's correspondence field. extrdbUpdate calls it before building per-author
 * rows, then replaces the rows keyed by eid in four tables: raw XML, abstract summary, authors and
 * subject areas.
 */
package com.valronor.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLListRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLNodeValueCollector;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLRetrCtxt;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLUniversalRetriever;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDBCluster;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.ORCID;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.orcid.ID;
import jp.ac.tokushima_u.db.logistics.scopus.Affiliation;
import jp.ac.tokushima_u.db.logistics.scopus.Author;
import jp.ac.tokushima_u.db.logistics.scopus.Common;
import jp.ac.tokushima_u.db.logistics.scopus.eid;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;

/**
 * One parsed abstract record. Its retriever fields are filled in the constructor and are only read
 * afterwards, apart from the correspondence marks set by markCorrespondence.
 */
public class ArticleAbstract extends Common implements Serializable
{
	/**
	 * Becomes true only when the constructor reaches the end of retrieval. It stays false when no
	 * root element was found or when retrieve does not return normally.
	 */
	private boolean available;
	public boolean isAvailable() { return available; }
	/**
	 * Passes a null logger; the two-argument constructor replaces it through
	 * Logistics.validateLogger.
	 */
	public ArticleAbstract(UTLF u) { this(u,null); }
	public ArticleAbstract(UTLF u,PrintWriter log) {
		// The assignment inside the argument list also rewrites the log parameter, so the
		// XMLRetrCtxt built below gets the validated logger and not the caller's possibly null
		// one.
		super(u,"<?xml ","abstracts-retrieval-response",(log=Logistics.validateLogger(log)));
		// Without a root element the retrievers stay empty and available stays false. extrdbUpdate
		// then passes empty value lists for the summary, author and area tables.
		if(rootElement == null) { return; }
		XMLRetrCtxt ctx = new XMLRetrCtxt(rootElement,log);
		// Instance field initializers run after the super call and before this statement, so every
		// retriever passed here already exists even though many are declared further down.
		// Top-level "affiliation" elements go into l_affiliations, while the "affiliations" name
		// is registered with null. Authors, keywords, index terms and subject areas are reached
		// through anonymous wrapper retrievers for their container elements.
		new XMLUniversalRetriever()
				.addAttributeRetriever("xmlns",null)
				.addAttributeRetriever("xmlns:ait",null)
				.addAttributeRetriever("xmlns:ce",null)
				.addAttributeRetriever("xmlns:cto",null)
				.addAttributeRetriever("xmlns:dc",null)
				.addAttributeRetriever("xmlns:dn",null)
				.addAttributeRetriever("xmlns:prism",null)
				.addAttributeRetriever("xmlns:xocs",null)
				.addAttributeRetriever("xmlns:xsi",null)
				.addNodeRetriever("coredata",coreData)
				.addNodeRetriever("affiliations",null)
				.addNodeRetriever("affiliation",l_affiliations)
				.addNodeRetriever("authors",new XMLUniversalRetriever()
						.addNodeRetriever("author",l_authors)
				)
				.addNodeRetriever("language",language)
				.addNodeRetriever("authkeywords",new XMLUniversalRetriever()
						.addNodeRetriever("author-keyword",l_authorKeywords)
				)
				.addNodeRetriever("idxterms",new XMLUniversalRetriever()
						.addNodeRetriever("mainterm",l_idxTerms)
				)
				.addNodeRetriever("subject-areas",new XMLUniversalRetriever()
						.addNodeRetriever("subject-area",l_subjectAreas)
				)
				.addNodeRetriever("item",item)
				.retrieve(rootElement,ctx);
		// Reached only when retrieve returns normally.
		available = true;
		// The DOM root is released once the values have been copied into the retriever fields.
		// Nothing below reads rootElement.
		rootElement = null;
	}

	/**
	 * The intersection cast makes the constructor reference Serializable as well as a
	 * Logistics.UTLFHandlerCreator, so the handler can be serialized. extrdbUpdate and
	 * extrdbDelete build ids through this handler and read local id part 1 as the eid key.
	 */
	public static final Scopus.ArticleIdHandler<ArticleAbstract> idHandler
			= new Scopus.ArticleIdHandler<>("ArticleAbstract","Type=abstract/eid=$1",(Logistics.UTLFHandlerCreator & Serializable)ArticleAbstract::new);

	/**
	 * Maps the children of "coredata" to text fields. Only names registered with a field are
	 * captured; names registered with null, such as citedby-count or dc:creator, fill nothing
	 * here.
	 */
	public static class SCOPUS_CoreData extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text url = new SCOPUS_Text();
		public SCOPUS_Text identifier = new SCOPUS_Text();
		public SCOPUS_Text eid = new SCOPUS_Text();
		public SCOPUS_Text pmid = new SCOPUS_Text();
		public SCOPUS_Text aggregationType = new SCOPUS_Text();
		public SCOPUS_Text subtype = new SCOPUS_Text();
		public SCOPUS_Text subtypeDescription = new SCOPUS_Text();
		public SCOPUS_Text doi = new SCOPUS_Text();
		public SCOPUS_Text openaccessFlag = new SCOPUS_Text();
		public SCOPUS_Text title = new SCOPUS_Text();
		public SCOPUS_Text publicationName = new SCOPUS_Text();
		public SCOPUS_Text sourceId = new SCOPUS_Text();
		public SCOPUS_Text issn = new SCOPUS_Text();
		public SCOPUS_Text volume = new SCOPUS_Text();
		public SCOPUS_Text issue = new SCOPUS_Text();
		public SCOPUS_Text pageRange = new SCOPUS_Text();
		public SCOPUS_Text coverDate = new SCOPUS_Text();

		/**
		 * prism:isbn may occur more than once, so each occurrence becomes its own SCOPUS_Text in
		 * this list, unlike the single-valued fields above.
		 */
		public XMLListRetriever<SCOPUS_Text,XMLRetrCtxt> l_isbn = new XMLListRetriever<>(SCOPUS_Text::new);
		/**
		 * Registration order differs from field order; each XML name is tied to its field only by
		 * these calls.
		 */
		public SCOPUS_CoreData() {
			addNodeRetriever("prism:url",url);
			addNodeRetriever("dc:identifier",identifier);
			addNodeRetriever("eid",eid);
			addNodeRetriever("pubmed-id",pmid);
			addNodeRetriever("prism:doi",doi);
			addNodeRetriever("prism:isbn",l_isbn);
			addNodeRetriever("article-number",null);
			addNodeRetriever("link",null);
			addNodeRetriever("dc:creator",null);
			addNodeRetriever("dc:description",null);
			addNodeRetriever("srctype",null);
			addNodeRetriever("subtype",subtype);
			addNodeRetriever("openaccess",null);
			addNodeRetriever("openaccessFlag",openaccessFlag);
			addNodeRetriever("pii",null);
			addNodeRetriever("dc:title",title);
			addNodeRetriever("prism:aggregationType",aggregationType);
			addNodeRetriever("subtypeDescription",subtypeDescription);
			addNodeRetriever("citedby-count",null);
			addNodeRetriever("prism:publicationName",publicationName);
			addNodeRetriever("dc:publisher",null);
			addNodeRetriever("source-id",sourceId);
			addNodeRetriever("prism:issn",issn);
			addNodeRetriever("prism:volume",volume);
			addNodeRetriever("prism:issueIdentifier",issue);
			addNodeRetriever("prism:startingPage",null);
			addNodeRetriever("prism:endingPage",null);
			addNodeRetriever("prism:pageRange",pageRange);
			addNodeRetriever("prism:coverDate",coverDate);
		}
	}

	/**
	 * Filled from the top-level "coredata" element; supplies title, cover date and most columns of
	 * the scopus_abstract row.
	 */
	public SCOPUS_CoreData coreData = new SCOPUS_CoreData();
	public String getTitle() { return coreData.title.getText(); }
	/**
	 * Joins the names of the top-level authors list, skipping names that are not valid text. The
	 * delimiter goes in only when the builder already holds text, so names "A", "" and "B" with "
	 * / " give "A / B". The result is passed through textToOneLine.
	 */
	public String getAuthorString(String delimiter) {
		StringBuilder authors = new StringBuilder();
		for(SCOPUS_Author au : l_authors) {
			String name = au.getName();
			if(!TextUtility.textIsValid(name)) { continue; }
			if(TextUtility.textIsValid(authors)) { authors.append(delimiter); }
			authors.append(name);
		}
		return TextUtility.textToOneLine(authors);
	}
	/**
	 * Counts every author entry, including those with no valid name, so it can be larger than the
	 * number of names in getAuthorString.
	 */
	public int getNumberOfAuthors() {
		return l_authors.size();
	}

	/**
	 * Private retrievers filled by the constructor from the top-level elements. They are separate
	 * from the author groups under item.bibrecord.head used for correspondence.
	 */
	private SCOPUS_Language language = new SCOPUS_Language();
	/**
	 * Read by belongTo, which drives the "ours" flag of the summary row.
	 */
	private XMLListRetriever<SCOPUS_Affiliation,XMLRetrCtxt> l_affiliations = new XMLListRetriever<>(SCOPUS_Affiliation::new);
	private XMLListRetriever<SCOPUS_Author,XMLRetrCtxt> l_authors = new XMLListRetriever<>(SCOPUS_Author::new);
	private XMLListRetriever<SCOPUS_Text,XMLRetrCtxt> l_authorKeywords = new XMLListRetriever<>(SCOPUS_Text::new);
	private XMLListRetriever<SCOPUS_SubjectArea,XMLRetrCtxt> l_subjectAreas = new XMLListRetriever<>(SCOPUS_SubjectArea::new);
	private XMLListRetriever<SCOPUS_MainTerm,XMLRetrCtxt> l_idxTerms = new XMLListRetriever<>(SCOPUS_MainTerm::new);

	/**
	 * The constructor registers l_fundings and l_fundingTexts, which are declared below it. This
	 * works because field initializers run before the constructor body whatever their textual
	 * order.
	 */
	public static class XOCS_FundingList extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public XOCS_FundingList() {
			addAttributeRetriever("has-funding-info",null);
			addAttributeRetriever("pui-match",null);
			addNodeRetriever("xocs:funding-addon-generated-timestamp",null);
			addNodeRetriever("xocs:funding-addon-type",null);
			addNodeRetriever("xocs:funding",l_fundings);
			addNodeRetriever("xocs:funding-text",l_fundingTexts);
			addNodeRetriever("xocs:funding-source-document",null);
		}
		
		public XMLListRetriever<XOCS_Funding,XMLRetrCtxt> l_fundings = new XMLListRetriever<>(XOCS_Funding::new);
		public XMLListRetriever<SCOPUS_Text,XMLRetrCtxt> l_fundingTexts = new XMLListRetriever<>(SCOPUS_Text::new);
	}
	/**
	 * One xocs:funding entry; each xocs:funding-id occurrence is added to l_ids, and the other
	 * names fill single text fields.
	 */
	public static class XOCS_Funding extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public XOCS_Funding() {
			addNodeRetriever("xocs:funding-agency-matched-string",agencyMatched);
			addNodeRetriever("xocs:funding-agency-acronym",agencyAcronym);
			addNodeRetriever("xocs:funding-agency",agency);
			addNodeRetriever("xocs:funding-agency-id",agencyId);
			addNodeRetriever("xocs:funding-agency-country",agencyCountry);
			addNodeRetriever("xocs:funding-id",l_ids);
		}
		
		public SCOPUS_Text agencyMatched = new SCOPUS_Text();
		public SCOPUS_Text agencyAcronym = new SCOPUS_Text();
		public SCOPUS_Text agency = new SCOPUS_Text();
		public SCOPUS_Text agencyId = new SCOPUS_Text();
		public SCOPUS_Text agencyCountry = new SCOPUS_Text();
		public XMLListRetriever<SCOPUS_Text,XMLRetrCtxt> l_ids = new XMLListRetriever<>(SCOPUS_Text::new);
	}
	/**
	 * Wraps xocs:meta and keeps only the funding list.
	 */
	public static class XOCS_Meta extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public XOCS_Meta() {
			addNodeRetriever("xocs:funding-list",fundingList);
		}
		
		public XOCS_FundingList fundingList = new XOCS_FundingList();
	}
	/**
	 * Ignores item-info and descends into head and tail.
	 */
	public static class SCOPUS_Bibrecord extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Bibrecord() {
			addIgnoreNodes("item-info");
			addNodeRetriever("head",head);
			addNodeRetriever("tail",tail);
		}

		public SCOPUS_BibrecordHead head = new SCOPUS_BibrecordHead();
		public SCOPUS_BibrecordTail tail = new SCOPUS_BibrecordTail();
	}
		/**
		 * Holds the author groups, correspondence, abstracts, source and enhancement that
		 * markCorrespondence and extrdbUpdate use. citation-info, citation-title, grantlist and
		 * related-item are ignored.
		 */
		public static class SCOPUS_BibrecordHead extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
			public SCOPUS_BibrecordHead() {
				addIgnoreNodes("citation-info");
				addIgnoreNodes("citation-title");
				addNodeRetriever("author-group",l_authorGroups);
				addNodeRetriever("correspondence",correspondence);
				// The "abstracts" container is handled by an anonymous retriever that appends each
				// "abstract" child to l_abstracts.
				addNodeRetriever("abstracts",new XMLUniversalRetriever().addNodeRetriever("abstract",l_abstracts));
				addNodeRetriever("source",source);
				addNodeRetriever("enhancement",enhancement);
				addIgnoreNodes("grantlist");
				addIgnoreNodes("related-item");
			}

			public XMLListRetriever<SCOPUS_AuthorGroup,XMLRetrCtxt> l_authorGroups = new XMLListRetriever<>(SCOPUS_AuthorGroup::new);
			public SCOPUS_Correspondence correspondence = new SCOPUS_Correspondence();
			public XMLListRetriever<SCOPUS_Abstract,XMLRetrCtxt> l_abstracts = new XMLListRetriever<>(SCOPUS_Abstract::new);
			public SCOPUS_Source source = new SCOPUS_Source();
			public SCOPUS_Enhancement enhancement = new SCOPUS_Enhancement();
		}
		/**
		 * Only ignores "bibliography"; it exposes no fields.
		 */
		public static class SCOPUS_BibrecordTail extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
			public SCOPUS_BibrecordTail() {
				addIgnoreNodes("bibliography");
			}
		}
	/**
	 * Entry for the top-level "item" element; its bibrecord.head is the source of the author
	 * groups.
	 */
	public static class SCOPUS_Item extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Item() {
			addIgnoreAttributes("xmlns");
			addNodeRetriever("xocs:meta",xocsMeta);
			addIgnoreNodes("ait:process-info");
			addNodeRetriever("bibrecord",bibrecord);
		}
	
		public XOCS_Meta xocsMeta = new XOCS_Meta();
		public SCOPUS_Bibrecord bibrecord = new SCOPUS_Bibrecord();
	}
	/**
	 * Path item.bibrecord.head feeds markCorrespondence and the per-author rows in extrdbUpdate.
	 */
	public SCOPUS_Item item = new SCOPUS_Item();

	/**
	 * Case-insensitive comparison with the literal, so "RETRACTED" also counts. A missing
	 * description gives false because equalsIgnoreCase returns false for null.
	 */
	public boolean hasBeenRetracted() {
		String txt = coreData.subtypeDescription.getText();
		if("Retracted".equalsIgnoreCase(txt)) { return true; }
		return false;
	}
	
	/**
	 * Year of the parsed cover date, for example "2021-02-15" gives 2021. Returns 0 when the cover
	 * date is not valid text.
	 */
	public int getCivilYear() {
		String s = coreData.coverDate.getText();
		if(TextUtility.textIsValid(s)) { return ChronoUtility.ISO8601toDateTime(s).getYear(); }
		return 0;
	}
	/**
	 * Fiscal year starting in April: January to March count toward the previous year. "2021-03-31"
	 * gives 2020 and "2021-04-01" gives 2021. Returns 0 without a valid cover date.
	 */
	public int getFiscalYear() {
		String s = coreData.coverDate.getText();
		if(TextUtility.textIsValid(s)) {
			ZonedDateTime zdt = ChronoUtility.ISO8601toDateTime(s);
			int year = zdt.getYear();
			if(zdt.getMonthValue() <= 3) { --year; }
			return year;
		}
		return 0;
	}
	/**
	 * Returns the cover date text unparsed, as stored in the date column.
	 */
	public String getDate() { return coreData.coverDate.getText(); }
	/**
	 * True as soon as one top-level affiliation has a valid afid contained in s_afids.
	 * Affiliations without an afid are skipped, and an empty collection or an empty affiliation
	 * list gives false.
	 */
	public boolean belongTo(Collection<String> s_afids) {
		for(SCOPUS_Affiliation aff : l_affiliations) {
			if(aff.afid.hasValidText() && s_afids.contains(aff.afid.getText())) { return true; }
		}
		return false;
	}

	/**
	 * Wraps a SCOPUS_Text in an XMLNodeValueCollector; used for abstract paragraphs and
	 * organization names.
	 */
	public static class SCOPUS_NodeText extends XMLNodeValueCollector<XMLRetrCtxt> {
		SCOPUS_NodeText() { super(new SCOPUS_Text()); }
	}
	/**
	 * Each ce:para becomes one entry of l_paras, and the xml:lang attribute goes to lang. The
	 * original and perspective attributes and publishercopyright are ignored.
	 */
	public static class SCOPUS_Abstract extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Abstract() {
			addIgnoreAttributes("original");
			addIgnoreAttributes("perspective");
			addAttributeRetriever("xml:lang",lang);
			addIgnoreNodes("publishercopyright");
			addNodeRetriever("ce:para",l_paras);
		}
		public SCOPUS_Text lang = new SCOPUS_Text();
		public XMLListRetriever<SCOPUS_NodeText,XMLRetrCtxt> l_paras = new XMLListRetriever<>(SCOPUS_NodeText::new);
	}
	/**
	 * Correspondence persons are parsed as full author entries, and their affiliations as
	 * SCOPUS_Affiliation2. markCorrespondence matches these persons against the author groups.
	 */
	public static class SCOPUS_Correspondence extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Correspondence() {
			addNodeRetriever("person",l_authors);
			addNodeRetriever("affiliation",l_affiliations);
		}
		public XMLListRetriever<SCOPUS_Author,XMLRetrCtxt> l_authors = new XMLListRetriever<>(SCOPUS_Author::new);
		public XMLListRetriever<SCOPUS_Affiliation2,XMLRetrCtxt> l_affiliations = new XMLListRetriever<>(SCOPUS_Affiliation2::new);
	}
	/**
	 * sourcetitle and date-text go through anonymous retrievers whose element text is routed into
	 * title and publicationdate_text, while their xfab-added attribute is ignored.
	 */
	public static class SCOPUS_Source extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Source() {
			addAttributeRetriever("country",country);
			addAttributeRetriever("srcid",srcid);
			addAttributeRetriever("type",type);
			addNodeRetriever("sourcetitle",new XMLUniversalRetriever().setTextRetriever(title).addIgnoreAttributes("xfab-added"));
			addNodeRetriever("sourcetitle-abbrev",titleAbbrev);
			addNodeRetriever("translated-sourcetitle",null);
			addNodeRetriever("issn",l_issns);
			addNodeRetriever("codencode",null);
			addNodeRetriever("editors",null);
			addNodeRetriever("isbn",null);
			addNodeRetriever("part",null);
			addNodeRetriever("volumetitle",null);
			addNodeRetriever("volisspag",null);
			addNodeRetriever("article-number",null);
			addNodeRetriever("publicationyear",null);
			addNodeRetriever("publicationdate",new XMLUniversalRetriever()
					.addNodeRetriever("year",publicationdate_year)
					.addNodeRetriever("month",publicationdate_month)
					.addNodeRetriever("day",publicationdate_day)
					.addNodeRetriever("date-text",new XMLUniversalRetriever().setTextRetriever(publicationdate_text).addIgnoreAttributes("xfab-added"))
			);
			addNodeRetriever("website",null);
			addNodeRetriever("publisher",null);
			addNodeRetriever("issuetitle",null);
			addNodeRetriever("additional-srcinfo",null);
			addNodeRetriever("contributor-group",null);
			addNodeRetriever("preferred-sourcetitle",null);
			addNodeRetriever("bib-text",null);
		}
		public SCOPUS_Text country = new SCOPUS_Text();
		public SCOPUS_Text srcid = new SCOPUS_Text();
		public SCOPUS_Text type = new SCOPUS_Text();
		public SCOPUS_Text title = new SCOPUS_Text();
		public SCOPUS_Text titleAbbrev = new SCOPUS_Text();
		public XMLListRetriever<SCOPUS_ISSN,XMLRetrCtxt> l_issns = new XMLListRetriever<>(SCOPUS_ISSN::new);
		public SCOPUS_Text publicationdate_year = new SCOPUS_Text();
		public SCOPUS_Text publicationdate_month = new SCOPUS_Text();
		public SCOPUS_Text publicationdate_day = new SCOPUS_Text();
		public SCOPUS_Text publicationdate_text = new SCOPUS_Text();
	}
	/**
	 * Only classificationgroup is kept; the other enhancement groups are registered with null.
	 */
	public static class SCOPUS_Enhancement extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Enhancement() {
			addNodeRetriever("classificationgroup",classificationGroup);
			addNodeRetriever("chemicalgroup",null);
			addNodeRetriever("manufacturergroup",null);
			addNodeRetriever("tradenamegroup",null);
			addNodeRetriever("sequencebanks",null);
			addNodeRetriever("descriptorgroup",null);
		}
		public SCOPUS_ClassificationGroup classificationGroup = new SCOPUS_ClassificationGroup();
	}
	public static class SCOPUS_ClassificationGroup extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_ClassificationGroup() {
			addNodeRetriever("classifications",l_classifications);
		}
		public XMLListRetriever<SCOPUS_Classifications,XMLRetrCtxt> l_classifications = new XMLListRetriever<>(SCOPUS_Classifications::new);
	}
	public static class SCOPUS_Classifications extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Classifications() {
			addAttributeRetriever("type",type);
			addNodeRetriever("classification",l_classifications);
		}
		public SCOPUS_Text type = new SCOPUS_Text();
		public XMLListRetriever<SCOPUS_Classification,XMLRetrCtxt> l_classifications = new XMLListRetriever<>(SCOPUS_Classification::new);
	}
	/**
	 * Besides the code and description children, setTextRetriever puts the element's own text into
	 * content.
	 */
	public static class SCOPUS_Classification extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Classification() {
			addNodeRetriever("classification-code",code);
			addNodeRetriever("classification-description",description);
			setTextRetriever(content);
		}
		public SCOPUS_Text code = new SCOPUS_Text();
		public SCOPUS_Text content = new SCOPUS_Text();
		public SCOPUS_Text description = new SCOPUS_Text();
	}
	/**
	 * One author group: its authors share the single affiliation of the group. An et-al child
	 * triggers setEtAl through the post processor of an empty anonymous retriever.
	 */
	public static class SCOPUS_AuthorGroup extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_AuthorGroup() {
			addNodeRetriever("author",l_authors);
			addNodeRetriever("affiliation",affiliation);
			addNodeRetriever("et-al",new XMLUniversalRetriever().setPostProcessor(this::setEtAl));
			addIgnoreNodes("collaboration");
		}
		/**
		 * Called as the post processor once an et-al element has been retrieved; nothing resets
		 * the flag afterwards.
		 */
		public void setEtAl(XMLRetrCtxt ctx) { hasETAL = true; }
		public XMLListRetriever<SCOPUS_Author,XMLRetrCtxt> l_authors = new XMLListRetriever<>(SCOPUS_Author::new);
		public SCOPUS_Affiliation2 affiliation = new SCOPUS_Affiliation2();
		boolean hasETAL = false;
	}
	/**
	 * The country attribute goes to country3, while the country child element goes to country.
	 * isInJapan and the afcountry column use the element, not the attribute.
	 */
	public static class SCOPUS_Affiliation2 extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Affiliation2() {
			addAttributeRetriever("afid",afid);
			addAttributeRetriever("country",country3);
			addAttributeRetriever("dptid",dptid);
			addIgnoreAttributes("date-locked");
			addIgnoreAttributes("affiliation-instance-id");
			addNodeRetriever("organization",l_names);
			addNodeRetriever("affiliation-id",l_afids);
			addNodeRetriever("city",city);
			addIgnoreNodes("postal-code");
			addIgnoreNodes("address-part");
			addIgnoreNodes("state");
			addNodeRetriever("city-group",cityGroup);
			addIgnoreNodes("ce:source-text");
			addIgnoreNodes("ce:text");
			addNodeRetriever("country",country);
		}
		public SCOPUS_Text afid = new SCOPUS_Text();
		public SCOPUS_Text country3 = new SCOPUS_Text();
		public SCOPUS_Text dptid = new SCOPUS_Text();
		public XMLListRetriever<SCOPUS_NodeText,XMLRetrCtxt> l_names = new XMLListRetriever<>(SCOPUS_NodeText::new);
		public XMLListRetriever<SCOPUS_AffiliationId,XMLRetrCtxt> l_afids = new XMLListRetriever<>(SCOPUS_AffiliationId::new);
		public SCOPUS_Text city = new SCOPUS_Text();
		public SCOPUS_Text cityGroup = new SCOPUS_Text();
		public SCOPUS_Text country = new SCOPUS_Text();
		
		/**
		 * Joins the valid organization names with ", ", so "Dept X" and "Univ Y" give "Dept X,
		 * Univ Y". Returns the textToOneLine form of an empty builder when there are no names.
		 */
		public String getName() {
			StringBuilder sb = new StringBuilder();
			for(SCOPUS_NodeText n : l_names) {
				String s = n.getText();
				if(!TextUtility.textIsValid(s)) { continue; }
				if(TextUtility.textIsValid(sb)) { sb.append(", "); }
				sb.append(s);
			}
			return TextUtility.textToOneLine(sb);
		}
		/**
		 * Exact, case-sensitive match on the country element text; a missing country gives false.
		 */
		public boolean isInJapan() {
			return "Japan".equals(country.getText());
		}
	}
	public static class SCOPUS_AffiliationId extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_AffiliationId() {
			addAttributeRetriever("afid",afid);
			addAttributeRetriever("dptid",dptid);
		}
		public SCOPUS_Text afid = new SCOPUS_Text();
		public SCOPUS_Text dptid = new SCOPUS_Text();
	}

	/**
	 * Distinct auid texts over all groups, so an author listed in two groups counts once. Texts
	 * are added without a validity check.
	 */
	private Set<String> collectAUIDs(List<SCOPUS_AuthorGroup> l_authorGroups) {
		HashSet<String> s_auids = new HashSet<>();
		for(SCOPUS_AuthorGroup group:l_authorGroups) {
			for(SCOPUS_Author auth:group.l_authors) { s_auids.add(auth.auid.getText()); }
		}
		return s_auids;
	}
	
	/**
	 * Precondition: both texts are non-null, which callers ensure with hasValidText. Spaces, case
	 * and vowels are normalized in that order, then compared exactly. Under M_FORWARD, each string
	 * is cut at its first "." only when that dot is past index 1, then a prefix in either
	 * direction matches. Example with M_IGNOREVOWEL: "saito" and "saitou" become "saata" and
	 * "saataa", and the prefix test succeeds.
	 */
	private boolean equivalentText(XMLRetriever<XMLRetrCtxt> t1,XMLRetriever<XMLRetrCtxt> t2,long mode) {
		String s1 = t1.getText();
		String s2 = t2.getText();
		if((mode & M_IGNORESPACE) != 0) {
			s1 = TextUtility.textToOneWord(s1);
			s2 = TextUtility.textToOneWord(s2);
		}
		if((mode&M_IGNORECASE) != 0) {
			s1 = s1.toLowerCase();
			s2 = s2.toLowerCase();
		}
		if((mode & M_IGNOREVOWEL) != 0) {
			s1 = s1.replaceAll("[AaIiUuEeOo]","a");
			s2 = s2.replaceAll("[AaIiUuEeOo]","a");
		}
		if(s1.compareTo(s2) == 0) { return true; }
		if((mode&M_FORWARD) != 0) {
			int idx;
			// A dot at index 0 or 1 does not cut the string, so "k.t." versus "k." is compared
			// whole and matches because "k.t." starts with "k.".
			if((idx = s1.indexOf(".")) > 1) { s1 = s1.substring(0,idx); }
			if((idx = s2.indexOf(".")) > 1) { s2 = s2.substring(0,idx); }
			if(s1.startsWith(s2) || s2.startsWith(s1)) { return true; }
		}
		return false;
	}
	/**
	 * Returns true when the correspondence has no affiliations, so there is nothing to filter by.
	 * A candidate is skipped only when both sides have a country or a city group and these differ.
	 * If either side then has no usable organization names, the candidate matches. Otherwise it
	 * matches when one lowercased name is shared.
	 */
	private boolean checkAffiliationMatch(List<SCOPUS_Affiliation2> l_affs1,SCOPUS_Affiliation2 aff2,long mode) {
		if(l_affs1.isEmpty()) { return true; }
		for(SCOPUS_Affiliation2 aff1:l_affs1) {
			if(aff1.country.hasValidText() && aff2.country.hasValidText()
					&& !equivalentText(aff1.country,aff2.country,mode)) { continue; }
			if(aff1.cityGroup.hasValidText() && aff2.cityGroup.hasValidText()
					&& !equivalentText(aff1.cityGroup,aff2.cityGroup,mode)) { continue; }
			Set<String> s_names1 = new HashSet<>();
			for(XMLRetriever<XMLRetrCtxt> ret:aff1.l_names) {
				String n = ret.getText();
				if(!TextUtility.textIsValid(n)) { continue; }
				n = TextUtility.textToOneLine(n.toLowerCase());
				if(!TextUtility.textIsValid(n)) { continue; }
				s_names1.add(n);
			}
			if(s_names1.isEmpty()) { return true; }
			Set<String> s_names2 = new HashSet<>();
			for(XMLRetriever<XMLRetrCtxt> ret:aff2.l_names) {
				String n = ret.getText();
				if(!TextUtility.textIsValid(n)) { continue; }
				n = TextUtility.textToOneLine(n.toLowerCase());
				if(!TextUtility.textIsValid(n)) { continue; }
				s_names2.add(n);
			}
			if(s_names2.isEmpty()) { return true; }
			// removeAll returns true only if the copy lost an element, that is, when the two name
			// sets share at least one entry.
			if(new HashSet<>(s_names1).removeAll(s_names2)) { return true; }
		}
		return false;
	}

	/**
	 * Bit flags combined with OR. M_COMPLETE, M_SURNAME_ONLY and M_INITIALS_ONLY choose the
	 * comparison branch in that priority. The IGNORE flags and M_FORWARD change equivalentText,
	 * and M_AFFILIATION is read only by searchCorrAuthor.
	 */
	private final long M_AFFILIATION = 0x0001;
	private final long M_COMPLETE = 0x0002;
	private final long M_IGNORECASE = 0x0004;
	private final long M_IGNORESPACE = 0x0008;
	private final long M_SURNAME_ONLY = 0x0010;
	private final long M_FORWARD = 0x0020;
	private final long M_IGNOREVOWEL = 0x0040;
	private final long M_INITIALS_ONLY = 0x0080;
	/**
	 * In the three restricted branches, a name part is compared only when both authors have it, so
	 * two authors with no shared parts still match. The default branch needs a positive match
	 * between any surname or given name of one and any of the other, which covers swapped order:
	 * surname X and given name Y match given name X and surname Y.
	 */
	private boolean compareAuthorName(SCOPUS_Author au1,SCOPUS_Author au2,long mode) {
		if((mode & M_COMPLETE) != 0) {
			if(au1.indexedName.hasValidText() && au2.indexedName.hasValidText()
					&& !equivalentText(au1.indexedName,au2.indexedName,mode)) { return false; }
			if(au1.surname.hasValidText() && au2.surname.hasValidText()
					&& !equivalentText(au1.surname,au2.surname,mode)) { return false; }
			if(au1.givenName.hasValidText() && au2.givenName.hasValidText()
					&& !equivalentText(au1.givenName,au2.givenName,mode)) { return false; }
			if(au1.initials.hasValidText() && au2.initials.hasValidText()
					&& !equivalentText(au1.initials,au2.initials,mode)) { return false; }
			return true;
		} else if((mode & M_SURNAME_ONLY) != 0) {
			if(au1.surname.hasValidText() && au2.surname.hasValidText()
					&& !equivalentText(au1.surname,au2.surname,mode)) { return false; }
			return true;
		} else if((mode & M_INITIALS_ONLY) != 0) {
			if(au1.initials.hasValidText() && au2.initials.hasValidText()
					&& !equivalentText(au1.initials,au2.initials,mode)) { return false; }
			return true;
		} else {
			if((au1.surname.hasValidText() && au2.surname.hasValidText()
					&& equivalentText(au1.surname,au2.surname,mode))
					|| (au1.surname.hasValidText() && au2.givenName.hasValidText()
					&& equivalentText(au1.surname,au2.givenName,mode))
					|| (au1.givenName.hasValidText() && au2.surname.hasValidText()
					&& equivalentText(au1.givenName,au2.surname,mode))
					|| (au1.givenName.hasValidText() && au2.givenName.hasValidText()
					&& equivalentText(au1.givenName,au2.givenName,mode))) { return true; }
		}
		return false;
	}
	/**
	 * With M_AFFILIATION and more than one group, groups whose affiliation fails
	 * checkAffiliationMatch are skipped; a single group is never filtered. Returns the auid texts
	 * of matching authors, so one author found in several groups yields one entry.
	 */
	private Set<String> searchCorrAuthor(List<SCOPUS_AuthorGroup> l_authorGroups,SCOPUS_Author cauth,SCOPUS_Correspondence corr,long mode) {
		HashSet<String> s_corr_auids = new HashSet<>();
		for(SCOPUS_AuthorGroup group:l_authorGroups) {
			if(((mode&M_AFFILIATION) != 0) && (l_authorGroups.size() > 1)
					&& !checkAffiliationMatch(corr.l_affiliations,group.affiliation,mode)) { continue; }
			for(SCOPUS_Author auth:group.l_authors) {
				if(!compareAuthorName(cauth,auth,mode)) { continue; }
				s_corr_auids.add(auth.auid.getText());
			}
		}
		return s_corr_auids;
	}
	/**
	 * Together with the next field, caches the result so marking runs once per instance.
	 * correspondenceStatus holds true until the first run finishes.
	 */
	private boolean correspondenceIsMarked = false;
	private boolean correspondenceStatus = true;
	/**
	 * Synchronized so that only one thread runs the marking; later calls return the cached status
	 * without touching the authors again.
	 */
	public synchronized boolean markCorrespondence() {
		if(correspondenceIsMarked) { return correspondenceStatus; }
		correspondenceIsMarked = true;
		boolean st = true;
		SCOPUS_BibrecordHead head = item.bibrecord.head;
		SCOPUS_Correspondence corr = head.correspondence;
		HashSet<String> s_all_corr_auids = new HashSet<>();
		Set<String> s_auids = collectAUIDs(head.l_authorGroups);
		// When there is one distinct author, or at least as many correspondence persons as
		// distinct auids, every author is taken as corresponding. For example, 3 auids and 3
		// persons marks all 3.
		if((s_auids.size() == 1) || (s_auids.size() <= corr.l_authors.size())) {
			s_all_corr_auids.addAll(s_auids);
		} else if(corr.l_authors.size() > 0) {
			// Each correspondence person is resolved on its own, and the auids found for all
			// persons are pooled.
			for(SCOPUS_Author cauth:corr.l_authors) {
				long lastMode = M_COMPLETE;
				Set<String> s_corr_auids = searchCorrAuthor(head.l_authorGroups,cauth,corr,lastMode);
				if(s_corr_auids.size() < 1) {
					// loosen the name comparison step by step until exactly one author matches
					for(long mode:new long[] {
							M_COMPLETE | M_IGNORECASE,
							M_COMPLETE | M_IGNORECASE | M_IGNORESPACE,
							M_IGNORECASE,
							M_IGNORECASE | M_IGNORESPACE,
							M_SURNAME_ONLY,
							M_SURNAME_ONLY | M_IGNORECASE | M_IGNORESPACE,
							M_FORWARD | M_SURNAME_ONLY | M_IGNORECASE,
							M_IGNOREVOWEL | M_FORWARD | M_SURNAME_ONLY | M_IGNORECASE,
							M_INITIALS_ONLY | M_FORWARD | M_IGNORECASE
					}) {
						// If no mode yields exactly one match, the set from the last mode tried is
						// kept, whatever its size.
						lastMode = mode;
						s_corr_auids = searchCorrAuthor(head.l_authorGroups,cauth,corr,lastMode);
						if(s_corr_auids.size() == 1) { break; }
					}
				} else if(s_corr_auids.size() > 1) {
					// narrow down ambiguous matches by affiliation
					for(long mode:new long[] {
							M_COMPLETE | M_AFFILIATION
					}) {
						// If the affiliation filter does not give exactly one auid, the earlier
						// ambiguous set is kept.
						lastMode = mode;
						Set<String> set = searchCorrAuthor(head.l_authorGroups,cauth,corr,lastMode);
						if(set.size() == 1) { s_corr_auids = set; break; }
					}
				}
				// Any person not resolved to exactly one auid makes the status false, yet all
				// auids found for it are still marked below.
				if(s_corr_auids.size() != 1) { st = false; }
				s_all_corr_auids.addAll(s_corr_auids);
			}
		}
		// With nothing collected, the authors' correspondence fields are left as they were.
		if(s_all_corr_auids.size() > 0) {
			for(SCOPUS_AuthorGroup group:head.l_authorGroups) {
				for(SCOPUS_Author auth:group.l_authors) {
					// Authors without a valid auid are never marked, even when all authors were
					// taken as corresponding.
					if(auth.auid.hasValidText())
						{ auth.correspondence = s_all_corr_auids.contains(auth.auid.getText()) ? "t" : "f"; }
				}
			}
		}
		correspondenceStatus = st;
		return st;
	}
	// STATIC EXTRDB

	public static PgRDB.Column extrdb_c_eid = new PgRDB.Column("eid");
	public static PgRDB.Column extrdb_c_content = new PgRDB.Column("content");
	/**
	 * One row per eid holding the raw UTLF data; eid is not null and content may be left out.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_xml
			= new ExtRDB.ExtRDBTable("scopus_abstract_xml",extrdb_c_eid.notNull(),extrdb_c_content);
	/**
	 * Integer column filled from the author's seq text.
	 */
	public static PgRDB.Column extrdb_c_aunth = new PgRDB.Column("aunth","integer");
	public static PgRDB.Column extrdb_c_autype = new PgRDB.Column("autype");
	public static PgRDB.Column extrdb_c_auid = new PgRDB.Column("auid");
	public static PgRDB.Column extrdb_c_orcid = new PgRDB.Column("orcid");
	public static PgRDB.Column extrdb_c_auname = new PgRDB.Column("auname");
	public static PgRDB.Column extrdb_c_afid = new PgRDB.Column("afid");
	public static PgRDB.Column extrdb_c_afname = new PgRDB.Column("afname");
	public static PgRDB.Column extrdb_c_afcountry = new PgRDB.Column("afcountry");
	public static PgRDB.Column extrdb_c_ours = new PgRDB.Column("ours","boolean");
	public static PgRDB.Column extrdb_c_corre = new PgRDB.Column("corre","boolean");
	public static PgRDB.Column extrdb_c_stCorre = new PgRDB.Column("st_corre","boolean");
	/**
	 * One row per author per author group. Group-level affiliation columns repeat on each author's
	 * row, and st_corre holds the markCorrespondence status for the whole article.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_author = new ExtRDB.ExtRDBTable("scopus_abstract_author",
			extrdb_c_eid.notNull(),extrdb_c_aunth,extrdb_c_autype,extrdb_c_auid,extrdb_c_orcid,extrdb_c_auname,
			extrdb_c_afid,extrdb_c_afname,extrdb_c_afcountry,extrdb_c_ours,extrdb_c_corre,extrdb_c_stCorre);
	public static PgRDB.Column extrdb_c_year = new PgRDB.Column("year","integer");
	public static PgRDB.Column extrdb_c_fyear = new PgRDB.Column("fyear","integer");
	public static PgRDB.Column extrdb_c_authors = new PgRDB.Column("authors","integer");
	public static PgRDB.Column extrdb_c_author = new PgRDB.Column("author");
	public static PgRDB.Column extrdb_c_title = new PgRDB.Column("title");
	public static PgRDB.Column extrdb_c_source = new PgRDB.Column("source");
	public static PgRDB.Column extrdb_c_sourceid = new PgRDB.Column("sourceid");
	public static PgRDB.Column extrdb_c_issn = new PgRDB.Column("issn");
	public static PgRDB.Column extrdb_c_volume = new PgRDB.Column("volume");
	public static PgRDB.Column extrdb_c_issue = new PgRDB.Column("issue");
	public static PgRDB.Column extrdb_c_page = new PgRDB.Column("page");
	public static PgRDB.Column extrdb_c_aggtype = new PgRDB.Column("aggtype");
	public static PgRDB.Column extrdb_c_subtype = new PgRDB.Column("subtype");
	public static PgRDB.Column extrdb_c_date = new PgRDB.Column("date");
	public static PgRDB.Column extrdb_c_pmid = new PgRDB.Column("pmid");
	public static PgRDB.Column extrdb_c_doi = new PgRDB.Column("doi");
	/**
	 * One summary row per eid with years, counts, source fields and the "ours" flag.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_abstract = new ExtRDB.ExtRDBTable("scopus_abstract",
			extrdb_c_eid.notNull(),extrdb_c_year,extrdb_c_fyear,extrdb_c_authors,extrdb_c_author,extrdb_c_title,
			extrdb_c_source,extrdb_c_sourceid,extrdb_c_issn,extrdb_c_volume,extrdb_c_issue,extrdb_c_page,
			extrdb_c_date,extrdb_c_pmid,extrdb_c_doi,extrdb_c_aggtype,extrdb_c_subtype,extrdb_c_ours);
	public static PgRDB.Column extrdb_c_subject = new PgRDB.Column("subject");
	public static PgRDB.Column extrdb_c_area = new PgRDB.Column("area");
	public static PgRDB.Column extrdb_c_areaname = new PgRDB.Column("areaname");
	/**
	 * One row per distinct subject area code per eid.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_area = new ExtRDB.ExtRDBTable("scopus_abstract_area",
			extrdb_c_eid.notNull(),extrdb_c_subject,extrdb_c_area,extrdb_c_areaname);

	/**
	 * Indexes and replica identity are set up only when create returns true for that table. The
	 * xml and summary tables use a unique eid index, since they hold one row per eid. The author
	 * and area tables hold several rows per eid and use a unique index on eid plus ExtRDB.c_age.
	 */
	public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster,boolean renew) {
		if(extrdb_t_xml.create(cluster,renew)) {
			extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_eid,true));
		}
		if(extrdb_t_author.create(cluster,renew)) {
			extrdb_t_author.setReplicaIdentity(extrdb_t_author.createIndex(true,extrdb_c_eid,ExtRDB.c_age));
			extrdb_t_author.createIndex(extrdb_c_eid,false);
			extrdb_t_author.createIndex(extrdb_c_auid,false);
			extrdb_t_author.createIndex(extrdb_c_afid,false);
		}
		if(extrdb_t_abstract.create(cluster,renew)) {
			extrdb_t_abstract.setReplicaIdentity(extrdb_t_abstract.createIndex(extrdb_c_eid,true));
			extrdb_t_abstract.createIndex(extrdb_c_year,false);
			extrdb_t_abstract.createIndex(extrdb_c_fyear,false);
			extrdb_t_abstract.createIndex(extrdb_c_sourceid,false);
			extrdb_t_abstract.createIndex(extrdb_c_issn,false);
			extrdb_t_abstract.createIndex(extrdb_c_date,false);
			extrdb_t_abstract.createIndex(extrdb_c_pmid,false);
			extrdb_t_abstract.createIndex(extrdb_c_doi,false);
			extrdb_t_abstract.createIndex(extrdb_c_aggtype,false);
			extrdb_t_abstract.createIndex(extrdb_c_subtype,false);
		}
		if(extrdb_t_area.create(cluster,renew)) {
			extrdb_t_area.setReplicaIdentity(extrdb_t_area.createIndex(true,extrdb_c_eid,ExtRDB.c_age));
			extrdb_t_area.createIndex(extrdb_c_eid,false);
			extrdb_t_area.createIndex(extrdb_c_subject,false);
			extrdb_t_area.createIndex(extrdb_c_area,false);
		}
	}

	/**
	 * An invalid id returns at once, and a failed resolve prints a message and returns before any
	 * table is touched. Each of the four blocks replaces the rows keyed by the eid, passing
	 * lastModified along.
	 */
	public static void extrdbUpdate(UTLFId utlfid, long lastModified) {
		Logistics.Id<Scopus.ArticleIdHandler> id = idHandler.createId(utlfid);
		if(!Logistics.isValid(id)) { return; }

		ArticleAbstract abst = idHandler.resolveAndCreateUTLFHandler(id, null);
		if(abst == null) {
			System.err.println("ArticleAbstract.extrdbUpdate: resolve failed: " + id + " : " + utlfid);
			return;
		}
		// A zero lastModified means the caller gave none, so the UTLF timestamp is used.
		if(lastModified == 0L) { lastModified = abst.getUTLFTimestamp(); }
		
		// Local id part 1 is the eid string used as the key in all four tables.
		final String scopusid = id.getLocalId(1);

		{
			// The XML row is written even when parsing failed; content is left out when the data
			// is not valid text.
			String content = abst.getUTLFDataAsString(IOUtility.CS_UTF8);
			ArrayList<PgRDB.Value> cvs = new ArrayList<>();
			cvs.add(extrdb_c_eid.createValue(scopusid));
			if(TextUtility.textIsValid(content)) { cvs.add(extrdb_c_content.createValue(content)); }
			extrdb_t_xml.deleteAndInsert(lastModified,new PgRDB.Where(extrdb_c_eid.eq(scopusid)),cvs);
		}

		{
			ArrayList<PgRDB.Value> cvs = new ArrayList<>();
			// An unavailable abstract passes an empty value list, so no summary values are written
			// for this eid.
			if(abst.isAvailable()) {
				cvs.add(extrdb_c_eid.createValue(scopusid));
				// Together with fyear, written as 0 when the cover date is missing, because the
				// getters return 0.
				cvs.add(extrdb_c_year.createValue(abst.getCivilYear()));
				cvs.add(extrdb_c_fyear.createValue(abst.getFiscalYear()));
				cvs.add(extrdb_c_authors.createValue(abst.getNumberOfAuthors()));
				String s;
				if(TextUtility.textIsValid(s = abst.getAuthorString(" / "))) { cvs.add(extrdb_c_author.createValue(s)); }
				if(TextUtility.textIsValid(s = abst.getTitle())) { cvs.add(extrdb_c_title.createValue(s)); }
				if(TextUtility.textIsValid(s = abst.coreData.publicationName.getText())) { cvs.add(extrdb_c_source.createValue(s)); }
				if(TextUtility.textIsValid(s = abst.coreData.sourceId.getText())) { cvs.add(extrdb_c_sourceid.createValue(s)); }
				if(TextUtility.textIsValid(s = abst.coreData.issn.getText())) { cvs.add(extrdb_c_issn.createValue(s)); }
				if(TextUtility.textIsValid(s = abst.coreData.volume.getText())) { cvs.add(extrdb_c_volume.createValue(s)); }
				if(TextUtility.textIsValid(s = abst.coreData.issue.getText())) { cvs.add(extrdb_c_issue.createValue(s)); }
				if(TextUtility.textIsValid(s = abst.coreData.pageRange.getText())) { cvs.add(extrdb_c_page.createValue(s)); }
				if(TextUtility.textIsValid(s = abst.getDate())) { cvs.add(extrdb_c_date.createValue(s)); }
				if(TextUtility.textIsValid(s = abst.coreData.pmid.getText())) { cvs.add(extrdb_c_pmid.createValue(s)); }
				if(TextUtility.textIsValid(s = abst.coreData.doi.getText())) { cvs.add(extrdb_c_doi.createValue(s)); }
				if(TextUtility.textIsValid(s = abst.coreData.aggregationType.getText())) { cvs.add(extrdb_c_aggtype.createValue(s)); }
				if(TextUtility.textIsValid(s = abst.coreData.subtypeDescription.getText())) { cvs.add(extrdb_c_subtype.createValue(s)); }
				// Based on the top-level affiliations checked against s_MyOrganizationIds, unlike
				// the per-group flag in the author rows.
				cvs.add(extrdb_c_ours.createValue(abst.belongTo(s_MyOrganizationIds)));
			}
			extrdb_t_abstract.deleteAndInsert(lastModified,new PgRDB.Where(extrdb_c_eid.eq(scopusid)),cvs);
		}

		{
			ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
			if(abst.isAvailable()) {
				// Must run before the loop, because it sets the author.correspondence values read
				// below. The returned status is written on every author row.
				boolean stMarkCorr = abst.markCorrespondence();
				for(SCOPUS_AuthorGroup authorGroup : abst.item.bibrecord.head.l_authorGroups) {
					// Holds the group-level columns. It is copied for each author so that
					// per-author values do not build up across rows of the same group.
					ArrayList<PgRDB.Value> cvs0 = new ArrayList<>();
					cvs0.add(extrdb_c_eid.createValue(scopusid));
					cvs0.add(extrdb_c_stCorre.createValue(stMarkCorr));
					String afid = authorGroup.affiliation.afid.getText();
					if(TextUtility.textIsValid(afid)) { cvs0.add(extrdb_c_afid.createValue(afid)); }
					String s;
					if(TextUtility.textIsValid(s = authorGroup.affiliation.getName())) { cvs0.add(extrdb_c_afname.createValue(s)); }
					if(TextUtility.textIsValid(s = authorGroup.affiliation.country.getText())) { cvs0.add(extrdb_c_afcountry.createValue(s)); }
					// Written only when the group has a valid afid; otherwise the ours column is
					// left out of these rows.
					if(TextUtility.textIsValid(afid)) { cvs0.add(extrdb_c_ours.createValue(s_MyOrganizationIds.contains(afid))); }
					for(SCOPUS_Author author : authorGroup.l_authors) {
						ArrayList<PgRDB.Value> cvs = new ArrayList<>(cvs0);
						if(TextUtility.textIsValid(s = author.seq.getText())) { cvs.add(extrdb_c_aunth.createValue(s)); }
						if(TextUtility.textIsValid(s = author.type.getText())) { cvs.add(extrdb_c_autype.createValue(s)); }
						if(TextUtility.textIsValid(s = author.auid.getText())) { cvs.add(extrdb_c_auid.createValue(s)); }
						if(TextUtility.textIsValid(s = author.orcid.getText())) { cvs.add(extrdb_c_orcid.createValue(s)); }
						if(TextUtility.textIsValid(s = author.getName())) { cvs.add(extrdb_c_auname.createValue(s)); }
						// The "t" or "f" set by markCorrespondence goes into the boolean corre
						// column; unmarked authors leave it out.
						if(TextUtility.textIsValid(s = author.correspondence)) { cvs.add(extrdb_c_corre.createValue(s)); }
						cvss.add(cvs);
					}
				}
			}
			extrdb_t_author.deleteAndMultipleInsert(lastModified,new PgRDB.Where(extrdb_c_eid.eq(scopusid)),cvss);
		}
		
		{
			ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
			if(abst.isAvailable()) {
				// Deduplicates by area code: the first entry with a given code wins, and entries
				// without a valid code are skipped.
				HashSet<String> s_processed = new HashSet<>();
				for(SCOPUS_SubjectArea area : abst.l_subjectAreas) {
					String areacode = area.code.getText();
					if(!TextUtility.textIsValid(areacode)) { continue; }
					if(s_processed.contains(areacode)) { continue; }
					s_processed.add(areacode);
					ArrayList<PgRDB.Value> cvs = new ArrayList<>();
					cvs.add(extrdb_c_eid.createValue(scopusid));
					String s;
					if(TextUtility.textIsValid(s = area.abbrev.getText())) { cvs.add(extrdb_c_subject.createValue(s)); }
					cvs.add(extrdb_c_area.createValue(areacode));
					if(TextUtility.textIsValid(s = area.name.getText())) { cvs.add(extrdb_c_areaname.createValue(s)); }
					cvss.add(cvs);
				}
			}
			extrdb_t_area.deleteAndMultipleInsert(lastModified,new PgRDB.Where(extrdb_c_eid.eq(scopusid)),cvss);
		}
	}
	/**
	 * Deletes every row for the eid from the four tables without a timestamp; an invalid id does
	 * nothing.
	 */
	public static void extrdbDelete(UTLFId utlfid, long lastModified) {
		Logistics.Id<Scopus.ArticleIdHandler> id = idHandler.createId(utlfid);
		if(!Logistics.isValid(id)) { return; }

		final String scopusid = id.getLocalId(1);
		extrdb_t_xml.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
		extrdb_t_author.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
		extrdb_t_abstract.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
		extrdb_t_area.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
	}
	/**
	 * Flushes the four tables in the same order that extrdbUpdate writes them.
	 */
	public static void extrdbFlush() {
		extrdb_t_xml.flush();
		extrdb_t_author.flush();
		extrdb_t_abstract.flush();
		extrdb_t_area.flush();
	}

	/**
	 * Typed form of one scopus_abstract_author row, as built by extrdbRetrieveAuthorInfo.
	 */
	public static class AuthorInfo extends ExtRDB.CommonValues {
		public Logistics.Id<Scopus.ArticleIdHandler> eid;
		public int aunth;
		public String autype;
		public Logistics.Id<Scopus.AuthorIdHandler> auid;
		public Logistics.Id<ORCID.IDHandler> orcid;
		public String auname;
		public Logistics.Id<Scopus.AffiliationIdHandler> afid;
		public String afname;
		public String afcountry;
		public boolean ours;
		public boolean corre;
		public boolean st_corre;
	}
	/**
	 * Returns an empty list for an invalid id or after an SQLException, which is printed.
	 * Otherwise it returns one AuthorInfo per author row of the eid.
	 */
	public static List<AuthorInfo> extrdbRetrieveAuthorInfo(Logistics.Id<Scopus.ArticleIdHandler> scopusid) {
		List<AuthorInfo> l_authorInfos = new ArrayList<>();
		if(!Logistics.isValid(scopusid)) { return l_authorInfos; }
		try {
			// The field order here must match the rec.get(n++) reads below: ExtRDB.c_retr comes
			// first and goes to setRetrieved.
			List<List<String>> list = Logistics.extrdbCluster.select(new PgRDB.SQLPhrase[] {
					new PgRDB.Fields(new PgRDB.SQLText[] {
							ExtRDB.c_retr, extrdb_c_eid, extrdb_c_aunth, extrdb_c_autype, extrdb_c_auid, extrdb_c_orcid,
							extrdb_c_auname, extrdb_c_afid, extrdb_c_afname, extrdb_c_afcountry, extrdb_c_ours, extrdb_c_corre, extrdb_c_stCorre
					}),
					new PgRDB.From(extrdb_t_author.getTable()),
					new PgRDB.Where(extrdb_c_eid.eq(scopusid.getLocalId(1)))
			});
			if(list != null) {
				for(List<String> rec : list) {
					int n = 0;
					AuthorInfo ai = new AuthorInfo();
					ai.setRetrieved(rec.get(n++));
					String s;
					// Id columns become Logistics ids only when their text is valid, and stay null
					// otherwise.
					if(TextUtility.textIsValid(s = rec.get(n++))) { ai.eid = eid.idHandler.createId(s); }
					ai.aunth = TextUtility.textToInteger(rec.get(n++));
					ai.autype = rec.get(n++);
					if(TextUtility.textIsValid(s = rec.get(n++))) { ai.auid = Author.idHandler.createId(s); }
					if(TextUtility.textIsValid(s = rec.get(n++))) { ai.orcid = ID.idHandler.createId(s); }
					ai.auname = rec.get(n++);
					if(TextUtility.textIsValid(s = rec.get(n++))) { ai.afid = Affiliation.idHandler.createId(s); }
					ai.afname = rec.get(n++);
					ai.afcountry = rec.get(n++);
					// Together with corre and st_corre, true only when the column text is "t";
					// null or any other text gives false.
					ai.ours = "t".equals(rec.get(n++));
					ai.corre = "t".equals(rec.get(n++));
					ai.st_corre = "t".equals(rec.get(n++));
					l_authorInfos.add(ai);
				}
			}
		} catch(SQLException ex) {
			ExtRDB.printSQLError(System.err,"extrdbRetrieveAuthorInfo.select",ex);
		}
		return l_authorInfos;
	}
}
