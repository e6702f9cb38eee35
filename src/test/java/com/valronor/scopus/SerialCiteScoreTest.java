/*
 * Checks SerialCiteScore on citescore records by ISSN: the rows it writes into
 * scopus_citescore_xml, scopus_serial_yearly and scopus_serial_rank, their removal when a record
 * holds an error instead of an entry, and delete. Each load is an update followed by a flush.
 */
package com.valronor.scopus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.utlf.UTLFId;

class SerialCiteScoreTest {
	/**
	 * One sum over the three tables, with the ISSN bound once per table.
	 */
	static final String COUNT = "select (select count(*) from scopus_citescore_xml where issn = ?) + (select count(*) from scopus_serial_yearly where issn = ?)"
			+ " + (select count(*) from scopus_serial_rank where issn = ?)";

	@BeforeAll
	static void tables() { SerialCiteScore.extrdbCreateTable(Logistics.extrdbCluster, false); }

	static UTLFId id(String issn) { return new UTLFId("content=serial-citescore/ISSN=" + issn, Scopus.DOMAIN); }
	static void load(String issn) {
		SerialCiteScore.extrdbUpdate(id(issn), 0);
		SerialCiteScore.extrdbFlush();
	}
	static String count(String issn) throws Exception { return Harness.rows(COUNT, issn, issn, issn).get(0).get(0); }

	@Test
	void loadsCiteScore() throws Exception {
		load("12345678");
		assertEquals(1, Harness.rows("select 1 from scopus_citescore_xml where issn = '12345678'").size());
		// every year of the SNIP, SJR and CiteScore range; of two 2020 entries the "Complete" one
		assertEquals(List.of(
				Arrays.asList("2017", "1.1", null, null, null),
				Arrays.asList("2018", "1.2", "0.5", null, null),
				Arrays.asList("2019", null, "0.6", "Complete", "1.5"),
				Arrays.asList("2020", null, null, "Complete", "2")),
				Harness.rows("select year, snip, sjr, cs_stat, citescore from scopus_serial_yearly where issn = '12345678' order by year"));
		// one row per year, document type and subject rank
		assertEquals(List.of(
				List.of("2019", "Complete", "48", "72", "1.5", "58", "1700", "15", "80"),
				List.of("2020", "Complete", "55", "110", "2", "65", "1700", "10", "90"),
				List.of("2020", "Complete", "55", "110", "2", "65", "2700", "40", "70")),
				Harness.rows("select year, cs_stat, sch_output, cite_cnt, citescore, pcited, area, rank, percentile from scopus_serial_rank where issn = '12345678' order by year, area"));
	}

	@Test
	void recordWithoutEntryRemovesRows() throws Exception {
		// A copy under ISSN 00000000 keeps the 12345678 fixture intact, and REPLACE_EXISTING lets
		// a later run overwrite the file an earlier run left.
		Files.copy(Harness.STORE.resolve("content=serial-citescore/ISSN=12345678"), Harness.STORE.resolve("content=serial-citescore/ISSN=00000000"), StandardCopyOption.REPLACE_EXISTING);
		load("00000000");
		// 8 = 1 xml row + 4 yearly rows + 3 rank rows, as loadsCiteScore lists them for the same
		// content.
		assertEquals("8", count("00000000"));
		// An error response takes the entry's place, so reloading must remove every row the first
		// load wrote.
		Files.writeString(Harness.STORE.resolve("content=serial-citescore/ISSN=00000000"), "<serial-metadata-response><error>Not found</error></serial-metadata-response>");
		load("00000000");
		assertEquals("0", count("00000000"));
	}

	@Test
	void deleteRemovesRows() throws Exception {
		load("12345678");
		// A delete is flushed before counting, just like an update.
		SerialCiteScore.extrdbDelete(id("12345678"), 0);
		SerialCiteScore.extrdbFlush();
		assertEquals("0", count("12345678"));
	}
}
