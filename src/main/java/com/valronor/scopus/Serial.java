/*
 * Parses a Scopus serial-metadata response stored in a UTLF record, and mirrors selected values
 * into three external relational tables keyed by ISSN. The constructor passes the record to
 * Common, expecting the root element "serial-metadata-response". It then walks each entry element
 * into a tree of XML retrievers and records whether any entry was found. extrdbUpdate resolves an
 * id to a Serial, writes the raw XML row, then a title/publisher row and one row per subject area,
 * or removes every row for that ISSN when no entry was parsed. extrdbCreateTable builds the tables
 * and indexes, and extrdbFlush calls flush on each table.
 */
package com.valronor.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDBCluster;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.scopus.Common;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;

public class Serial extends Common implements Serializable {
    /**
     * Ids use the type "serial" and the pattern "content=serial/ISSN=$1", so the ISSN is the first
     * local part. The intersection cast makes the Serial::new method reference Serializable, which
     * lets the handler build Serial objects when resolving ids and still be serialized.
     */
    public static final Scopus.SerialIdHandler<Serial> idHandler = new Scopus.SerialIdHandler<>("serial", "content=serial/ISSN=$1", (Logistics.UTLFHandlerCreator & Serializable) Serial::new);
    public boolean isAvailable() {
        return available;
    }
    /**
     * Stays false when the constructor returns early on a missing root, or when the response holds
     * no entry element.
     */
    private boolean available = false;

    /**
     * Maps one "info" element under yearly-data. The year comes from an attribute, while the
     * counts and percentages come from child elements.
     */
    public static class Serial_YearlyData extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>
    implements XMLUtility.XMLKeyValueRetriever<Integer,XMLUtility.XMLRetrCtxt>, Serializable {
        public Common.SCOPUS_Integer year = new Common.SCOPUS_Integer();
        public Common.SCOPUS_Integer publicationCount = new Common.SCOPUS_Integer();
        public Common.SCOPUS_Integer citeCountSCE = new Common.SCOPUS_Integer();
        public Common.SCOPUS_Integer zeroCitesSCE = new Common.SCOPUS_Integer();
        public Common.SCOPUS_Real zeroCitesPercentSCE = new Common.SCOPUS_Real();
        public Common.SCOPUS_Real revPercent = new Common.SCOPUS_Real();
        public Serial_YearlyData() {
            addAttributeRetriever("year", year);
            addNodeRetriever("publicationCount", publicationCount);
            addNodeRetriever("citeCountSCE", citeCountSCE);
            addNodeRetriever("zeroCitesSCE", zeroCitesSCE);
            addNodeRetriever("zeroCitesPercentSCE", zeroCitesPercentSCE);
            addNodeRetriever("revPercent", revPercent);
        }
        /**
         * XMLMapRetriever keys this record by the parsed year attribute. For example, year="2020"
         * puts the record in m_yearlyData under 2020.
         */
        @Override
        public Integer getKey(final XMLUtility.XMLRetrCtxt ctx) {
            return year.getInteger();
        }
    }

    /**
     * The four CiteScore elements are registered without a retriever, so they are recognised while
     * parsing but nothing from them is kept in this object.
     */
    public static class Serial_CiteScoreYearInfoList extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>
    implements Serializable {
        public Serial_CiteScoreYearInfoList() {
            addNodeRetriever("citeScoreCurrentMetric", null);
            addNodeRetriever("citeScoreCurrentMetricYear", null);
            addNodeRetriever("citeScoreTracker", null);
            addNodeRetriever("citeScoreTrackerYear", null);
        }
    }

