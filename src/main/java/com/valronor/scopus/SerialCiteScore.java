/*
 * Parses a Scopus serial-metadata-response XML document into a tree of retrievers and copies its
 * metrics into three relational tables keyed by ISSN. The constructor runs the retrievers over the
 * root element and records whether any entry was found. extrdbUpdate resolves a serial id, stores
 * the raw XML, and works out a year range from the SNIP, SJR and CiteScore data. It then replaces
 * the per-year rows and the per-subject rank rows for that ISSN. The tables come from
 * extrdbCreateTable, and extrdbFlush flushes all three.
 */
package com.valronor.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import com.valronor.scopus.SerialCommon.Serial_SJR;
import com.valronor.scopus.SerialCommon.Serial_SNIP;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.PgRDB.Column;
import jp.ac.tokushima_u.db.common.PgRDB.Where;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLKeyValueRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLListRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLMapRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLRetrCtxt;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLUniversalRetriever;
import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDB.ExtRDBTable;
import jp.ac.tokushima_u.db.logistics.ExtRDBCluster;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.scopus.Common;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;

@SuppressWarnings("unchecked")
public class SerialCiteScore extends Common implements Serializable {

    // Handler
    public static final Scopus.SerialIdHandler<SerialCiteScore> idHandler
            = new Scopus.SerialIdHandler<>("serial-citescore", "content=serial-citescore/ISSN=$1", (Logistics.UTLFHandlerCreator & Serializable) SerialCiteScore::new);

    /**
     * True only when the constructor found a root element and parsed at least one entry element
     * from it.
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Stays false when the constructor returns early because rootElement is null.
     */
    private boolean available = false;

    /**
     * Every entry element adds one SerialCiteScore_Entry here, but only the first is exposed
     * through getEntry.
     */
    private XMLListRetriever<SerialCiteScore_Entry, XMLRetrCtxt> l_entries
            = new XMLListRetriever<>(SerialCiteScore_Entry::new);

    /**
     * Returns the first parsed entry, or null when the list is empty, including when no root
     * element was found.
     */
    public SerialCiteScore_Entry getEntry() {
        return l_entries.isEmpty() ? null : l_entries.get(0);
    }

    // コンストラクタ
    public SerialCiteScore(UTLF utlf) {
        // Passes a null logger, which the two-argument constructor replaces through
        // Logistics.validateLogger.
        this(utlf, null);
    }

    /**
     * The log parameter is reassigned to the validated logger inside the super call, so the
     * XMLRetrCtxt built below uses that logger, not the raw argument.
     */
    public SerialCiteScore(UTLF utlf, PrintWriter log) {
        super(utlf, null, "serial-metadata-response", log = Logistics.validateLogger(log));

        // With no root element, the constructor stops here: no entries are parsed and available
        // stays false.
        if(rootElement == null) {
            return;
        }

        // Namespace attributes and link/error nodes are skipped at the top level, and each entry
        // element goes to l_entries.
        XMLRetrCtxt ctx = new XMLRetrCtxt(rootElement, log);
        (new XMLUniversalRetriever())
                .addIgnoreAttributes("xmlns", "xmlns:dc", "xmlns:prism")
                .addIgnoreNodes("link", "error")
                .addNodeRetriever("entry", l_entries)
                .retrieve(rootElement, ctx);

        available = l_entries.size() > 0 ;

        // The root reference is dropped once its data has been copied into the retrievers; the
        // rest of this class reads only those retrievers.
        rootElement = null;
    }

    /**
     * Maps each child element name of an entry to a field retriever. Names registered with a null
     * retriever are accepted but stored in no field.
     */
    public static class SerialCiteScore_Entry extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {

