/*
 * Turns Scopus-style XML records, stored as UTF-8 byte data inside a UTLF dictionary under the
 * paths ITEM and CITEDBY, into plain data objects. retrieveItemInfo parses the xocs:doc tree and
 * walks it from the top. analyze_XOCSMeta reads identifiers, sort keys, subject areas and document
 * type. The item branch descends through item, bibrecord and head, where titles, authors with
 * their affiliations, abstracts, source details and classifications are gathered. One ItemInfo
 * rides on the Ctxt passed down the chain, and every analyze_ method writes its findings into it.
 * retrieveCitingDocs turns the cited-by document into a set of citing eids. Both entry points
 * parse through parseXML and its shared DTD cache.
 */
package com.valronor.scopus;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.common.XMLUtility;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLElement;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLIntegerRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLListRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLNodeValueCollector;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLTextRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLUniversalRetriever;
import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.scopus.Common;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.cache.DTDCache;
import jp.ac.tokushima_u.db.utlf.content.UData;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;

import org.xml.sax.EntityResolver;

public class CustomData extends Common {
    /**
     * The intersection cast makes the CustomData::new method reference Serializable as well as a
     * UTLFHandlerCreator, so the handler can be serialized along with this constant.
     */
    public static final Scopus.ArticleIdHandler<CustomData> idHandler=new Scopus.ArticleIdHandler<>("CustomData/eid","Action=CustomData/eid=$1",(Logistics.UTLFHandlerCreator & Serializable)CustomData::new);
    public static final UTLFId ID_CustomDataList=new UTLFId("List=CustomData","Scopus.com");

    /**
     * Keys under which the raw XML bytes sit in the UTLF. ITEM feeds retrieveItemInfo and CITEDBY
     * feeds retrieveCitingDocs.
     */
    public static final UPath Path_ITEM=new UPath("ITEM");
    public static final UPath Path_CITEDBY=new UPath("CITEDBY");

    /**
     * Both constructors pass empty strings for the two middle arguments of Common. They differ
     * only in whether they start from a UDict or a whole UTLF.
     */
    public CustomData(UDict d,PrintWriter err) {
        super(d,"","",err);
    }
    public CustomData(UTLF u,PrintWriter err) {
        super(u,"","",err);
    }

    /**
     * Retrieval context whose duplicate and push overrides narrow the return type to Ctxt, so the
     * analyze_ methods need no casts. The casts hold only while the base methods return an object
     * of the same runtime class.
     */
    private static class Ctxt extends XMLUtility.XMLRetrCtxt {
        public Ctxt(XMLUtility.XMLNode node,PrintWriter log) {
            super(node,log);
        }

        @Override
        public Ctxt duplicate() {
            return (Ctxt)super.duplicate();
        }
        @Override
        public Ctxt push(String name) {
            return (Ctxt)super.push(name);
        }
        @Override
        public Ctxt push(XMLUtility.XMLNode node) {
            return (Ctxt)super.push(node);
        }

        /**
         * Output record for one retrieveItemInfo run. Code writes through ctx.itemInfo after push,
         * so a pushed context must still reach this same ItemInfo or those results are lost.
         */
        ItemInfo itemInfo;
    }

    /**
     * Collects every UData stored at the path. An empty list is logged and yields "". Several
     * entries are logged as duplicated, but processing still continues. In both non-empty cases
     * the loop returns the first entry's bytes decoded as UTF-8.
     */
    public CharSequence retrieveDataXML(UPath path) {
        List<UData> list=getUTLF().getObjectList(UData.class,path);
        if(list.size()==0) {
            System.err.println("CustomData.retrieveDataXML("+path.getString("/")+") is none.");
            return "";
        }
        if(list.size()>1) {
            System.err.println("CustomData.retrieveDataXML("+path.getString("/")+") is duplicated.");
        }
        for(UData udata:list) {
            return new String(udata.getData(),IOUtility.CS_UTF8);
        }
        return "";
    }

