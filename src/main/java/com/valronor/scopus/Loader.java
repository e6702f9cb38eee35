package com.valronor.scopus;

import jp.ac.tokushima_u.db.logistics.Logistics;
import jp.ac.tokushima_u.db.logistics.Scopus;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFId;

/**
 * The host's part, in short: loads the records named by their local ids (as the record store names them) into
 * the tables of the handler whose idHandler accepts each id, or removes their rows with --delete.
 *   Loader [--delete] eid=2-s2.0-85000000001 Type=abstract/eid=2-s2.0-85000000001 content=serial/ISSN=12345678 ...
 */
public class Loader {
	public static void main(String[] args) {
		boolean delete = false;
		// All four handlers' tables are prepared before the first argument, so any update or
		// delete in the loop finds its tables.
		Article.extrdbCreateTable(Logistics.extrdbCluster, false);
		ArticleAbstract.extrdbCreateTable(Logistics.extrdbCluster, false);
		Serial.extrdbCreateTable(Logistics.extrdbCluster, false);
		SerialCiteScore.extrdbCreateTable(Logistics.extrdbCluster, false);
		for ( String arg : args ) {
			// --delete only affects the ids after it; ids given before it are still loaded.
			if ( "--delete".equals(arg) ) { delete = true; }
			else { System.out.println(arg + ": " + load(new UTLFId(arg, Scopus.DOMAIN), delete)); }
		}
		// Flushed once after every argument is handled, so nothing the loop did is seen in the
		// tables before this point.
		Article.extrdb();	// Article's flush of its three tables, as extrdbFlush() is in the others
		ArticleAbstract.extrdbFlush();
		Serial.extrdbFlush();
		SerialCiteScore.extrdbFlush();
	}

	/** What was done with the record. */
	static String load(UTLFId utlfId, boolean delete) {
		String handler;
		Logistics.Id<?> id;
		// The handlers are tried in this order and the first valid id wins, so an id two handlers
		// accept goes to the earlier one.
		if ( Logistics.isValid(id = Article.idHandler.createId(utlfId)) ) { handler = "Article"; }
		else if ( Logistics.isValid(id = ArticleAbstract.idHandler.createId(utlfId)) ) { handler = "ArticleAbstract"; }
		else if ( Logistics.isValid(id = Serial.idHandler.createId(utlfId)) ) { handler = "Serial"; }
		else if ( Logistics.isValid(id = SerialCiteScore.idHandler.createId(utlfId)) ) { handler = "SerialCiteScore"; }
		else { return "no handler accepts this id"; }
		UTLF u = Logistics.resolveUTLF(utlfId);
		// A delete goes ahead even when the record cannot be resolved, since only the id is needed
		// to remove rows.
		if ( !delete && u == null ) { return handler + ": no such record"; }
		switch ( handler ) {
		case "Article":
			// Article is the only handler given the eid (local id 1) and not the UTLFId; its
			// update also takes the pmid and doi read from the record.
			if ( delete ) { Article.extrdbDelete(id.getLocalId(1), 0); break; }
			Article art = new Article(u);
			Article.extrdbUpdate(u, id.getLocalId(1), art.entry.pmid.getText(), art.entry.doi.getText(), 0);
			break;
		case "ArticleAbstract":
			if ( delete ) { ArticleAbstract.extrdbDelete(utlfId, 0); }
			else { ArticleAbstract.extrdbUpdate(utlfId, 0); }
			break;
		case "Serial":
			if ( delete ) { Serial.extrdbDelete(utlfId, 0); }
			else { Serial.extrdbUpdate(utlfId, 0); }
			break;
		// Only SerialCiteScore can reach here after the chain above.
		default:
			if ( delete ) { SerialCiteScore.extrdbDelete(utlfId, 0); }
			else { SerialCiteScore.extrdbUpdate(utlfId, 0); }
		}
		return handler + (delete ? ": deleted" : ": loaded");
	}
}