        // XML要素
        public SCOPUS_Text title = new SCOPUS_Text();
        public SCOPUS_Text publisher = new SCOPUS_Text();
        public SCOPUS_Text aggregationType = new SCOPUS_Text();
        public SCOPUS_Text sourceId = new SCOPUS_Text();
        public XMLListRetriever<SCOPUS_Text, XMLRetrCtxt> l_issns 
            = new XMLListRetriever<>(SCOPUS_Text::new);
        public XMLListRetriever<SCOPUS_Text, XMLRetrCtxt> l_eIssns 
            = new XMLListRetriever<>(SCOPUS_Text::new);
        public XMLListRetriever<SCOPUS_SubjectArea, XMLRetrCtxt> l_subjectAreas 
            = new XMLListRetriever<>(SCOPUS_SubjectArea::new);
        /**
         * Keyed by the year attribute through Serial_SNIP.getKey, so extrdbUpdate can look SNIP
         * values up by year. m_SJRs works the same way.
         */
        public XMLMapRetriever<Integer, Serial_SNIP, XMLRetrCtxt> m_SNIPs 
            = new XMLMapRetriever<>(Serial_SNIP::new);
        public XMLMapRetriever<Integer, Serial_SJR, XMLRetrCtxt> m_SJRs 
            = new XMLMapRetriever<>(Serial_SJR::new);
        public Serial_CiteScoreYearInfoList citeScoreYearInfo = new Serial_CiteScoreYearInfoList();

        // コンストラクタ
        public SerialCiteScore_Entry() {
            this.addNodeRetriever("dc:title", title);
            this.addNodeRetriever("dc:publisher", publisher);
            this.addNodeRetriever("coverageStartYear", null);
            this.addNodeRetriever("coverageEndYear", null);
            this.addNodeRetriever("prism:aggregationType", aggregationType);
            this.addNodeRetriever("source-id", sourceId);
            this.addNodeRetriever("prism:issn", l_issns);
            this.addNodeRetriever("prism:eIssn", l_eIssns);
            this.addNodeRetriever("openaccess", null);
            this.addNodeRetriever("openaccessArticle", null);
            this.addNodeRetriever("openArchiveArticle", null);
            this.addNodeRetriever("openaccessType", null);
            this.addNodeRetriever("openaccessStartDate", null);
            this.addNodeRetriever("openaccessWindow", null);
            this.addNodeRetriever("oaAllowsAuthorPaid", null);
            this.addNodeRetriever("subject-area", l_subjectAreas);
            this.addNodeRetriever("link", null);
            this.addNodeRetriever("prism:url", null);
            // SNIPList and SJRList are wrapper elements: an inline retriever routes each SNIP or
            // SJR child into the matching year-keyed map.
            this.addNodeRetriever("SNIPList", new XMLUniversalRetriever<XMLRetrCtxt>()
                    .addNodeRetriever("SNIP", m_SNIPs)
            );
            this.addNodeRetriever("SJRList", new XMLUniversalRetriever<XMLRetrCtxt>()
                    .addNodeRetriever("SJR", m_SJRs)
            );
            this.addNodeRetriever("citeScoreYearInfoList", citeScoreYearInfo);
        }

    }

    /**
     * Captures only the year attribute. Its count and percentage children have null retrievers.
     */
    public static class Serial_YearlyData extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {

        public Serial_YearlyData() {
            this.addAttributeRetriever("year", year);
            this.addNodeRetriever("publicationCount", null);
            this.addNodeRetriever("citeCountSCE", null);
            this.addNodeRetriever("zeroCitesSCE", null);
            this.addNodeRetriever("zeroCitesPercentSCE", null);
            this.addNodeRetriever("revPercent", null);
        }

        public SCOPUS_Text year = new SCOPUS_Text();

    }

    /**
     * Holds every citeScoreYearInfo element in document order. The current-metric and tracker
     * children are registered with null retrievers and are not kept.
     */
    public static class Serial_CiteScoreYearInfoList extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {

        public Serial_CiteScoreYearInfoList() {
            this.addNodeRetriever("citeScoreCurrentMetric", null);
            this.addNodeRetriever("citeScoreCurrentMetricYear", null);
            this.addNodeRetriever("citeScoreTracker", null);
            this.addNodeRetriever("citeScoreTrackerYear", null);
            this.addNodeRetriever("citeScoreYearInfo", l_yearInfos);
        }

        public XMLListRetriever<Serial_CiteScoreYearInfo, XMLRetrCtxt> l_yearInfos
             = new XMLListRetriever<>(Serial_CiteScoreYearInfo::new);

