/*
 * Stand-in for the records system's host (jp.ac.tokushima_u.db.logistics.scopus.Common), which no registry serves.
 * Written from the calls of the handlers in com.valronor.scopus: the base of a Scopus record's handler (it parses
 * the record's XML) and the retrievers of the elements that Scopus records share.
 */
package jp.ac.tokushima_u.db.logistics.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLElement;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLIntegerRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLRetrCtxt;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLTextRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLUniversalRetriever;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.cache.DTDCache;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.db.utlf.content.UDict;

public class Common implements Serializable {
	/** The organisation's Scopus affiliation ids (setting SCOPUS_AFIDS, separated by commas or spaces). */
	public static Set<String> s_MyOrganizationIds = new TreeSet<>();
	static {
		for ( String afid : Logistics.setting("SCOPUS_AFIDS", "").split("[,\\s]+") ) {
			if ( TextUtility.textIsValid(afid) ) { s_MyOrganizationIds.add(afid); }
		}
	}

	private final UTLF utlf;
	/** The root of the record's XML when it is named as the handler expects; handlers clear it when done. */
	protected XMLElement rootElement;

	public Common(UTLF u, String prefix, String rootName, PrintWriter log) { this(u, u.getContentDict(), prefix, rootName, log); }
	public Common(UDict d, String prefix, String rootName, PrintWriter log) { this(null, d, prefix, rootName, log); }
	/** Parses the data item whose text starts with prefix (null: any); "" as rootName parses nothing. */
	private Common(UTLF u, UDict d, String prefix, String rootName, PrintWriter log) {
		utlf = u;
		if ( rootName.isEmpty() ) { return; }
		log = Logistics.validateLogger(log);
		for ( Object item : d.getObjects() ) {
			if ( !(item instanceof UData) ) { continue; }
			String text = new String(((UData)item).getData(), IOUtility.CS_UTF8);
			if ( prefix != null && !text.startsWith(prefix) ) { continue; }
			XMLElement root = XMLUtility.xmlParse(XMLUtility.xmlCreateBuilder(true, true, false, new DTDCache()), new StringReader(text));
			if ( root != null && rootName.equals(root.name()) ) {
				rootElement = root;
				return;
			}
			log.println(getClass().getSimpleName() + ": the root is not " + rootName + ": " + (root == null ? null : root.name()));
			log.flush();
			return;
		}
		log.println(getClass().getSimpleName() + ": no data item starts with " + prefix);
		log.flush();
	}

	public UTLF getUTLF() { return utlf; }
	public long getUTLFTimestamp() { return Logistics.getUTLFTimestamp(utlf); }
	public String getUTLFDataAsString(Charset cs) { return Logistics.getUTLFDataAsString(utlf, cs); }

	public static class SCOPUS_Text extends XMLTextRetriever<XMLRetrCtxt> implements Serializable {}

	public static class SCOPUS_Integer extends XMLIntegerRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Integer() { super(0); }
	}

	public static class SCOPUS_Real extends XMLTextRetriever<XMLRetrCtxt> implements Serializable {}

	/** &lt;subject-area code="1700" abbrev="COMP"&gt;General Computer Science&lt;/subject-area&gt; */
	public static class SCOPUS_SubjectArea extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text code = new SCOPUS_Text();
		public SCOPUS_Text abbrev = new SCOPUS_Text();
		public SCOPUS_Text name = new SCOPUS_Text();
		public SCOPUS_SubjectArea() {
			addAttributeRetriever("code", code);
			addAttributeRetriever("abbrev", abbrev);
			setTextRetriever(name);
		}
	}

	/** An author of an abstract (authors, author-group) or the person of its correspondence. */
	public static class SCOPUS_Author extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text seq = new SCOPUS_Text();
		public SCOPUS_Text type = new SCOPUS_Text();
		public SCOPUS_Text auid = new SCOPUS_Text();
		public SCOPUS_Text orcid = new SCOPUS_Text();
		public SCOPUS_Text indexedName = new SCOPUS_Text();
		public SCOPUS_Text surname = new SCOPUS_Text();
		public SCOPUS_Text givenName = new SCOPUS_Text();
		public SCOPUS_Text initials = new SCOPUS_Text();
		/** "t" or "f" once the abstract's correspondence is marked. */
		public String correspondence;
		public SCOPUS_Author() {
			addAttributeRetriever("seq", seq);
			addAttributeRetriever("type", type);
			addAttributeRetriever("auid", auid);
			addAttributeRetriever("orcid", orcid);
			addIgnoreAttributes("date-locked");
			addNodeRetriever("ce:indexed-name", indexedName);
			addNodeRetriever("ce:surname", surname);
			addNodeRetriever("ce:given-name", givenName);
			addNodeRetriever("ce:initials", initials);
			addIgnoreNodes("preferred-name", "author-url", "affiliation", "ce:e-address", "ce:degrees", "ce:suffix");
		}
		/** Surname and given name (or initials); the indexed name when there is neither. */
		public String getName() {
			String given = givenName.hasValidText() ? givenName.getText() : initials.hasValidText() ? initials.getText() : "";
			String n = TextUtility.textToOneLine((surname.hasValidText() ? surname.getText() : "") + " " + given);
			if ( TextUtility.textIsValid(n) ) { return n; }
			return indexedName.hasValidText() ? indexedName.getText() : "";
		}
	}

	/** &lt;affiliation id="60000001"&gt; of an abstract. */
	public static class SCOPUS_Affiliation extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text afid = new SCOPUS_Text();
		public SCOPUS_Affiliation() {
			addAttributeRetriever("id", afid);
			addIgnoreAttributes("href");
			addIgnoreNodes("affilname", "affiliation-city", "affiliation-country");
		}
	}

	/** &lt;language xml:lang="eng"/&gt; */
	public static class SCOPUS_Language extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_Language() { addIgnoreAttributes("xml:lang"); }
	}

	/** &lt;mainterm weight="a" candidate="n"&gt;term&lt;/mainterm&gt; */
	public static class SCOPUS_MainTerm extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_MainTerm() {
			addIgnoreAttributes("weight", "candidate");
			setTextRetriever(new SCOPUS_Text());
		}
	}

	/** &lt;issn type="print"&gt;12345678&lt;/issn&gt; */
	public static class SCOPUS_ISSN extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {
		public SCOPUS_ISSN() {
			addIgnoreAttributes("type");
			setTextRetriever(new SCOPUS_Text());
		}
	}
}
