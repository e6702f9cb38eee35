/*
 * Stand-in for the records system's library (jp.ac.tokushima_u.db.utlf.cache.DTDCache), which no registry serves.
 * Resolves every external entity (a DTD named by a record) to nothing, so that parsing never reaches the network.
 */
package jp.ac.tokushima_u.db.utlf.cache;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DTDCache implements EntityResolver {
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
