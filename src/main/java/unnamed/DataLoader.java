/*
 * Runs one HTTP request on a worker thread and hands the filled payload to a MainCanvas callback.
 * configure must run before start, which starts a DelayedNotifier with that callback beside the
 * worker; the two decide under the notifier's lock which one goes on. The worker makes up to two
 * attempts and clears every reference when done.
 */
package unnamed;

/**
 * Background data loader
 */
public final class DataLoader implements Runnable {
	// network
	public HttpClient fetcher;
	private String url;
	private byte[] postData;
	private OrderedMap headers;

	public boolean fetched;
	public int phase;
	private Thread worker;
	private DelayedNotifier watchdog;

	// -----------------
	public Payload payload;
	private MainCanvas callback;

	// -----------------

	public DataLoader() {
		this.url = null;
		this.postData = null;
		this.fetched = false;
		this.phase = 0;
		this.worker = new Thread(this);
	}

	/**
	 * Works only once per loader: the worker thread was made in the constructor, and a Thread
	 * cannot be started twice.
	 */
	public final void start() {
		this.watchdog = new DelayedNotifier(this, this.callback);
		this.fetched = false;
		this.watchdog.remaining = 3000;
		this.watchdog.start();
		this.phase = 1;
		this.worker.start();
	}

	public final void run() {
		byte[] response = null;
		if (this.url != null) {
			int attempt;
			for (attempt = 0; attempt < 2; ++attempt) {
				this.fetcher = new HttpClient();
				try {
					this.fetched = false;
					synchronized (this) {
						// Each attempt first waits 200 ms, holding this loader's monitor while it
						// sleeps.
						Thread.sleep(200L);
					}
					response = this.fetcher.sendRequest(this.payload, this.url, this.postData, this.headers);
					// If the watchdog has already stopped, the response is dropped and no callback
					// is made. The watchdog decides under the same lock, so only one of them goes on.
					synchronized (this.watchdog) {
						if (!this.watchdog.running) {
							if (Globals.deviceModel == null || !Globals.deviceModel.startsWith("Lenovo")) {
								this.fetcher.close();
							}
							this.watchdog = null;
							return;
						}
						this.fetched = true;
					}
					// Phase 3, set outside this method, drops everything without a callback, even
					// after a good response.
					if (this.phase == 3) {
						this.watchdog = null;
						this.callback = null;
						this.url = null;
						this.postData = null;
						this.headers = null;
						this.payload = null;
						return;
					}
					if (response == null) {
						continue;
					}
					ResponseParser.parseResponse(this.payload, response);
					if (this.payload.data == null) {
						continue;
					}
					this.payload.status = 4;
					break;
				} catch (SecurityException e) {
					this.payload.status = 3;
					break;
				} catch (Exception e) {
					this.fetcher.close();
					if (attempt < 1) {
						continue;
					}
					++attempt;
					break;
				}
			}
			// A null response or null data on both passes, or a second exception (attempt bumped
			// from 1 to 2), leaves attempt at 2 and so status 2; success (status 4) and
			// SecurityException (status 3) break with attempt below 2.
			if (attempt >= 2 && this.payload != null) {
				this.payload.status = 2;
			}
		}
		this.watchdog = null;
		if (this.phase != 4) {
			this.callback.handleResponse(this.payload);
		}
		this.callback = null;
		this.url = null;
		this.postData = null;
		this.headers = null;
		this.payload = null;
	}

	public final void configure(final Payload payload, final String url, final OrderedMap headers, final MainCanvas callback) {
		this.callback = callback;
		this.url = url;
		this.postData = payload.body;
		this.headers = headers;
		this.payload = payload;
	}
}
