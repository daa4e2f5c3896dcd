package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import com.mimeno.MimeNo;

/**
 * Test helper: boots MicroEmulator headless, runs the stand-in news server (stubs.NewsServer) and
 * starts the MIDlet against it. Device, server and MIDlet are JVM-wide (one test class per JVM).
 */
public final class Harness {
	/**
	 * -1 until server() has started the server; read and set under the class lock.
	 */
	private static int port = -1;
	private static File dataDir;

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Boots the headless device once per JVM (Font, Image, Canvas and in-memory RecordStore work). */
	public static synchronized void device() {
		// Skipped once a device exists, so all test classes in one JVM share it.
		if (DeviceFactory.getDevice() == null) {
			Headless.main(new String[0]);
		}
	}

	/** Starts the stand-in server once per JVM on a free port with a fresh copy of stubs/data. */
	public static synchronized int server() throws Exception {
		if (port < 0) {
			Path to = Files.createTempDirectory("newsdata");
			Path from = new File("stubs/data").toPath();
			try (Stream<Path> files = Files.walk(from)) {
				// Files.walk lists a folder before its contents, so each folder is made by the
				// copy before its files go in; the root maps onto the empty temp folder.
				for (Path p : (Iterable<Path>) files::iterator) {
					Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			dataDir = to.toFile();
			// The port returned by start is kept and reused by every later call.
			port = stubs.NewsServer.start(0, dataDir);
		}
		return port;
	}

	/** The server's copy of stubs/data (tests may add items to its files). */
	public static File dataDir() throws Exception {
		// Starts the server if needed, so dataDir is set before it is returned.
		server();
		return dataDir;
	}

	public static MimeNo startMidlet() throws Exception {
		return startMidlet("http://127.0.0.1:" + server());
	}

	/**
	 * Starts com.mimeno.MimeNo headless with fresh record stores, MimeNo-Gateway set to gateway
	 * and the SMS stand-in (log: sms.log in dataDir()); returns once MimeNo.canvas is the current
	 * screen. Static fields of the program's classes keep what an earlier start in this JVM left.
	 */
	public static MimeNo startMidlet(String gateway) throws Exception {
		device();
		File jad = File.createTempFile("MimeNo", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(new File("src/main/resources/MimeNo.jad").toPath()), "UTF-8");
		// (?m) lets ^ and $ match at every line, so only the MimeNo-Gateway line changes; gateway
		// is a replacement string, where $ and \ are special.
		text = text.replaceAll("(?m)^MimeNo-Gateway:.*$", "MimeNo-Gateway: " + gateway);
		try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
			w.write(text);
		}
		// Set before the launch below, as the doc above requires the log path.
		System.setProperty("sms.log", new File(dataDir(), "sms.log").getPath());
		// Clears MimeNo.canvas so that started() waits for the new canvas instead of returning the
		// old one at once.
		stop();
		Headless.main(new String[] { "--usesystemclassloader", "--impl", "stubs.SmsNetwork", "com.mimeno.MimeNo", "--propertiesjad",
				jad.getPath() });
		return started();
	}

	/** Starts the MIDlet again keeping the record stores (a second start on the same phone). */
	public static MimeNo restartMidlet() throws Exception {
		stop();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started();
	}

	private static void stop() {
		if (MimeNo.canvas != null) {
			MimeNo.canvas.running = false;
		}
		MimeNo.canvas = null;
	}

	private static MimeNo started() throws Exception {
		// All three must hold: the MIDlet is current, its canvas is set, and that canvas is on
		// screen.
		waitFor("MIDlet start", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof MimeNo && MimeNo.canvas != null
				&& current() == MimeNo.canvas);
		return (MimeNo) MIDletBridge.getCurrentMIDlet();
	}

	/** The Displayable on screen now (Display.setCurrent is asynchronous). */
	public static Displayable current() {
		// null until the program has set Globals.display.
		return Globals.display == null ? null : Globals.display.getCurrent();
	}

	/** Polls check every 20 ms until it holds; fails with what after ms milliseconds. */
	public static void waitFor(String what, long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The check comes before the deadline, so a check that already holds returns at once, even
		// with ms 0.
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
