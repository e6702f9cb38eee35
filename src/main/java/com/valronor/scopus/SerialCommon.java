/*
 * Defines the SNIP and SJR retrievers used by SerialCiteScore_Entry. Each reads the year attribute
 * and the element text as a real number. Its getKey returns that year, so the map retrievers store
 * one value per year.
 */
package com.valronor.scopus;

import java.io.Serializable;

import jp.ac.tokushima_u.db.common.XMLUtility.XMLKeyValueRetriever;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLRetrCtxt;
import jp.ac.tokushima_u.db.common.XMLUtility.XMLUniversalRetriever;
import jp.ac.tokushima_u.db.logistics.scopus.Common.SCOPUS_Integer;
import jp.ac.tokushima_u.db.logistics.scopus.Common.SCOPUS_Real;

public class SerialCommon implements Serializable {

    public static class Serial_SNIP extends XMLUniversalRetriever<XMLRetrCtxt> implements XMLKeyValueRetriever<Integer, XMLRetrCtxt>, Serializable {
        public SCOPUS_Integer year = new SCOPUS_Integer();
        public SCOPUS_Real content = new SCOPUS_Real();

        public Serial_SNIP() {
            addAttributeRetriever("year", year);
            // The element text itself, not a child node, is the metric value; extrdbUpdate writes
            // it through content.getText().
            setTextRetriever(content);
        }

        @Override
        public Integer getKey(XMLRetrCtxt ctx) {
            // The integer year attribute becomes the map key, so the lookups in extrdbUpdate by
            // year find this value.
            return year.getInteger();
        }
    }
    
    public static class Serial_SJR extends XMLUniversalRetriever<XMLRetrCtxt> implements XMLKeyValueRetriever<Integer, XMLRetrCtxt>, Serializable {
        public SCOPUS_Integer year = new SCOPUS_Integer();
        public SCOPUS_Real content = new SCOPUS_Real();

        public Serial_SJR() {
            addAttributeRetriever("year", year);
            setTextRetriever(content);
        }

        @Override
        public Integer getKey(XMLRetrCtxt ctx) {
            return year.getInteger();
        }
    }
}
