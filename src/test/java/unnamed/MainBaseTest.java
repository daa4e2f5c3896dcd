package unnamed;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import javax.microedition.lcdui.Canvas;

import com.mimeno.MimeNo;

/**
 * Helpers of the Main*Test classes: MainCanvas' private fields, and keys sent the way the phone
 * sends them (pressed, released, then a few frames of the game loop).
 */
public abstract class MainBaseTest {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static Object field(String name) throws Exception {
		Field f = MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(MimeNo.canvas);
	}

	static void setField(String name, Object value) throws Exception {
		Field f = MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(MimeNo.canvas, value);
	}

	static int state() throws Exception {
		return ((Integer) field("state")).intValue();
	}

	static void waitState(final int state) throws Exception {
		Harness.waitFor("state " + state, 10000, () -> state() == state);
	}

	static Thread loop() throws Exception {
		Field loop = GameScreen.class.getDeclaredField("thread");
		loop.setAccessible(true);
		return (Thread) loop.get(MimeNo.canvas);
	}

	/**
	 * Presses and releases a key between frames (a frame clears keys pressed while it runs): on the event thread while the
	 * loop waits there for its frame's paint, so the next frame takes it; waits for the next frame and its paint.
	 */
	static void key(int code) throws Exception {
		Thread loop = loop();
		// TIMED_WAITING means the loop is sleeping between frames, not in the middle of one.
		Harness.waitFor("the loop between frames", 10000, () -> loop.getState() == Thread.State.TIMED_WAITING);
		serially(() -> {
			// Asks for a repaint every millisecond, for up to 5 s, until the loop blocks in
			// serviceRepaints; it stops early if the canvas is no longer on screen.
			for (long end = System.currentTimeMillis() + 5000; Harness.current() == MimeNo.canvas && System.currentTimeMillis() < end
					&& !(loop.getState() == Thread.State.WAITING && Arrays.stream(loop.getStackTrace()).anyMatch(e -> "serviceRepaints".equals(e.getMethodName())));) {
				GameScreen.needsRepaint = true;
				LockSupport.parkNanos(1000000);
			}
			// Pressed while the loop waits for that paint, so the next frame is the one that reads
			// the key.
			MimeNo.canvas.keyPressed(code);
			MimeNo.canvas.keyReleased(code);
		});
		painted();
	}

	/** Waits for the end of this frame and the next, then for the paints they asked for. */
	static void painted() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Two changes of frameStart: the frame in progress has ended and one whole frame has
			// run after it.
			long frame = MimeNo.canvas.frameStart;
			Harness.waitFor("a frame", 10000, () -> MimeNo.canvas.frameStart != frame);
		}
		serially(() -> {}); // runs after the repaints asked for before it
	}

	/** Runs r on the event thread, between paints, and waits for it. */
	static void serially(Runnable r) throws Exception {
		// An array so that the lambda can set it on the event thread while this thread polls it.
		boolean[] done = { false };
		Globals.display.callSerially(() -> {
			r.run();
			done[0] = true;
		});
		// If r throws, done stays false and this fails after 10 s.
		Harness.waitFor("event thread", 10000, () -> done[0]);
	}

	static void keys(int... codes) throws Exception {
		for (int code : codes) {
			key(code);
		}
	}

	static int gameKey(int action) {
		return MimeNo.canvas.getKeyCode(action);
	}

	static void fire() throws Exception {
		key(gameKey(Canvas.FIRE));
	}

	/** Starts the MIDlet on a fresh phone and waits for the news screen. */
	static MimeNo startNews() throws Exception {
		MimeNo midlet = Harness.startMidlet();
		waitState(3);
		Harness.waitFor("news list", 10000, () -> field("articles") != null);
		return midlet;
	}

	/** A later start on the phone: the program's statics begin anew, the record stores stay. */
	static void restartKeepingStores() throws Exception {
		// The loop is stopped before the fields are reset, so no running frame can change them
		// again; join goes on after 10 s even if it has not ended.
		MimeNo.canvas.running = false;
		loop().join(10000);
		setField("state", Integer.valueOf(2));
		MainCanvas.progress = 0;
		setField("tabMenu", null);
		setField("articleCache", null);
		setField("articles", null);
		setField("startupDone", Boolean.FALSE);
		Globals.tabId = null;
		Globals.sessionId = "";
		Harness.restartMidlet();
	}
}
