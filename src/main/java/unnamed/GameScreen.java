/*
 * Base canvas that drives a game loop on its own thread. Each pass times itself, refreshes the
 * clock text at once and then after every 1500 further passes, repaints when the subclass's
 * updateFrame returns true or the static needsRepaint is set, and sleeps out the rest of 20 ms.
 * Key events become action numbers stored as bits in pressedKeys and releasedKeys, which the
 * subclass reads through takePressedKeys. The command router, key repeat and repaint flag are
 * static and shared by every screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen extends Canvas implements Runnable {
	// text rendering
	public Font font;

	// game clock
	public DateTime clock;
	public long frameStart;
	public long frameTime;

	// user input
	public boolean customKeyMap;

	// key state
	public static boolean alternateKeyMap;
	private int pressedKeys;
	private int releasedKeys;

	// threads
	private Thread thread;

	// game loop
	public boolean running;
	public boolean paused;
	public int clockCountdown;
	public String clockText;

	// shared input handling
	public static CommandRouter commands;
	public static boolean repeating;
	private static int repeatedKey;

	// shared state
	public static boolean needsRepaint;

	// ---------------------------------------------------------------------------

	public GameScreen() {
		this.font = Globals.font;
		this.customKeyMap = false;
		this.thread = null;
		this.clockCountdown = 0;
		this.clockText = "";
		this.frameStart = System.currentTimeMillis();
		this.setFullScreenMode(true);
		// Each new screen replaces the shared router, so the latest one constructed receives
		// commands.
		commands = new CommandRouter(this);
	}

	// ---------------------------------------------------------------------------
	// Methods

	/**
	 * Starts the animation loop thread
	 */
	public final void start() {
		// The thread is made once and never replaced, and a Thread starts only once, so start
		// works once per screen.
		if (this.thread == null) {
			this.thread = new Thread(this);
		}
		this.running = true;
		this.paused = false;
		this.thread.start();
	}

	/**
	 * The stored key is replayed as a press on every loop pass until keyReleased clears repeating;
	 * repeatedKey is static, so only one repeat is active across all screens.
	 */
	public void keyRepeated(final int repeatedKey) {
		repeating = true;
		GameScreen.repeatedKey = repeatedKey;
	}

	public void keyPressed(final int keyCode) {
		final int action = this.mapKey(keyCode);
		this.pressedKeys |= 1 << action;
		// Clearing the release bit means a press after a release in the same frame leaves the
		// action held.
		this.releasedKeys &= ~(1 << action);
	}

	public void keyReleased(final int keyCode) {
		final int action = this.mapKey(keyCode);
		this.releasedKeys |= 1 << action;
		repeating = false;
	}

	public void pointerPressed(final int x, final int y) {
	}

	public void pointerReleased(final int x, final int y) {
	}

	public void pointerDragged(final int x, final int y) {
	}

	/**
	 * Returns 0 when nothing maps. Without customKeyMap, keys 2, 4, 5, 6 and 8 take fixed actions
	 * first; every other key, and every key when customKeyMap is set, goes to mapAltKey if
	 * alternateKeyMap is set, else to mapSpecialKey.
	 */
	public final int mapKey(final int keyCode) {
		int action = 0;
		if (this.customKeyMap) {
			action = (alternateKeyMap ? this.mapAltKey(keyCode) : this.mapSpecialKey(keyCode));
		} else {
			switch (keyCode) {
				default: {
					action = (alternateKeyMap ? this.mapAltKey(keyCode) : this.mapSpecialKey(keyCode));
					break;
				}
				case Canvas.KEY_NUM2: {
					action = 24;
					break;
				}
				case Canvas.KEY_NUM4: {
					action = 22;
					break;
				}
				case Canvas.KEY_NUM5: {
					action = 21;
					break;
				}
				case Canvas.KEY_NUM6: {
					action = 20;
					break;
				}
				case Canvas.KEY_NUM8: {
					action = 18;
					break;
				}
			}
		}
		return action;
	}

	private int mapSpecialKey(final int keyCode) {
		int action = 0;
		switch (keyCode) {
			default: {
				action = getGameAction(keyCode);
				break;
			}
			case Canvas.KEY_NUM0: {
				action = 26;
				break;
			}
			case Canvas.KEY_NUM1: {
				action = 25;
				break;
			}
			case Canvas.KEY_NUM3: {
				action = 23;
				break;
			}
			case Canvas.KEY_NUM7: {
				action = 19;
				break;
			}
			case Canvas.KEY_NUM9: {
				action = 17;
				break;
			}
			case Canvas.KEY_STAR: {
				action = 27;
				break;
			}
			case Canvas.KEY_POUND: {
				action = 28;
				break;
			}
			case -6: {
				action = 30;
				break;
			}
			case -7: {
				action = 29;
				break;
			}
		}
		return action;
	}

	/**
	 * Differs from mapSpecialKey only in its last two entries: key codes 21/-21 and 22/-22 give
	 * actions 30 and 29 instead of -6 and -7.
	 */
	private int mapAltKey(final int keyCode) {
		int action = 0;
		switch (keyCode) {
			default: {
				action = getGameAction(keyCode);
				break;
			}
			case Canvas.KEY_NUM0: {
				action = 26;
				break;
			}
			case Canvas.KEY_NUM1: {
				action = 25;
				break;
			}
			case Canvas.KEY_NUM3: {
				action = 23;
				break;
			}
			case Canvas.KEY_NUM7: {
				action = 19;
				break;
			}
			case Canvas.KEY_NUM9: {
				action = 17;
				break;
			}
			case Canvas.KEY_STAR: {
				action = 27;
				break;
			}
			case Canvas.KEY_POUND: {
				action = 28;
				break;
			}
			case 21:
			case -21: {
				action = 30;
				break;
			}
			case 22:
			case -22: {
				action = 29;
				break;
			}
		}
		return action;
	}

	/**
	 * Reports every action pressed since the last call, even one already released, then drops
	 * released bits. Example: action 20 pressed and released within one frame is returned as bit
	 * 1<<20 once, and the next call no longer has it.
	 */
	public final int takePressedKeys() {
		final int pressedKeys = this.pressedKeys;
		this.pressedKeys &= ~this.releasedKeys;
		this.releasedKeys = 0;
		return pressedKeys;
	}

	public final void clearKeys() {
		this.pressedKeys = 0;
		this.releasedKeys = 0;
	}

	public final void run() {
		while (this.running) {
			if (!this.paused) {
				this.frameStart = System.currentTimeMillis();
				if (this.clockCountdown == 0) {
					this.clock = null;
					final DateTime clock = new DateTime(this.frameStart);
					this.clock = clock;
					this.clockText = clock.formatTime();
					needsRepaint = true;
				}
				// Counts loop passes, not time; at 20 ms or more per pass, clock refreshes are at
				// least 30 s apart.
				this.clockCountdown = ((this.clockCountdown > 0) ? (this.clockCountdown - 1) : 1500);
				if (this.updateFrame() || needsRepaint) {
					needsRepaint = false;
					this.repaint();
					this.serviceRepaints();
				}
				if (repeating) {
					this.keyPressed(repeatedKey);
				}
				this.frameTime = System.currentTimeMillis() - this.frameStart;
				if (this.frameTime < 20L) {
					try {
						Thread.sleep(20L - this.frameTime);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Overrides the Canvas method: the listener is stored on the shared router and not passed to
	 * the superclass.
	 */
	public void setCommandListener(final CommandListener commandListener) {
		commands.listener = commandListener;
	}

	public abstract boolean updateFrame();

	public abstract void paint(final Graphics g);
}
