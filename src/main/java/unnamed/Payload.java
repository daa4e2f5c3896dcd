package unnamed;

public final class Payload {

	public int status;
	public int flags;
	public Object data;
	public byte[] key;

	// --------------------

	public Payload(final int status, final int flags) {
		this.data = null;
		// Status is reset to 0 and then overwritten with the argument.
		this.status = 0;
		this.key = null;
		this.status = status;
		this.flags = flags;
	}

	public Payload() {
		this.data = null;
		this.status = 0;
		this.key = null;
	}
}