    /**
     * Gives null when the stored text is not valid, for example the "" returned for a missing
     * path. Otherwise it parses with the default DTD cache, and try-with-resources closes the
     * reader afterwards.
     */
    public XMLElement retrieveDataDocumentRoot(UPath path) {
        CharSequence xml=retrieveDataXML(path);
        if(!TextUtility.textIsValid(xml))
            return null;
        try (StringReader sr=new StringReader(xml.toString())) {
            return parseXML(sr,null);
        }
    }

    /**
     * Inner, non-static classes, so they are created only from instance methods of CustomData. The
     * affiliation is filled in only after the whole author-group has been read.
     */
    public class AuthorInfo {
        public String id; // auid
        public String name;
        public AffiliationInfo affiliation;
    }
    /**
     * inJapan starts false and is only ever switched on, by a country attribute of "jpn" or a
     * country element whose text is "Japan".
     */
    public class AffiliationInfo {
        public String id; // afid
        public String name;
        public boolean inJapan=false;
    }
    /**
     * Accumulator filled by analyze_XOCSMeta, analyze_Head and analyze_Source. Text fields stay as
     * the retrievers return them when their elements are absent, and integer fields fall back to
     * the 0 the retrievers are built with.
     */
    public class ItemInfo {
        public String eid;
        public String docType; // cto:doctype ( ar=Article cp=Conference Paper cr=Conference Review re=Review ed=Editorial cn=Conference cs=Conference Special Issue ch=Chapter le=Letter sh=Short Survey no=Note br=Book Review er=Erratum ab=Abstract Report bk=Book ip=Article in Press ma=Report ot=Other tb=Retracted retraction=Retraction fb=Business Article (199x) bz=Business Article (200x) pr=Press Release mi=Letter to the Editor cy=Conference Paper Short Survey tr=Trade Journal pa=Patent 5a=Undefined 7a=Undefined )

        /**
         * TreeSet collapses duplicate titles and iterates in sorted order rather than document
         * order. The same holds for s_abstracts.
         */
        public TreeSet<String> s_titles=new TreeSet<>();

        public ArrayList<AuthorInfo> l_authors=new ArrayList<>();

        public ArrayList<AffiliationInfo> l_affiliations=new ArrayList<>();

        public TreeSet<String> s_abstracts=new TreeSet<>();

        public String sourceId;
        public String sourceTitle; // 雑誌名,書籍名,会議名,一般誌名?
        public String sourceTitle_abbreviated;
        public String sourceTitle_translated;
        public String sourceTitle_preferred;

        public String volumeTitle;
        public String issueTitle;

        public String issn; // ID_issn
        public String isbn; // id_isbn(10digit/13digit)

        public String volume;
        public String issue;

        public String page1,page2;

        public int yyyymm;
        public int year;
        public String month,day,date;

        public int datesort; // date 順ソート

        /**
         * Union of xocs:subjarea texts from the meta block and ASJC or SUBJABBR classification
         * texts from enhancement. The HashSet removes duplicates and keeps no order.
         */
        public Set<String> s_subjareas=new HashSet<>(); // 分野分類
    }

    /**
     * Factory used as the per-element supplier for XMLListRetriever, so every repeated element
     * gets its own fresh collector instead of sharing one.
     */
    private static XMLNodeValueCollector<Ctxt> createNodeTextCollector() {
        return new XMLNodeValueCollector<>(new XMLTextRetriever<Ctxt>());
    }

