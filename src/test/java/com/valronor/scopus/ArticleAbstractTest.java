/*
 * Checks the ArticleAbstract handler against records resolved from the store. It covers what the
 * handler reads from an abstract, how markCorrespondence marks authors, the rows extrdbUpdate
 * writes into four scopus_abstract tables, the author info read back from them, and extrdbDelete.
 * Records are resolved by bare eid through idHandler, while update and delete take the abstract's
 * UTLFId. Each test that reads rows runs load() itself, so no test depends on another's rows.
 */
package com.valronor.scopus;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.logistics.scopus.Common.SCOPUS_Author;
import jp.ac.tokushima_u.db.utlf.UTLFId;

class ArticleAbstractTest {
	static final String EID = "2-s2.0-85000000001";
	/**
	 * The abstract's id in the Type=abstract/eid= form that Loader also accepts; extrdbUpdate and
	 * extrdbDelete take it, while resolve() takes the bare eid.
	 */
	static final UTLFId UTLF_ID = new UTLFId("Type=abstract/eid=" + EID, Scopus.DOMAIN);

	/**
	 * Tables are created once for the class; JUnit needs this method static.
	 */
	@BeforeAll
	static void tables() { ArticleAbstract.extrdbCreateTable(Logistics.extrdbCluster, false); }

	static ArticleAbstract resolve(String eid) {
		return ArticleAbstract.idHandler.resolveAndCreateUTLFHandler(ArticleAbstract.idHandler.createId(eid), null);
	}
	/**
	 * Update, then flush, the same pair Loader.main uses, before any Harness.rows query looks for
	 * the rows.
	 */
	static void load() {
		ArticleAbstract.extrdbUpdate(UTLF_ID, 0);
		ArticleAbstract.extrdbFlush();
	}
	/** auid:correspondence of each author-group author. */
	static List<String> marks(ArticleAbstract abst) {
		// Authors are taken group by group, so an author listed in two groups appears twice.
		List<String> marks = new ArrayList<>();
		for ( ArticleAbstract.SCOPUS_AuthorGroup group : abst.item.bibrecord.head.l_authorGroups ) {
			for ( SCOPUS_Author author : group.l_authors ) { marks.add(author.auid.getText() + ":" + author.correspondence); }
		}
		return marks;
	}

	@Test
	void readsAbstractAndMarksCorrespondence() {
		ArticleAbstract abst = resolve(EID);
		assertEquals("Sample article", abst.getTitle());
		assertEquals("Tanaka Taro / Müller K.", abst.getAuthorString(" / "));
		assertEquals(2, abst.getNumberOfAuthors());
		assertEquals("Journal of Samples", abst.coreData.publicationName.getText());
		assertEquals(2019, abst.getCivilYear());
		assertEquals(2019, abst.getFiscalYear());
		// The set holds only the second author's affiliation, as the author rows in loadsAbstract
		// show, and belongTo still answers true.
		assertTrue(abst.belongTo(Set.of("60000002")));
		assertTrue(abst.markCorrespondence());
		assertEquals(List.of("1000001:t", "1000002:f"), marks(abst));
	}

	@Test
	void correspondenceLoosensTheNamesThenNarrowsByAffiliation() {
		// Each record expects exactly one marked author: the first, then the second, then the
		// first again.
		ArticleAbstract cased = resolve("2-s2.0-85000000002");
		assertTrue(cased.markCorrespondence());
		assertEquals(List.of("2000001:t", "2000002:f"), marks(cased));
		ArticleAbstract namesakes = resolve("2-s2.0-85000000003");
		assertTrue(namesakes.markCorrespondence());
		assertEquals(List.of("3000001:f", "3000002:t"), marks(namesakes));
		ArticleAbstract initials = resolve("2-s2.0-85000000004");
		assertTrue(initials.markCorrespondence());
		assertEquals(List.of("57000000021:t", "57000000022:f"), marks(initials));
	}

	@Test
	void loadsAbstract() throws Exception {
		load();
		assertEquals(1, Harness.rows("select 1 from scopus_abstract_xml where eid = ? and content like '<?xml %'", EID).size());
		// The date 2019-04-01 falls in April, so fyear equals year, 2019; in ArticleTest,
		// 2019-03-31 gives fyear 2018.
		assertEquals(List.of(List.of("2019", "2019", "2", "Sample article", "2019-04-01", "30000001", "t")),
				Harness.rows("select year, fyear, authors, title, date, pmid, ours from scopus_abstract where eid = ?", EID));
		// The second author has no ORCID, so that row is built with Arrays.asList, as List.of
		// rejects null; st_corre is t for both authors while corre is t only for the first.
		assertEquals(List.of(
				List.of("1", "auth", "1000001", "0000-0001-2345-6789", "Tanaka Taro", "60000001", "Tokushima University, Faculty of Science", "Japan", "t", "t", "t"),
				Arrays.asList("2", "auth", "1000002", null, "Müller K.", "60000002", "Other University", "Germany", "f", "f", "t")),
				Harness.rows("select aunth, autype, auid, orcid, auname, afid, afname, afcountry, ours, corre, st_corre from scopus_abstract_author where eid = ? order by aunth", EID));
		// each area once
		assertEquals(List.of(List.of("COMP", "1700", "General Computer Science"), List.of("MEDI", "2700", "General Medicine")),
				Harness.rows("select subject, area, areaname from scopus_abstract_area where eid = ? order by area", EID));
	}

	@Test
	void authorsFromTables() {
		load();
		List<ArticleAbstract.AuthorInfo> infos = ArticleAbstract.extrdbRetrieveAuthorInfo(ArticleAbstract.idHandler.createId(EID));
		assertEquals(2, infos.size());
		// Rows come back in no promised order, so the author with aunth 1 is picked out.
		ArticleAbstract.AuthorInfo first = infos.get(0).aunth == 1 ? infos.get(0) : infos.get(1);
		assertEquals(EID, first.eid.getLocalId(1));
		assertEquals("1000001", first.auid.getLocalId(1));
		assertEquals("0000-0001-2345-6789", first.orcid.getLocalId(1));
		assertEquals("60000001", first.afid.getLocalId(1));
		assertEquals("Tanaka Taro", first.auname);
		assertTrue(first.ours && first.corre && first.st_corre);
		// retrieved holds the record's UTLF timestamp, compared here in epoch milliseconds.
		assertEquals(resolve(EID).getUTLFTimestamp(), first.retrieved.toEpochMilli());
	}

	@Test
	void deleteRemovesRows() throws Exception {
		load();
		ArticleAbstract.extrdbDelete(UTLF_ID, 0);
		ArticleAbstract.extrdbFlush();
		// The four counts are summed in one query, so a single 0 shows every table empty for the
		// eid; Harness returns it as text.
		assertEquals("0", Harness.rows("select (select count(*) from scopus_abstract_xml where eid = ?) + (select count(*) from scopus_abstract where eid = ?)"
				+ " + (select count(*) from scopus_abstract_author where eid = ?) + (select count(*) from scopus_abstract_area where eid = ?)", EID, EID, EID, EID).get(0).get(0));
	}
}
