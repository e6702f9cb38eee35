/*
 * Checks Serial on serial records by ISSN: the rows in scopus_serial_xml, scopus_serial and
 * scopus_serial_area, their removal when the record holds only an error, and delete. Every load
 * updates and then flushes.
 */
package com.valronor.scopus;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.utlf.UTLFId;

class SerialTest {
	static final String COUNT = "select (select count(*) from scopus_serial_xml where issn = ?) + (select count(*) from scopus_serial where issn = ?)"
			+ " + (select count(*) from scopus_serial_area where issn = ?)";

	@BeforeAll
	static void tables() { Serial.extrdbCreateTable(Logistics.extrdbCluster, false); }

	static UTLFId id(String issn) { return new UTLFId("content=serial/ISSN=" + issn, Scopus.DOMAIN); }
	static void load(String issn) {
		Serial.extrdbUpdate(id(issn), 0);
		Serial.extrdbFlush();
	}
	static String count(String issn) throws Exception { return Harness.rows(COUNT, issn, issn, issn).get(0).get(0); }

	@Test
	void loadsSerial() throws Exception {
		load("12345678");
		// The stored content begins with the root tag itself, unlike the abstract's content, which
		// begins with an XML declaration.
		assertEquals(1, Harness.rows("select 1 from scopus_serial_xml where issn = '12345678' and content like '<serial-metadata-response%'").size());
		assertEquals(List.of(List.of("Journal of Samples", "Sample Press", "journal", "21100000001")),
				Harness.rows("select title, publisher, aggtype, sourceid from scopus_serial where issn = '12345678'"));
		// One row per subject area, ordered here by area code.
		assertEquals(List.of(List.of("COMP", "1700", "General Computer Science"), List.of("MEDI", "2700", "General Medicine")),
				Harness.rows("select subject, area, areaname from scopus_serial_area where issn = '12345678' order by area"));
	}

	@Test
	void recordWithoutEntryRemovesRows() throws Exception {
		// The copy keeps the 12345678 fixture intact, and REPLACE_EXISTING lets a later run
		// overwrite the file an earlier run left.
		Files.copy(Harness.STORE.resolve("content=serial/ISSN=12345678"), Harness.STORE.resolve("content=serial/ISSN=00000000"), StandardCopyOption.REPLACE_EXISTING);
		load("00000000");
		// 4 = 1 xml row + 1 serial row + 2 area rows, as loadsSerial shows for the same content.
		assertEquals("4", count("00000000"));
		// Reloading with only the error response must clear all three tables for this ISSN.
		Files.writeString(Harness.STORE.resolve("content=serial/ISSN=00000000"), "<serial-metadata-response><error>Not found</error></serial-metadata-response>");
		load("00000000");
		assertEquals("0", count("00000000"));
	}

	@Test
	void deleteRemovesRows() throws Exception {
		load("12345678");
		Serial.extrdbDelete(id("12345678"), 0);
		Serial.extrdbFlush();
		assertEquals("0", count("12345678"));
	}
}
