/*
 * Checks CustomData, which needs no tables. It covers the item info retrieved from a record, and
 * the null returned with a message on stderr when the root is missing or is another element. It
 * also covers the set of citing documents and the mismatch that is reported alongside it.
 */
package com.valronor.scopus;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CustomDataTest {
	static CustomData resolve(String eid) {
		return CustomData.idHandler.resolveAndCreateUTLFHandler(CustomData.idHandler.createId(eid), null);
	}

	@Test
	void itemInfo() {
		CustomData.ItemInfo info = resolve("2-s2.0-85000000001").retrieveItemInfo();
		assertEquals("2-s2.0-85000000001", info.eid);
		assertEquals("ar", info.docType);
		assertEquals(Set.of("Sample article"), info.s_titles);
		// each author gets the affiliation of the group
		List<String> authors = new ArrayList<>();
		for ( CustomData.AuthorInfo author : info.l_authors ) {
			authors.add(author.id + " " + author.name + " " + author.affiliation.id + " " + author.affiliation.inJapan);
		}
		// The expected order does not follow the author ids, so the list keeps the order in which
		// authors are retrieved.
		assertEquals(List.of("1000001 Tanaka Taro 60000001 true", "1000003 Sato J. 60000001 true", "1000002 Muller K. 60000002 false"), authors);
		assertEquals("Tokushima University, Faculty of Science", info.l_affiliations.get(0).name);
		assertEquals(Set.of("An abstract with CO2."), info.s_abstracts);
		assertEquals(List.of("21100000001", "Journal of Samples", "12345678", "12", "3", "100", "110", "04"),
				List.of(info.sourceId, info.sourceTitle, info.issn, info.volume, info.issue, info.page1, info.page2, info.month));
		// yyyymm and datesort pack the date into integers: year 2019 and month 04 give 201904, and
		// with day 01 they give 20190401.
		assertEquals(List.of(2019, 201904, 20190401), List.of(info.year, info.yyyymm, info.datesort));
		assertEquals(Set.of("COMP", "1700"), info.s_subjareas);
	}

	@Test
	void itemInfoNeedsAnItemOfXocsDoc() {
		// The assertion runs inside the captured call; stderrOf restores System.err even when that
		// assertion fails.
		assertTrue(Harness.stderrOf(() -> assertNull(resolve("2-s2.0-85000000003").retrieveItemInfo())).contains("root==null"));
		assertTrue(Harness.stderrOf(() -> assertNull(resolve("2-s2.0-85000000002").retrieveItemInfo())).contains("root!=xcos:doc"));
	}

	@Test
	void citingDocs() {
		String err = Harness.stderrOf(() -> assertEquals(Set.of("2-s2.0-85000000101", "2-s2.0-85000000102"), resolve("2-s2.0-85000000001").retrieveCitingDocs()));
		assertFalse(err.contains("mismatch"));
		// The second record still yields one citing document; the mismatch is only reported on
		// stderr.
		err = Harness.stderrOf(() -> assertEquals(Set.of("2-s2.0-85000000101"), resolve("2-s2.0-85000000002").retrieveCitingDocs()));
		assertTrue(err.contains("mismatch cited-by"));
	}
}