        // When several entries share the year, the one with status "Complete" is preferred
        public Serial_CiteScoreYearInfo getYearInfo(int year) {
            // Collects the entries whose year matches. Because -1 is the fallback given to
            // getAsInteger, an entry whose year can't be read as an integer matches no real year.
            List<Serial_CiteScoreYearInfo> list = new ArrayList<>();
            for(Serial_CiteScoreYearInfo yearInfo : l_yearInfos) {
                if(year == yearInfo.year.getAsInteger(-1)) {
                    list.add(yearInfo);
                }
            }
            // If several entries share a year, one with status "Complete" wins; otherwise the
            // first in document order is used. For example, two 2021 entries, the second marked
            // "Complete", return the second.
            switch(list.size()) {
                case 0:
                    return null;
                case 1:
                    return list.get(0);
                default:
                    for(Serial_CiteScoreYearInfo yearInfo : list) {
                        if("Complete".equals(yearInfo.status.getText())) {
                            return yearInfo;
                        }
                    }
                    if(list.size() > 0) {
                        return list.get(0);
                    }
                    return null;
            }
        }
    }

    /**
     * One CiteScore block for a year, keyed by its integer year attribute. Its citeScoreInfo
     * children are reached through the citeScoreInformationList wrapper.
     */
    public static class Serial_CiteScoreYearInfo extends XMLUniversalRetriever<XMLRetrCtxt> implements XMLKeyValueRetriever<Integer, XMLRetrCtxt>, Serializable {

        public Serial_CiteScoreYearInfo() {
            this.addAttributeRetriever("year", year);
            this.addAttributeRetriever("status", status);
            this.addNodeRetriever("citeScoreInformationList", 
                    new XMLUniversalRetriever<XMLRetrCtxt>()
                            .addNodeRetriever("citeScoreInfo", l_citeScoreInformation)
            );
        }

        public SCOPUS_Integer year = new SCOPUS_Integer();
        public SCOPUS_Text status = new SCOPUS_Text();
        public XMLListRetriever<Serial_CiteScoreInfo, XMLRetrCtxt> l_citeScoreInformation
             = new XMLListRetriever<>(Serial_CiteScoreInfo::new);

        @Override
        public Integer getKey(XMLRetrCtxt ctx) {
            // Gives the integer form of the year attribute as the key.
            return year.getInteger();
        }

    }

    /**
     * One citeScoreInfo element: document type, counts, score and subject ranks. Ranks are
     * collected in a map keyed by subject code.
     */
    public static class Serial_CiteScoreInfo extends XMLUniversalRetriever<XMLRetrCtxt> implements Serializable {

        public Serial_CiteScoreInfo() {
            this.addNodeRetriever("docType", docType);
            this.addNodeRetriever("scholarlyOutput", scholarlyOutput);
            this.addNodeRetriever("citationCount", citationCount);
            this.addNodeRetriever("citeScore", citeScore);
            this.addNodeRetriever("percentCited", percentCited);
            // Each citeScoreSubjectRank element becomes a map entry keyed by its subjectCode text,
            // through CiteScoreSubjectRank.getKey.
            this.addNodeRetriever("citeScoreSubjectRank", m_subjectRanks);
        }

        public SCOPUS_Text docType = new SCOPUS_Text();
        public SCOPUS_Integer scholarlyOutput = new SCOPUS_Integer();
        public SCOPUS_Integer citationCount = new SCOPUS_Integer();
        public SCOPUS_Real citeScore = new SCOPUS_Real();
        public SCOPUS_Integer percentCited = new SCOPUS_Integer();
        public XMLMapRetriever<String, CiteScoreSubjectRank, XMLRetrCtxt> m_subjectRanks
                = new XMLMapRetriever<>(CiteScoreSubjectRank::new);

    }

    public static class CiteScoreSubjectRank extends XMLUniversalRetriever<XMLRetrCtxt> implements XMLKeyValueRetriever<String, XMLRetrCtxt>, Serializable {

        public CiteScoreSubjectRank() {
            this.addNodeRetriever("subjectCode", subjectCode);
            this.addNodeRetriever("rank", rank);
            this.addNodeRetriever("percentile", percentile);
        }

        public SCOPUS_Text subjectCode = new SCOPUS_Text();
        public SCOPUS_Integer rank = new SCOPUS_Integer();
        public SCOPUS_Integer percentile = new SCOPUS_Integer();

