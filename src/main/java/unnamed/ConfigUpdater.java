package unnamed;

/**
 * Background heartbeat: started after every login, it sends a heartbeat heartbeatspan's first
 * value (seconds) later, then every second value or, when an answer gives one, nextspan seconds.
 * Answers update the stamps and lists without leaving the current screen. MainCanvas closes
 * client when a heartbeat is still loading after updaterTimeout frames.
 */
public final class ConfigUpdater implements Runnable {
	/**
	 * There is one updater per process; the canvas passed to later getInstance calls is ignored.
	 */
	private static ConfigUpdater instance = null;
	public boolean loading = false;
	public HttpClient client = null;
	private MainCanvas canvas;
	private Thread worker = null;
	/**
	 * Both spans are 300 seconds until setIntervals parses numbers.
	 */
	private int firstSpan = 300;
	private int nextSpan = 300;
	private int countdown;

	private ConfigUpdater(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public static ConfigUpdater getInstance(MainCanvas canvas) {
		if (instance == null) {
			instance = new ConfigUpdater(canvas);
		}
		return instance;
	}

	/**
	 * Bad numbers keep the earlier intervals.
	 */
	public final void setIntervals(String first, String next) {
		try {
			this.firstSpan = Integer.parseInt(first.trim());
			this.nextSpan = Integer.parseInt(next.trim());
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * A later call only restarts the countdown; there is one thread.
	 */
	public final void start() {
		this.countdown = this.firstSpan;
		if (this.worker == null) {
			(this.worker = new Thread(this)).start();
		}
	}

	public final void run() {
		while (true) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
			// One tick per second. A span of zero or less fires on the first tick.
			if (--this.countdown > 0) {
				continue;
			}
			// The countdown is set before the request, so every early continue below still waits
			// nextSpan.
			this.countdown = this.nextSpan;
			Payload payload = new Payload(1, 4);
			payload.body = RequestBuilder.buildHeartbeat(Globals.tabId, Globals.msgStamp, MainCanvas.currentTabId(), Globals.readLog, Globals.shareLog);
			// This gives MainCanvas a fresh budget of 3000 frames before it times out this
			// request.
			MainCanvas.updaterTimeout = 3000;
			this.client = new HttpClient();
			this.loading = true;
			byte[] response = this.client.sendRequest(payload, "http://s.newsapp.example/", payload.body, null);
			// MainCanvas cleared loading when it timed the request out.
			if (!this.loading) {
				continue;
			}
			this.loading = false;
			ResponseParser.parseResponse(payload, response);
			ItemGroup group;
			if ((group = (ItemGroup) payload.data) == null) {
				continue;
			}
			// The logs are cleared once any answer parses, even one with ret -1, so they are not
			// sent again.
			Globals.clearLogs();
			if (group.ret == -1) {
				continue;
			}
			try {
				// The answer's nextspan sets only this wait; a bad number keeps nextSpan from
				// above.
				this.countdown = Integer.parseInt(group.nextSpan.trim());
			} catch (NumberFormatException e) {
			}
			this.canvas.applyHeartbeat(group);
		}
	}
}