    /**
     * Each child element of an entry is registered here. Those paired with null are accepted but
     * not stored, and only the fields below hold parsed values.
     */
    public static class Serial_Entry extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public Common.SCOPUS_Text title = new Common.SCOPUS_Text();
        public Common.SCOPUS_Text publisher = new Common.SCOPUS_Text();
        public Common.SCOPUS_Text aggregationType = new Common.SCOPUS_Text();
        public Common.SCOPUS_Text sourceId = new Common.SCOPUS_Text();
        /**
         * ISSN and eISSN can repeat inside one entry, so each occurrence is appended to a list
         * instead of overwriting one text value.
         */
        public XMLUtility.XMLListRetriever<Common.SCOPUS_Text,XMLUtility.XMLRetrCtxt> l_issns = new XMLUtility.XMLListRetriever<>(Common.SCOPUS_Text::new);
        public XMLUtility.XMLListRetriever<Common.SCOPUS_Text,XMLUtility.XMLRetrCtxt> l_eIssns = new XMLUtility.XMLListRetriever<>(Common.SCOPUS_Text::new);
        public XMLUtility.XMLListRetriever<Common.SCOPUS_SubjectArea,XMLUtility.XMLRetrCtxt> l_subjectAreas = new XMLUtility.XMLListRetriever<>(Common.SCOPUS_SubjectArea::new);
        public XMLUtility.XMLMapRetriever<Integer,SerialCommon.Serial_SNIP,XMLUtility.XMLRetrCtxt> m_SNIPs = new XMLUtility.XMLMapRetriever<>(SerialCommon.Serial_SNIP::new);
        public XMLUtility.XMLMapRetriever<Integer,SerialCommon.Serial_SJR,XMLUtility.XMLRetrCtxt> m_SJRs = new XMLUtility.XMLMapRetriever<>(SerialCommon.Serial_SJR::new);
        public Serial_CiteScoreYearInfoList citeScoreYearInfo = new Serial_CiteScoreYearInfoList();
        public XMLUtility.XMLMapRetriever<Integer,Serial_YearlyData,XMLUtility.XMLRetrCtxt> m_yearlyData = new XMLUtility.XMLMapRetriever<>(Serial_YearlyData::new);
        public Serial_Entry() {
            addNodeRetriever("dc:title", title);
            addNodeRetriever("dc:publisher", publisher);
            addNodeRetriever("coverageStartYear", null);
            addNodeRetriever("coverageEndYear", null);
            addNodeRetriever("prism:aggregationType", aggregationType);
            addNodeRetriever("source-id", sourceId);
            addNodeRetriever("prism:issn", l_issns);
            addNodeRetriever("prism:eIssn", l_eIssns);
            addNodeRetriever("openaccess", null);
            addNodeRetriever("openaccessArticle", null);
            addNodeRetriever("openArchiveArticle", null);
            addNodeRetriever("openaccessType", null);
            addNodeRetriever("openaccessStartDate", null);
            addNodeRetriever("openaccessWindow", null);
            addNodeRetriever("oaAllowsAuthorPaid", null);
            addNodeRetriever("subject-area", l_subjectAreas);
            addNodeRetriever("link", null);
            addNodeRetriever("prism:url", null);
            // SNIPList, SJRList and yearly-data each wrap their items, so an inline retriever
            // steps one level down and hands every SNIP, SJR or info element to its map.
            addNodeRetriever("SNIPList", new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
                    .addNodeRetriever("SNIP", m_SNIPs));
            addNodeRetriever("SJRList", new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
                    .addNodeRetriever("SJR", m_SJRs));
            addNodeRetriever("citeScoreYearInfoList", citeScoreYearInfo);
            addNodeRetriever("yearly-data", new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
                    .addNodeRetriever("info", m_yearlyData));
        }
    }

    /**
     * Filled with one Serial_Entry per entry element. getEntry uses only the first and returns
     * null when the list is empty.
     */
    private XMLUtility.XMLListRetriever<Serial_Entry,XMLUtility.XMLRetrCtxt> l_entries = new XMLUtility.XMLListRetriever<>(Serial_Entry::new);
    public Serial_Entry getEntry() {
        return l_entries.isEmpty() ? null : l_entries.get(0);
    }

    public Serial(final UTLF u) {
        this(u, null);
    }
    /**
     * The logger is validated inside the super call, and the validated value is assigned back to
     * log so that the retrieval context below uses the same writer.
     */
    public Serial(final UTLF u, PrintWriter log) {
        super(u, null, "serial-metadata-response",
                log = Logistics.validateLogger(log));
        // When Common leaves rootElement null, parsing is skipped and the object stays
        // unavailable.
        if (rootElement == null)
            return;
        final XMLUtility.XMLRetrCtxt ctx = new XMLUtility.XMLRetrCtxt(rootElement, log);
        // Namespace attributes and the link and error nodes are ignored at the root, and each
        // entry element is collected into l_entries.
        new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
                .addIgnoreAttributes("xmlns", "xmlns:dc", "xmlns:prism")
                .addIgnoreNodes("link", "error")
                .addNodeRetriever("entry", l_entries)
                .retrieve(rootElement, ctx);
        available = l_entries.size() > 0;
        // Once parsing is done the DOM is no longer needed, because every value used later lives
        // in the retriever fields.
        rootElement = null;
    }

    /**
     * This column appears in all three tables and is the sole key in every delete and replace
     * condition below.
     */
    public static PgRDB.Column extrdb_c_issn = new PgRDB.Column("issn");
    public static PgRDB.Column extrdb_c_content = new PgRDB.Column("content");
    /**
     * Holds the unparsed UTLF text for each ISSN.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_xml = new ExtRDB.ExtRDBTable("scopus_serial_xml", new PgRDB.Column[] {
                extrdb_c_issn.notNull(), extrdb_c_content,
            });

    public static PgRDB.Column extrdb_c_title = new PgRDB.Column("title");
    public static PgRDB.Column extrdb_c_publisher = new PgRDB.Column("publisher");
    public static PgRDB.Column extrdb_c_aggtype = new PgRDB.Column("aggtype");
    public static PgRDB.Column extrdb_c_sourceid = new PgRDB.Column("sourceid");
    public static ExtRDB.ExtRDBTable extrdb_t_serial = new ExtRDB.ExtRDBTable("scopus_serial", new PgRDB.Column[] {
                extrdb_c_issn.notNull(), extrdb_c_title, extrdb_c_publisher, extrdb_c_aggtype, extrdb_c_sourceid,
            });

    public static PgRDB.Column extrdb_c_subject = new PgRDB.Column("subject");
    public static PgRDB.Column extrdb_c_area = new PgRDB.Column("area");
    public static PgRDB.Column extrdb_c_areaname = new PgRDB.Column("areaname");
    /**
     * Holds one row per subject area of a serial, so one ISSN can have many rows.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_area = new ExtRDB.ExtRDBTable("scopus_serial_area", new PgRDB.Column[] {
                extrdb_c_issn.notNull(), extrdb_c_subject, extrdb_c_area, extrdb_c_areaname,
            });

    /**
     * Indexes are built only when create reports that it created the table, with renew passed
     * straight through. The xml and serial tables use a unique ISSN index as replica identity. The
     * area table needs a unique (issn, age) index for that role, because the ISSN alone repeats
     * across area rows.
     */
    public static void extrdbCreateTable(final ExtRDBCluster<ExtRDB> cluster, final boolean renew) {
        if (extrdb_t_xml.create(cluster, renew)) {
            extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_issn, true));
        }
        if (extrdb_t_serial.create(cluster, renew)) {
            extrdb_t_serial.setReplicaIdentity(extrdb_t_serial.createIndex(extrdb_c_issn, true));
            extrdb_t_serial.createIndex(extrdb_c_sourceid,false);
        }
        if (extrdb_t_area.create(cluster, renew)) {
            extrdb_t_area.setReplicaIdentity(extrdb_t_area.createIndex(
                    true, new PgRDB.Column[] { extrdb_c_issn, ExtRDB.c_age }));
            extrdb_t_area.createIndex(extrdb_c_issn, false);
            extrdb_t_area.createIndex(extrdb_c_subject, false);
            extrdb_t_area.createIndex(extrdb_c_area, false);
        }
    }

    /**
     * A lastModified of 0 means the timestamp is taken from the resolved UTLF record.
     */
    public static void extrdbUpdate(final UTLFId utlfid, long lastModified) {
        final Logistics.Id<Scopus.SerialIdHandler> id = idHandler.createId(utlfid);
        // Ids that fail validation are dropped without logging, unlike resolve failures below,
        // which are reported on stderr.
        if (!Logistics.isValid(id))
            return;
        final Serial serial = idHandler.resolveAndCreateUTLFHandler(id, null);
        if (serial == null) {
            System.err.println("Serial.extrdbUpdate: resolve failed: " + id + " : " + utlfid);
            return;
        }
        if (lastModified == 0)
            lastModified = serial.getUTLFTimestamp();
        // Local id 1 is the value captured by $1 in the id pattern, i.e. the ISSN.
        final String issn = id.getLocalId(1);

        final String content = serial.getUTLFDataAsString(IOUtility.CS_UTF8);
        final ArrayList<PgRDB.Value> cvs = new ArrayList<>();
        cvs.add(extrdb_c_issn.createValue(issn));
        // An empty or invalid content text still yields a row, holding only the ISSN.
        if (TextUtility.textIsValid(content)) {
            cvs.add(extrdb_c_content.createValue(content));
        }
        // Rows matching the ISSN are replaced, so running the update again for the same serial
        // leaves one current row rather than duplicates.
        extrdb_t_xml.deleteAndInsert(lastModified, new PgRDB.Where(extrdb_c_issn.eq(issn)), cvs);

        // Without a parsed entry, the else branch calls extrdbDelete, which removes this ISSN from
        // all three tables, including the xml row just written.
        if (serial.isAvailable()) {
            final Serial_Entry entry = serial.getEntry();
            String text;

            final ArrayList<PgRDB.Value> cvs1 = new ArrayList<>();
            // Each optional column is added only when its text is valid, so missing title or
            // publisher values are left out of the insert instead of being written as empty
            // strings.
            if (entry != null) {
                cvs1.add(extrdb_c_issn.createValue(issn));
                if (TextUtility.textIsValid(text = entry.title.getText()))
                    cvs1.add(extrdb_c_title.createValue(text));
                if (TextUtility.textIsValid(text = entry.publisher.getText()))
                    cvs1.add(extrdb_c_publisher.createValue(text));
                if (TextUtility.textIsValid(text = entry.aggregationType.getText()))
                    cvs1.add(extrdb_c_aggtype.createValue(text));
                if (TextUtility.textIsValid(text = entry.sourceId.getText()))
                    cvs1.add(extrdb_c_sourceid.createValue(text));
            }
            extrdb_t_serial.deleteAndInsert(lastModified, new PgRDB.Where(extrdb_c_issn.eq(issn)), cvs1);
            // Builds one row per subject area and skips areas with no valid code. For example,
            // three areas, one of which has an empty code, give two rows.
            final ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
            if (entry != null) {
                for (final Common.SCOPUS_SubjectArea area : entry.l_subjectAreas) {
                    final String areacode = area.code.getText();
                    if (!TextUtility.textIsValid(areacode))
                        continue;
                    final ArrayList<PgRDB.Value> cvs2 = new ArrayList<>();
                    cvs2.add(extrdb_c_issn.createValue(issn));
                    if (TextUtility.textIsValid(text = area.abbrev.getText()))
                        cvs2.add(extrdb_c_subject.createValue(text));
                    cvs2.add(extrdb_c_area.createValue(areacode));
                    if (TextUtility.textIsValid(text = area.name.getText()))
                        cvs2.add(extrdb_c_areaname.createValue(text));
                    cvss.add(cvs2);
                }
            }
            // Every area row for the ISSN is replaced in one call with the rows collected above.
            extrdb_t_area.deleteAndMultipleInsert(lastModified, new PgRDB.Where(extrdb_c_issn.eq(issn)), cvss);

        } else {
            // エントリが無いので削除
            extrdbDelete(id, lastModified);
        }
    }

    /**
     * Removes the ISSN's rows from the xml, serial and area tables, in that order, using the same
     * ISSN condition as the updates.
     */
    public static void extrdbDelete(final UTLFId utlfid, long lastModified) {
        final Logistics.Id<Scopus.SerialIdHandler> id = idHandler.createId(utlfid);
        if (!Logistics.isValid(id))
            return;
        final String issn = id.getLocalId(1);
        for (final ExtRDB.ExtRDBTable t : new ExtRDB.ExtRDBTable[] { extrdb_t_xml, extrdb_t_serial, extrdb_t_area, }) {
            t.delete(new PgRDB.Where(extrdb_c_issn.eq(issn)));
        }
    }

    /**
     * Calls flush on each of the three tables in the same order as extrdbDelete.
     */
    public static void extrdbFlush() {
        for (final ExtRDB.ExtRDBTable t : new ExtRDB.ExtRDBTable[] { extrdb_t_xml, extrdb_t_serial, extrdb_t_area, }) {
            t.flush();
        }
    }
}