        @Override
        public String getKey(XMLRetrCtxt ctx) {
            // Uses the subject code text as the map key.
            return subjectCode.getText();
        }

    }

    // SCOPUS RDB tables and creators
    public static Column extrdb_c_issn = new Column("issn");
    public static Column extrdb_c_content = new Column("content");
    /**
     * Raw XML table with one issn row per resolved serial. The content column is filled only when
     * the XML text is valid.
     */
    public static ExtRDBTable extrdb_t_xml = new ExtRDBTable(
            "scopus_citescore_xml",
            new Column[]{
                extrdb_c_issn.notNull(),
                extrdb_c_content});

    /**
     * The year column is integer, and the metric columns are double precision. The SNIP, SJR,
     * CiteScore and percent-cited values are written from their text forms.
     */
    public static Column extrdb_c_year = new Column("year", "integer");
    public static Column extrdb_c_snip = new Column("snip", "double precision");
    public static Column extrdb_c_sjr = new Column("sjr", "double precision");
    public static Column extrdb_c_csStat = new Column("cs_stat");
    public static Column extrdb_c_citescore = new Column("citescore", "double precision");
    /**
     * Per-year table with one row for each year in the computed range for an ISSN. SNIP, SJR and
     * CiteScore values are filled only where that year has them.
     */
    public static ExtRDBTable extrdb_t_yearly = new ExtRDBTable(
            "scopus_serial_yearly",
            new Column[]{
                extrdb_c_issn.notNull(),
                extrdb_c_year,
                extrdb_c_snip,
                extrdb_c_sjr,
                extrdb_c_csStat,
                extrdb_c_citescore});

    public static Column extrdb_c_schOutput = new Column("sch_output", "integer");
    public static Column extrdb_c_citeCnt = new Column("cite_cnt", "integer");
    public static Column extrdb_c_pCited = new Column("pcited", "double precision");
    public static Column extrdb_c_area = new Column("area");
    public static Column extrdb_c_rank = new Column("rank", "integer");
    public static Column extrdb_c_percentile = new Column("percentile", "double precision");
    /**
     * Per-subject rank table: one row per year, citeScoreInfo element and subject rank. It repeats
     * the issn, year and status values of the yearly table.
     */
    public static ExtRDBTable extrdb_t_rank = new ExtRDBTable(
            "scopus_serial_rank",
            new Column[]{
                extrdb_c_issn.notNull(),
                extrdb_c_year,
                extrdb_c_csStat,
                extrdb_c_schOutput,
                extrdb_c_citeCnt,
                extrdb_c_citescore,
                extrdb_c_pCited,
                extrdb_c_area,
                extrdb_c_rank,
                extrdb_c_percentile});