    /**
     * Reads the auid attribute and the name parts. The name is the indexed name unless both
     * surname and given name are valid. For example, surname "Tanaka" and given name "Taro" give
     * "Tanaka Taro". The method always returns a new AuthorInfo.
     */
    private AuthorInfo analyze_Author(XMLElement node,Ctxt ctx) {
        XMLTextRetriever<Ctxt> auid=new XMLTextRetriever<>();
        XMLTextRetriever<Ctxt> name=new XMLTextRetriever<>();
        XMLTextRetriever<Ctxt> surname=new XMLTextRetriever<>();
        XMLTextRetriever<Ctxt> givenname=new XMLTextRetriever<>();
        // Attributes and child nodes named in the ignore lists are registered so that they are
        // accepted without being read.
        new XMLUniversalRetriever<Ctxt>()
            .addAttributeRetriever("auid",auid)
            .addIgnoreAttributes(new String[]{"seq","type","date-locked","orcid"})

            .addNodeRetriever("ce:indexed-name",name)
            .addNodeRetriever("ce:surname",surname)
            .addNodeRetriever("ce:given-name",givenname)
            .addIgnoreNodes(new String[]{"ce:initials","ce:e-address","ce:degrees","ce:suffix","preferred-name"})
            .retrieve(node,ctx);

        AuthorInfo authorInfo=new AuthorInfo();
        authorInfo.id=auid.getText();
        authorInfo.name=name.getText();

        if(surname.hasValidText() && givenname.hasValidText()) {
            authorInfo.name=surname.getText()+" "+givenname.getText();
        }
        return authorInfo;
    }
    /**
     * Reads the afid and country attributes, the country element's text and every organization
     * element. It builds a name from the organizations and a Japan flag from either country
     * source.
     */
    private AffiliationInfo analyze_Affiliation(XMLElement node,Ctxt ctx) {
        XMLTextRetriever<Ctxt> afid=new XMLTextRetriever<>();
        XMLListRetriever<XMLUniversalRetriever<Ctxt>,Ctxt> l_orgnames=
            new XMLListRetriever<>(CustomData::createNodeTextCollector);
        XMLTextRetriever<Ctxt> a_country=new XMLTextRetriever<>();
        XMLNodeValueCollector<Ctxt> collector=
            CustomData.createNodeTextCollector();
        new XMLUniversalRetriever<Ctxt>()
            .addAttributeRetriever("afid",afid)
            .addAttributeRetriever("country",a_country)
            .addIgnoreAttributes(new String[]{"dptid","date-locked"})

            .addNodeRetriever("organization",l_orgnames)
            .addIgnoreNodes(new String[]{"address-part","city-group","city","postal-code","state","ce:text","affiliation-id"})
            .addNodeRetriever("country", collector)
            .retrieve(node,ctx);

        AffiliationInfo affiliationInfo=new AffiliationInfo();
        affiliationInfo.id=afid.getText();

        // The two country checks are independent, so either one alone is enough to set the flag.
        if(a_country.hasValidText() && "jpn".equals(a_country.getText())) {
            affiliationInfo.inJapan=true;
        }
        if(collector.hasValidText() && "Japan".equals(collector.getText())) {
            affiliationInfo.inJapan=true;
        }

        // A separator goes in only once the builder already holds text. So "Dept A" and "Univ B"
        // give "Dept A, Univ B", and an empty first name adds no leading ", ".
        StringBuilder orgname=new StringBuilder();
        for(String orgName:l_orgnames.getTextList()) {
            if(TextUtility.textIsValid(orgname))
                orgname.append(", ");
            orgname.append(orgName);
        }
        affiliationInfo.name=orgname.toString();
        return affiliationInfo;
    }

