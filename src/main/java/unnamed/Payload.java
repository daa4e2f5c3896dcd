/*
 * Mutable record passed through DataLoader: status and kind codes, the request body it sends, and
 * the data checked after parsing.
 */
package unnamed;

public final class Payload {

	public int status;
	public int kind;
	public Object data;
	public byte[] body;

	// --------------------

	public Payload(final int status, final int kind) {
		this.data = null;
		this.status = 0;
		this.body = null;
		this.status = status;
		this.kind = kind;
	}

	public Payload() {
		this.data = null;
		this.status = 0;
		this.body = null;
	}
}
