/*
 * Times out one DataLoader on its own thread, started by start. After the countdown, if the
 * request is still unfetched, it marks the payload with status 2, passes it to the canvas, sets
 * phase 4 and clears the request, under a lock on this object.
 */
package unnamed;

public final class DelayedNotifier implements Runnable {
	public boolean running = true;
	public int remaining = 3000;
	private DataLoader request;
	private MainCanvas screen;

	public DelayedNotifier( DataLoader request, MainCanvas screen ) {
		this.request = request;
		this.screen = screen;
	}

	public final void start() {
		new Thread( this ).start();
	}

	public final void run() {
		try {
			// Each tick sleeps 20 ms, so the default 3000 ticks give about a minute; lowering
			// remaining shortens the wait, and an interrupt ends it early but still runs the
			// timeout step.
			while ( this.remaining > 0 ) {
				Thread.sleep( 20L );
				--this.remaining;
			}
		} catch ( InterruptedException ex ) {
		}

		synchronized ( this ) {
			this.running = false;
			if ( this.request != null && !this.request.fetched ) {
				final Payload payload;
				if ( ( payload = this.request.payload ) != null ) {
					payload.status = 2;
					this.screen.handleResponse( payload );
				}

				this.request.phase = 4;
				if ( Globals.deviceModel == null || !Globals.deviceModel.startsWith( "Lenovo" ) ) {
					// On Lenovo devices the fetcher is not closed.
					this.request.fetcher.close();
				}

				this.request = null;
			}
		}

	}
}
