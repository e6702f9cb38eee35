/*
 * Checks the Article handler on search-result records: the fields it reads, the fiscal year that
 * starts in April, the rows written to three scopus_article tables, the date read back, and
 * delete. Article.extrdb() follows every update or delete before any rows are queried.
 */
package com.valronor.scopus;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.utlf.UTLF;

class ArticleTest {
	static final String EID = "2-s2.0-85000000001", EID2 = "2-s2.0-85000000002";

	@BeforeAll
	static void tables() { Article.extrdbCreateTable(Logistics.extrdbCluster, false); }

	static UTLF record(String eid) { return Logistics.resolveUTLF(Article.idHandler.createId(eid)); }
	static void load(String eid) {
		// pmid and doi are left null here; loadsSearchResult passes both to see them stored.
		Article.extrdbUpdate(record(eid), eid, null, null, 0);
		Article.extrdb();
	}

	@Test
	void readsSearchResult() {
		Article art = new Article(record(EID));
		assertTrue(art.isAvailable());
		assertEquals("Sample article", art.getTitle());
		assertEquals("Tanaka Taro / Müller K.", art.getAuthorString(" / "));
		assertEquals(2, art.getNumberOfAuthors());
		assertEquals("2019-03-31", art.getDate());
		assertEquals(2019, art.getCivilYear());
		assertEquals(7, art.getTimesCited());
		assertFalse(art.hasBeenRetracted());
		assertTrue(art.belongTo(Set.of("60000001")));
	}

	@Test
	void fiscalYearStartsInApril() {
		// A cover date of 2019-03-31 still falls in fiscal year 2018, while EID2 has both civil
		// and fiscal year 2019.
		assertEquals(2018, new Article(record(EID)).getFiscalYear());
		Article april = new Article(record(EID2));
		assertEquals(2019, april.getCivilYear());
		assertEquals(2019, april.getFiscalYear());
		assertTrue(april.hasBeenRetracted());
		assertFalse(april.belongTo(Set.of("60000001")));
	}

	@Test
	void loadsSearchResult() throws Exception {
		Article.extrdbUpdate(record(EID), EID, "30000001", "10.1000/sample.1", 0);
		Article.extrdb();
		assertEquals(List.of(List.of("30000001", "10.1000/sample.1", "t")),
				Harness.rows("select pmid, doi, content like '<search-results%' from scopus_article_xml where eid = ?", EID));
		// fyear 2018 beside year 2019 comes from the date 2019-03-31, and the author column holds
		// the same text that getAuthorString(" / ") gives.
		assertEquals(List.of(List.of("2019", "2018", "2", "Tanaka Taro / Müller K.", "Journal of Samples", "12345678", "2019-03-31", "Article", "7", "t")),
				Harness.rows("select year, fyear, authors, author, source, issn, date, subtype, tc, ours from scopus_article where eid = ?", EID));
		// one row per author and affiliation; ours by the affiliation
		assertEquals(List.of(
				List.of("1", "1000001", "Tanaka Taro", "60000001", "Tokushima University", "t"),
				List.of("1", "1000001", "Tanaka Taro", "60000002", "Other University", "f"),
				List.of("2", "1000002", "Müller K.", "60000002", "Other University", "f")),
				Harness.rows("select aunth, auid, auname, afid, afname, ours from scopus_article_author where eid = ? order by aunth, afid", EID));
	}

	@Test
	void dateFromTables() {
		load(EID);
		assertEquals("2019-03-31", Article.extrdbGetDate(Article.idHandler.createId(EID)).toString());
		// An eid that was never loaded gives null rather than a date.
		assertNull(Article.extrdbGetDate(Article.idHandler.createId("2-s2.0-1")));
	}

	@Test
	void deleteRemovesRows() throws Exception {
		load(EID2);
		// The author part counts only rows without an affiliation; with EID2 loaded, the sum is 3.
		String count = "select (select count(*) from scopus_article_xml where eid = ?) + (select count(*) from scopus_article where eid = ?)"
				+ " + (select count(*) from scopus_article_author where eid = ? and afid is null)";
		assertEquals("3", Harness.rows(count, EID2, EID2, EID2).get(0).get(0));
		// Article's delete takes the eid as a string, where the other handlers take the UTLFId.
		Article.extrdbDelete(EID2, 0);
		Article.extrdb();
		assertEquals("0", Harness.rows(count, EID2, EID2, EID2).get(0).get(0));
	}
}
