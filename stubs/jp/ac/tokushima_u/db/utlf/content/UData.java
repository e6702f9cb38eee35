/*
 * Stand-in for the records system's library (jp.ac.tokushima_u.db.utlf.content.UData), which no registry serves.
 * One data item: bytes as the source gave them.
 */
package jp.ac.tokushima_u.db.utlf.content;

public class UData {
	private final byte[] data;
	public UData(byte[] data) { this.data = data; }
	public byte[] getData() { return data; }
}