    /**
     * Indexes and the replica identity are set up only when create returns true. The renew flag is
     * passed straight to create. The XML table uses a unique issn index as its replica identity.
     * The other two hold many rows per ISSN, so they use a unique (issn, age) index plus separate
     * lookup indexes.
     */
    public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> ext, boolean renew) {
        if (extrdb_t_xml.create(ext, renew)) {
            extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_issn, true));
        }
        if (extrdb_t_yearly.create(ext, renew)) {
            extrdb_t_yearly.setReplicaIdentity(extrdb_t_yearly.createIndex(true, extrdb_c_issn, ExtRDB.c_age));
            extrdb_t_yearly.createIndex(extrdb_c_issn, false);
            extrdb_t_yearly.createIndex(extrdb_c_year, false);
        }
        if (extrdb_t_rank.create(ext, renew)) {
            extrdb_t_rank.setReplicaIdentity(extrdb_t_rank.createIndex(true, extrdb_c_issn, ExtRDB.c_age));
            extrdb_t_rank.createIndex(extrdb_c_issn, false);
            extrdb_t_rank.createIndex(extrdb_c_year, false);
            extrdb_t_rank.createIndex(extrdb_c_area, false);
        }
    }

    /**
     * Rewrites all rows for one serial: first the raw XML, then, if an entry was parsed, the
     * yearly and rank rows. If nothing was parsed, it deletes the serial everywhere.
     */
    public static void extrdbUpdate(UTLFId utlfId, long timestamp) {
        Logistics.Id<Scopus.SerialIdHandler> id = idHandler.createId(utlfId);
        // An id the handler can't build or validate leaves every table untouched.
        if (!Logistics.isValid(id)) {
            return;
        }
        SerialCiteScore citescore = idHandler.resolveAndCreateUTLFHandler(id, null);
        if (citescore == null) {
            System.err.println("SerialCiteScore.extrdbUpdate: resolve failed: " + id + " : " + utlfId);
            return;
        }
        // A zero timestamp means the UTLF's own timestamp is used for the delete-and-insert calls
        // below.
        if (timestamp == 0) {
            timestamp = citescore.getUTLFTimestamp();
        }

        // Table scopus_citescore_xml
        String issn = id.getLocalId(1);
        String content = citescore.getUTLFDataAsString(IOUtility.CS_UTF8);
        ArrayList<PgRDB.Value> cvs = new ArrayList<>();
        cvs.add(extrdb_c_issn.createValue(issn));
        // If the XML text isn't valid, the row is still written, but with the issn column only.
        if (TextUtility.textIsValid(content)) {
            cvs.add(extrdb_c_content.createValue(content));
        }
        extrdb_t_xml.deleteAndInsert(timestamp, new PgRDB.Where(extrdb_c_issn.eq(issn)), cvs);

        // Tables scopus_serial_yearly, scopus_serial_rank
        if (citescore.isAvailable()) {
            SerialCiteScore_Entry entry = citescore.getEntry();
            if (null != entry) {
                // These start values are sentinels that any real year replaces: the first year
                // seen sets both bounds. If no year is found, yearMin stays 10000 above yearMax 1.
                // Both loops below then run zero times, and empty row lists are passed to the
                // inserts.
                int yearMax = 1;
                int yearMin = 10000;
                // Year range: SNIP & SJR
                {
                    // A TreeSet sorts the year keys, so first and last are the lowest and highest
                    // SNIP years. For example, SNIP years 2015–2020 and SJR years 2010–2019 give
                    // the range 2010–2020.
                    TreeSet<Integer> tset = new TreeSet<>(entry.m_SNIPs.keySet());
                    if (null != tset && !tset.isEmpty()) {
                        int y = tset.first();
                        if (y < yearMin) {
                            yearMin = y;
                        }
                        if (yearMax < y) {
                            yearMax = y;
                        }
                        y = tset.last();
                        if (y < yearMin) {
                            yearMin = y;
                        }
                        if (yearMax < y) {
                            yearMax = y;
                        }
                    }
                    tset = new TreeSet<>(entry.m_SJRs.keySet());
                    if (null != tset && !tset.isEmpty()) {
                        int y = tset.first();
                        if (y < yearMin) {
                            yearMin = y;
                        }
                        if (yearMax < y) {
                            yearMax = y;
                        }
                        y = tset.last();
                        if (y < yearMin) {
                            yearMin = y;
                        }
                        if (yearMax < y) {
                            yearMax = y;
                        }
                    }
                }
                for (Serial_CiteScoreYearInfo cs : entry.citeScoreYearInfo.l_yearInfos) {
                    int y;
                    // Each read falls back to the current bound, so a CiteScore entry whose year
                    // can't be read leaves the range unchanged.
                    if ((y = cs.year.getAsInteger(yearMin)) < yearMin) {
                        yearMin = y;
                    }
                    if (yearMax < (y = cs.year.getAsInteger(yearMax))) {
                        yearMax = y;
                    }
                }
                // SNIP, SJR & CiteScore per year
                {
                    ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
                    // A row is produced for every year in the range, even one with no data. A gap
                    // year becomes a row holding only issn and year.
                    for (int year = yearMin; year <= yearMax; ++year) {
                        cvs = new ArrayList<>();
                        cvs.add(extrdb_c_issn.createValue(issn));
                        cvs.add(extrdb_c_year.createValue(year));
                        Serial_SNIP snip = entry.m_SNIPs.get(year);
                        if (null != snip) {
                            cvs.add(extrdb_c_snip.createValue(snip.content.getText()));
                        }
                        Serial_SJR sjr = entry.m_SJRs.get(year);
                        if (null != sjr) {
                            cvs.add(extrdb_c_sjr.createValue(sjr.content.getText()));
                        }
                        // Uses the "Complete"-preferred year entry. The citescore column takes
                        // only the first citeScoreInfo element of that year.
                        Serial_CiteScoreYearInfo cs = entry.citeScoreYearInfo.getYearInfo(year);
                        if (null != cs) {
                            cvs.add(extrdb_c_csStat.createValue(cs.status.getText()));
                            if (cs.l_citeScoreInformation.size() > 0) {
                                cvs.add(extrdb_c_citescore.createValue(cs.l_citeScoreInformation.get(0).citeScore.getText()));
                            }
                        }
                        cvss.add(cvs);
                    }
                    // Rows for this ISSN are deleted and replaced by the new list under the given
                    // timestamp.
                    extrdb_t_yearly.deleteAndMultipleInsert(timestamp, new Where(extrdb_c_issn.eq(issn)), cvss);
                }
                // CiteScore
                {
                    ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
                    for (int year = yearMin; year <= yearMax; ++year) {
                        // The base row (issn, year, status) is copied for each citeScoreInfo, and
                        // that copy again for each subject rank. So a year with one info and ranks
                        // for two subject codes yields two rows. An info without ranks, or a year
                        // without info, yields none.
                        ArrayList<PgRDB.Value> cvs0 = new ArrayList<>();
                        cvs0.add(extrdb_c_issn.createValue(issn));
                        cvs0.add(extrdb_c_year.createValue(year));
                        Serial_CiteScoreYearInfo cs = entry.citeScoreYearInfo.getYearInfo(year);
                        if (null != cs && cs.l_citeScoreInformation.size() > 0) {
                            cvs0.add(extrdb_c_csStat.createValue(cs.status.getText()));
                            // One row per document type and subject area
                            for (Serial_CiteScoreInfo info : cs.l_citeScoreInformation) {
                                cvs = new ArrayList<>(cvs0);
                                cvs.add(extrdb_c_schOutput.createValue(info.scholarlyOutput.getInteger()));
                                cvs.add(extrdb_c_citeCnt.createValue(info.citationCount.getInteger()));
                                cvs.add(extrdb_c_citescore.createValue(info.citeScore.getText()));
                                cvs.add(extrdb_c_pCited.createValue(info.percentCited.getText()));
                                for (CiteScoreSubjectRank subjectRank : info.m_subjectRanks.values()) {
                                    ArrayList<PgRDB.Value> cvs1 = new ArrayList<>(cvs);
                                    cvs1.add(extrdb_c_area.createValue(subjectRank.subjectCode.getText()));
                                    cvs1.add(extrdb_c_rank.createValue(subjectRank.rank.getText()));
                                    cvs1.add(extrdb_c_percentile.createValue(subjectRank.percentile.getText()));
                                    cvss.add(cvs1);
                                }
                            }
                        }
                    }
                    extrdb_t_rank.deleteAndMultipleInsert(timestamp, new Where(extrdb_c_issn.eq(issn)), cvss);
                }
            }
        } else {
            // With no parsed entry, the XML row written above is removed as well, together with
            // all yearly and rank rows.
            extrdbDelete(id, timestamp);
        }
    }

    /**
     * Deletes every row for the serial's ISSN from all three tables. An invalid id deletes
     * nothing.
     */
    public static void extrdbDelete(UTLFId utlfId, long timestamp) {
        Logistics.Id<Scopus.SerialIdHandler> id = idHandler.createId(utlfId);
        if (!Logistics.isValid(id)) {
            return;
        }
        String issn = id.getLocalId(1);
        for (ExtRDBTable table : new ExtRDBTable[]{extrdb_t_xml, extrdb_t_yearly, extrdb_t_rank}) {
            table.delete(new PgRDB.Where(extrdb_c_issn.eq(issn)));
        }
    }

    /**
     * Flushes the three tables in the same order they are written and deleted.
     */
    public static void extrdbFlush() {
        for (ExtRDBTable table : new ExtRDBTable[]{extrdb_t_xml, extrdb_t_yearly, extrdb_t_rank}) {
            table.flush();
        }
    }

}