    /**
     * Supplier for the issn and isbn list retrievers. Each occurrence gets its own collector,
     * which skips the type, level and length attributes.
     */
    private static XMLUniversalRetriever<Ctxt> createISSNISBNRetriever() {
        return createNodeTextCollector()
            .addIgnoreAttributes(new String[]{"type","level","length"});
    }
    /**
     * Builds one retriever tree that mirrors the source element, with nested retrievers for
     * volisspag and publicationdate. It runs the tree once, then copies every captured value into
     * ctx.itemInfo.
     */
    private void analyze_Source(XMLElement node,Ctxt ctx) {
        XMLTextRetriever<Ctxt> srcid=new XMLTextRetriever<>();
        XMLUniversalRetriever<Ctxt> title=
            createNodeTextCollector().addAttributeRetriever("xfab-added",null);
        XMLTextRetriever<Ctxt> abbrev=new XMLTextRetriever<>();
        XMLUniversalRetriever<Ctxt> translated=
            createNodeTextCollector().addAttributeRetriever("xml:lang",null);
        XMLTextRetriever<Ctxt> preferred=new XMLTextRetriever<>();

        XMLTextRetriever<Ctxt> volumetitle=new XMLTextRetriever<>();
        XMLTextRetriever<Ctxt> issuetitle=new XMLTextRetriever<>();

        XMLListRetriever<XMLUniversalRetriever<Ctxt>,Ctxt> l_issns=
            new XMLListRetriever<>(CustomData::createISSNISBNRetriever);
        XMLListRetriever<XMLUniversalRetriever<Ctxt>,Ctxt> l_isbns=
            new XMLListRetriever<>(CustomData::createISSNISBNRetriever);

        XMLTextRetriever<Ctxt> volume=new XMLTextRetriever<>();
        XMLTextRetriever<Ctxt> issue=new XMLTextRetriever<>();

        XMLTextRetriever<Ctxt> page1=new XMLTextRetriever<>();
        XMLTextRetriever<Ctxt> page2=new XMLTextRetriever<>();

        XMLIntegerRetriever<Ctxt> year=new XMLIntegerRetriever<>(0);
        XMLTextRetriever<Ctxt> month=new XMLTextRetriever<>();
        XMLTextRetriever<Ctxt> day=new XMLTextRetriever<>();
        XMLUniversalRetriever<Ctxt> dateText=
            createNodeTextCollector().addAttributeRetriever("xfab-added",null);
        // volume and issue come from attributes of volisspag/voliss, and the page range from the
        // first and last attributes of volisspag/pagerange. Year, month, day and date-text are the
        // children of publicationdate.
        new XMLUniversalRetriever<Ctxt>()
            .addAttributeRetriever("srcid",srcid)
            .addIgnoreAttributes(new String[]{"type","country"})

            .addNodeRetriever("sourcetitle",title)
            .addNodeRetriever("sourcetitle-abbrev",abbrev)
            .addNodeRetriever("translated-sourcetitle",translated)
            .addNodeRetriever("preferred-sourcetitle",preferred)

            .addNodeRetriever("volumetitle",volumetitle)
            .addNodeRetriever("issuetitle",issuetitle)

            .addNodeRetriever("issn",l_issns)
            .addNodeRetriever("isbn",l_isbns)

            .addIgnoreNodes(new String[]{"additional-srcinfo","part","bib-text","editors","article-number","codencode","publisher","contributor-group","website","publicationyear"})

            .addNodeRetriever("volisspag",
                              new XMLUniversalRetriever<Ctxt>()
                              .addNodeRetriever("voliss",new XMLUniversalRetriever<Ctxt>()
                                                .addAttributeRetriever("volume",volume)
                                                .addAttributeRetriever("issue",issue))
                              .addNodeRetriever("pagerange",new XMLUniversalRetriever<Ctxt>()
                                                .addAttributeRetriever("first",page1)
                                                .addAttributeRetriever("last",page2))
                              .addIgnoreNodes(new String[]{"pages","pagecount","supplement"}))

            .addNodeRetriever("publicationdate",
                              new XMLUniversalRetriever<Ctxt>()
                              .addNodeRetriever("year",year)
                              .addNodeRetriever("month",month)
                              .addNodeRetriever("day",day)
                              .addNodeRetriever("date-text",dateText))

            .retrieve(node,ctx)
            ;

        ctx.itemInfo.sourceId=srcid.getText();
        ctx.itemInfo.sourceTitle=title.getText();
        ctx.itemInfo.sourceTitle_abbreviated=abbrev.getText();
        ctx.itemInfo.sourceTitle_translated=translated.getText();
        ctx.itemInfo.sourceTitle_preferred=preferred.getText();

        ctx.itemInfo.volumeTitle=volumetitle.getText();
        ctx.itemInfo.issueTitle=issuetitle.getText();

        // Each loop overwrites the same field, so only the last occurrence in document order is
        // kept. With two issn elements, the second one's text remains.
        for(Iterator<? extends XMLRetriever<Ctxt>> it=l_issns.iterator();it.hasNext();) {
            XMLRetriever<Ctxt> r=it.next();
            ctx.itemInfo.issn=r.getText();
        }
        for(Iterator<? extends XMLRetriever<Ctxt>> it=l_isbns.iterator();it.hasNext();) {
            XMLRetriever<Ctxt> r=it.next();
            ctx.itemInfo.isbn=r.getText();
        }

        ctx.itemInfo.volume=volume.getText();
        ctx.itemInfo.issue=issue.getText();

        ctx.itemInfo.page1=page1.getText();
        ctx.itemInfo.page2=page2.getText();

        // year is read by an XMLIntegerRetriever created with 0.
        ctx.itemInfo.year=year.getInteger();
        ctx.itemInfo.month=month.getText();
        ctx.itemInfo.day=day.getText();
        ctx.itemInfo.date=dateText.getText();
    }

    /**
     * Supplier for titletext and abstract entries. It skips language and origin attributes, so
     * each language variant becomes its own entry in the text list.
     */
    private static XMLUniversalRetriever<Ctxt> createParagraphRetriever() {
        return createNodeTextCollector()
            .addIgnoreAttributes(new String[]{"original","xml:lang","language","perspective"});
    }
    /**
     * Sorts the children of head by element name. Titles and abstracts go into the sorted sets,
     * authors and affiliations are paired up within each author-group, source goes to
     * analyze_Source, and enhancement classifications go to the subject areas. Names not listed go
     * to warningNoProcess.
     */
    private void analyze_Head(XMLElement itemNode,Ctxt ctx) {
        // ctx is reassigned to the pushed context, so every nested call below works relative to
        // head.
        ctx=ctx.push(itemNode);
        for(XMLElement node:itemNode) {
            String nodeName=node.name();

            // nodeCtx is used only for the member loops of author-group and enhancement. The
            // title, abstract and source branches keep using ctx.
            Ctxt nodeCtx=ctx.push(node);

            switch(nodeName) {
            default:
                ctx.warningNoProcess(node);
                break;
            // These children are accepted and skipped, so they do not produce warnings.
            case "citation-info":
            case "correspondence":
            case "contributor-group":
            case "grantlist":
            case "related-item":
                break;
            case "citation-title":
                {
                    XMLListRetriever<XMLUniversalRetriever<Ctxt>,Ctxt> l_texts=
                        new XMLListRetriever<>(CustomData::createParagraphRetriever);
                    new XMLUniversalRetriever<Ctxt>()
                        .addNodeRetriever("titletext",l_texts)
                        .retrieve(node,ctx);
                    ctx.itemInfo.s_titles.addAll(l_texts.getTextList());
                }
                break;
            case "author-group":
                {
                    // State for one author-group. l_auths holds only this group's authors, while
                    // ctx.itemInfo.l_authors gathers authors across all groups.
                    AffiliationInfo affiliationInfo=null;
                    ArrayList<AuthorInfo> l_auths=new ArrayList<>();
                    for(XMLElement memberNode:node) {
                        switch(memberNode.name()) {
                        default:
                            nodeCtx.warningNoProcess(memberNode);
                            break;
                        case "author":
                            {
                                AuthorInfo aInfo=analyze_Author(memberNode,nodeCtx);
                                if(aInfo!=null) {
                                    ctx.itemInfo.l_authors.add(aInfo);
                                    l_auths.add(aInfo);
                                }
                            }
                            break;
                        case "affiliation":
                            // A second affiliation in the same group is logged and then replaces
                            // the first for pairing. Both are still added to l_affiliations.
                            if(affiliationInfo!=null) {
                                System.err.println("CustomData.retrieveItemInfo: duplicate affiliation: "+affiliationInfo.id);
                            }
                            affiliationInfo=analyze_Affiliation(memberNode,nodeCtx);
                            if(affiliationInfo!=null) {
                                ctx.itemInfo.l_affiliations.add(affiliationInfo);
                            }
                            break;
                        case "collaboration":
                        case "et-al":
                            break;
                        }
                    }

                    // every author of the group gets the group's (last) affiliation
                    for(AuthorInfo aInfo:l_auths) {
                        // If the group has no affiliation element, each of its authors gets null
                        // here.
                        aInfo.affiliation=affiliationInfo;
                    }
                }
                break;
            case "abstracts":
                {
                    XMLListRetriever<XMLUniversalRetriever<Ctxt>,Ctxt> l_texts=new XMLListRetriever<>(CustomData::createParagraphRetriever);
                    new XMLUniversalRetriever<Ctxt>()
                        .addNodeRetriever("abstract",l_texts)
                        .retrieve(node,ctx);
                    ctx.itemInfo.s_abstracts.addAll(l_texts.getTextList());
                }
                break;
            // Receives the head context, and writes its results straight into ctx.itemInfo.
            case "source":
                analyze_Source(node,ctx);
                break;
            // Descends enhancement, then classificationgroup, then classifications. Manufacturer,
            // descriptor, chemical, tradename and sequence groups are skipped without warning.
            case "enhancement":
                for(XMLElement groupNode:node) {
                    switch(groupNode.name()) {
                    default:
                        nodeCtx.warningNoProcess(groupNode);
                        break;
                    case "classificationgroup":
                        {
                            Ctxt groupCtx=nodeCtx.push(groupNode);

                            for(XMLElement classNode:groupNode) {
                                switch(classNode.name()) {
                                default:
                                    groupCtx.warningNoProcess(classNode);
                                    break;
                                case "classifications":
                                    {
                                        XMLTextRetriever<Ctxt> type=new XMLTextRetriever<>();
                                        XMLListRetriever<XMLUniversalRetriever<Ctxt>,Ctxt> l_texts=
                                            new XMLListRetriever<>(CustomData::createNodeTextCollector);
                                        new XMLUniversalRetriever<Ctxt>()
                                            .addAttributeRetriever("type",type)
                                            .addNodeRetriever("classification",l_texts)
                                            .retrieve(classNode,ctx);
                                        // Only classifications typed ASJC or SUBJABBR add to the
                                        // subject areas. Other types are read but discarded.
                                        if(type.hasValidText() && ("ASJC".equals(type.getText()) || "SUBJABBR".equals(type.getText()))) {
                                            ctx.itemInfo.s_subjareas.addAll(l_texts.getTextList());
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    case "manufacturergroup":
                    case "descriptorgroup":
                    case "chemicalgroup":
                    case "tradenamegroup":
                    case "sequencebanks":
                        break;
                    }
                }

            }
        }
    }
    /**
     * Only head is analyzed. tail and item-info are skipped on purpose, so they raise no warnings.
     */
    private void analyze_Bibrecord(XMLElement itemNode,Ctxt ctx) {
        ctx=ctx.push(itemNode);
        for(XMLElement node:itemNode) {
            switch(node.name()) {
            default:
                ctx.warningNoProcess(node);
                break;
            case "head":
                analyze_Head(node,ctx);
                break;
            case "tail":
            case "item-info":
                break;
            }
        }
    }
    /**
     * Passes bibrecord down and skips ait:process-info. Any other child is warned about.
     */
    private void analyze_Item(XMLElement itemNode,Ctxt ctx) {
        ctx=ctx.push(itemNode);
        for(XMLElement node:itemNode) {
            switch(node.name()) {
            default:
                ctx.warningNoProcess(node);
                break;
            case "ait:process-info":
                break;
            case "bibrecord":
                analyze_Bibrecord(node,ctx);
                break;
            }
        }
    }
    /**
     * Expects only item children. Each one is analyzed in a context pushed onto xocs:item.
     */
    private void analyze_XOCSItem(XMLElement itemNode,Ctxt ctx) {
        ctx=ctx.push(itemNode);
        for(XMLElement node:itemNode) {
            switch(node.name()) {
            default:
                ctx.warningNoProcess(node);
                break;
            case "item":
                analyze_Item(node,ctx);
                break;
            }
        }
    }
    /**
     * Reads the meta block in one pass. Element text goes through setTextRetriever for eid,
     * sort-yyyymm and datesort, and subjarea entries are read into a list. The long ignore list
     * covers meta elements that are accepted but not read.
     */
    private void analyze_XOCSMeta(XMLElement itemNode,Ctxt ctx) {
        XMLTextRetriever<Ctxt> eid=new XMLTextRetriever<>();
        XMLIntegerRetriever<Ctxt> yyyymm=new XMLIntegerRetriever<>(0);
        XMLIntegerRetriever<Ctxt> datesort=new XMLIntegerRetriever<>(0);
        XMLListRetriever<XMLUniversalRetriever<Ctxt>,Ctxt> l_texts=
            new XMLListRetriever<>(CustomData::createNodeTextCollector);
        XMLTextRetriever<Ctxt> docType=new XMLTextRetriever<>();
        new XMLUniversalRetriever<Ctxt>()
            // ID
            .addNodeRetriever("xocs:eid",
                              new XMLUniversalRetriever<Ctxt>()
                              .setTextRetriever(eid))

            .addNodeRetriever("xocs:sort-yyyymm",
                              new XMLUniversalRetriever<Ctxt>()
                              .setTextRetriever(yyyymm))
            .addNodeRetriever("xocs:datesort",
                              new XMLUniversalRetriever<Ctxt>()
                              .setTextRetriever(datesort))
            // 分野
            .addNodeRetriever("xocs:subjareas",
                              new XMLUniversalRetriever<Ctxt>()
                              .addNodeRetriever("xocs:subjarea",l_texts))
            // 文献種別
            // ar Article(雑誌記事)
            // cp Conference Paper (会議論文)
            // cr Conference Review (会議抄録)
            // re Review (展望記事)
            // ed Editorial
            // cn Conference
            // cs Conference Special Issue
            // ch Chapter
            // le Letter
            // sh Short Survey
            // no Note
            // br Book Review
            // er Erratum（正誤）
            // ab Abstract Report　(抄録報告)
            // bk Book
            // ip Article in Press　(印刷中記事)
            // ma Report
            // ot Other
            // tb Retracted
            // retraction Retraction
            // fb Business Article (199x)
            // bz Business Article (200x)
            // pr Press Release
            // mi Letter to the Editor
            // cy Conference Paper Short Survey　(会議論文 短展望)
            // tr Trade Journal (Austria Only)
            // pa Patent
            // 5a Undefined
            // 7a Undefined
            .addNodeRetriever("cto:doctype",
                              new XMLUniversalRetriever<Ctxt>()
                              .setTextRetriever(docType))

            .addIgnoreNodes(new String[]{"cto:ref-id","cto:group-id","cto:unique-author","cto:unique-auth-count","xocs:pmid","xocs:oeid","xocs:doi","xocs:issn","xocs:volume","xocs:issue","xocs:countries","xocs:languages","xocs:author-surname","xocs:funding-list","xocs:author-fi","xocs:online-status","xocs:pui","xocs:pii","xocs:firstpage","xocs:lastpage","xocs:indexeddate","xocs:sdfullavail","xocs:fulltext-eid","xocs:absavail","xocs:orig-load-date","xocs:prefnameauids","xocs:sort-year","xocs:srctype","xocs:srctitle","xocs:open-access","xocs:suppressdummy","xocs:timestamp","xocs:pub-year"})
            .retrieve(itemNode,ctx);

        // Meta writes only eid, yyyymm, datesort and docType, and adds to s_subjareas. So the
        // order of xocs:meta and xocs:item under the root changes nothing but the set's contents.
        ctx.itemInfo.eid=eid.getText();
        ctx.itemInfo.yyyymm=yyyymm.getInteger();
        ctx.itemInfo.datesort=datesort.getInteger();
        ctx.itemInfo.docType=docType.getText();
        ctx.itemInfo.s_subjareas.addAll(l_texts.getTextList());
    }
    /**
     * Returns null, after logging, when no ITEM data parses or the root is not xocs:doc. Otherwise
     * it returns a fresh ItemInfo for each call, filled by walking the root's children.
     */
    public ItemInfo retrieveItemInfo() {
        XMLElement root=retrieveDataDocumentRoot(Path_ITEM);
        if(root==null) {
            System.err.println("CustomData.retrieveItemInfo: root==null");
            return null;
        }
        if(!"xocs:doc".equals(root.name())) {
            System.err.println("CustomData.retrieveItemInfo: root!=xcos:doc");
            return null;
        }
        // Wraps System.err for context warnings. The finally block flushes it even when analysis
        // throws, so buffered warnings are still written.
        PrintWriter logger = new PrintWriter(System.err);
        try {
            Ctxt ctx=new Ctxt(root,logger);

            ctx.itemInfo=new ItemInfo();

            for(XMLElement node:root) {
                switch(node.name()) {
                default:
                    ctx.warningNoProcess(node);
                    break;
                case "xocs:meta":
                    analyze_XOCSMeta(node,ctx);
                    break;
                case "xocs:item":
                    analyze_XOCSItem(node,ctx);
                    break;
                }
            }

            return ctx.itemInfo;
        } finally {
            logger.flush();
        }
    }
    /**
     * Returns null when no CITEDBY data parses or the root is not cited-by. Otherwise it returns
     * the distinct eid texts of the citing-doc entries.
     */
    public Set<String> retrieveCitingDocs() {
        XMLElement root=retrieveDataDocumentRoot(Path_CITEDBY);
        if(root==null) {
            System.err.println("CustomData.retrieveCitingDocs: root==null");
            return null;
        }
        if(!"cited-by".equals(root.name())) {
            System.err.println("CustomData.retrieveCitingDocs: root!=cited-by");
            return null;
        }
        PrintWriter logger = new PrintWriter(System.err);
        try {
            Ctxt ctx=new Ctxt(root,logger);

            XMLIntegerRetriever<Ctxt> count=new XMLIntegerRetriever<>(0);

            XMLListRetriever<XMLUniversalRetriever<Ctxt>,Ctxt> l_texts=new XMLListRetriever<>(CustomData::createNodeTextCollector);

            new XMLUniversalRetriever<Ctxt>()
                .addNodeRetriever("count",new XMLUniversalRetriever<Ctxt>()
                                  .setTextRetriever(count))
                .addNodeRetriever("citing-doc",new XMLUniversalRetriever<Ctxt>()
                                  .addNodeRetriever("eid",l_texts))
                .retrieve(root,ctx);

            // count comes from an XMLIntegerRetriever created with 0.
            int citedby=count.getInteger();

            HashSet<String> s_citingDoc=new HashSet<>();
            s_citingDoc.addAll(l_texts.getTextList());

            // The set removes repeats before the comparison. So a count of 3 with eids A, B, A
            // gives a set of size 2, a logged mismatch and a returned {A, B}.
            if(citedby!=s_citingDoc.size()) {
                ctx.logger.println("CustomData.retrieveCitingDocs: mismatch cited-by.");
            }

            return s_citingDoc;
        } finally {
            logger.flush();
        }
    }

    /**
     * Created on the first parseXML call made without a resolver, then reused by every later such
     * call.
     */
    static DTDCache default_dtdHandler;

    /**
     * A null entityRes falls back to the shared DTDCache, which then resolves entities for the
     * DocumentBuilder that parses the reader.
     */
    static XMLElement parseXML(Reader reader,EntityResolver entityRes) {
        if(entityRes==null) {
            if(default_dtdHandler==null) {
                default_dtdHandler=new DTDCache();
            }
            entityRes=default_dtdHandler;
        }

        DocumentBuilder builder=XMLUtility.xmlCreateBuilder(true, true, false, entityRes);

        return XMLUtility.xmlParse(builder, reader);
    }
}
