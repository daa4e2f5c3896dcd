package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mimeno.MimeNo;

/** Answers that end in the error path: refused login, unknown city, garbage and no answer, a hung heartbeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProtocolFailureTest extends MainBaseTest {
	/** Accepted connections of the bad gateway: answered with a non-XML body while garbage is set, else held open. */
	static volatile boolean garbage = true;
	/**
	 * Connections kept unanswered; the count shows whether a heartbeat reached the bad gateway.
	 */
	static final Vector<Socket> held = new Vector<Socket>();

	/**
	 * AboutPanel's text is private and read by reflection.
	 */
	static String message() throws Exception {
		Field f = AboutPanel.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(field("alertScreen"));
	}

	static void waitMessage(String text, int mode) throws Exception {
		// Text and mode are matched together so a box half set up does not count.
		Harness.waitFor(text, 20000, () -> state() == 8 && text.equals(message()) && ((AboutPanel) field("alertScreen")).mode == mode);
	}

	static String badGateway() throws Exception {
		// Port 0 picks a free port; it listens on the loopback only.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					if (garbage) {
						OutputStream out = s.getOutputStream();
						// Content-Length 19 is the length of "Service Unavailable"; a plain-text
						// body, not XML, so the answer yields no data.
						out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 19\r\n\r\nService Unavailable".getBytes("US-ASCII"));
						s.close();
					} else {
						held.add(s);
					}
				}
			} catch (Exception e) {
			}
		});
		// Daemon, so the JVM can exit while accept still blocks.
		t.setDaemon(true);
		t.start();
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	@Test
	public void a_refusedLoginAsksToRetryAndRetryLogsInAgain() throws Exception {
		startNews();
		File users = new File(Harness.dataDir(), "users.txt");
		byte[] known = Files.readAllBytes(users.toPath());
		// An empty users.txt makes the stored token unknown and the login fails; the bytes go back
		// before 重试.
		Files.write(users.toPath(), new byte[0]); // the server forgets the stored token
		restartKeepingStores();
		waitMessage(Globals.errorMessages[5], 0); // 登陆失败, 重试
		Files.write(users.toPath(), known);
		key(SOFT_LEFT); // 重试: the login again
		Harness.waitFor("login", 20000, () -> state() == 3 && Globals.sessionId.length() > 0);
	}

	@Test
	public void b_unknownCityGivesTheWeatherError() throws Exception {
		key(SOFT_LEFT);
		key('2'); // 2.天气
		waitState(7);
		fire(); // the picker
		// Two steps down from 北京 reaches 天津.
		keys(gameKey(Canvas.DOWN), gameKey(Canvas.DOWN));
		fire(); // 天津, 022: not in the server's weather
		waitMessage(Globals.errorMessages[7], 1); // 获取天气失败
		key(SOFT_RIGHT);
		assertEquals(7, state());
		// A failed lookup keeps the previous city, 010.
		assertEquals("010", Globals.weatherCity);
		key(SOFT_RIGHT);
		waitState(3);
	}

	@Test
	public void c_garbageAndNoAnswerEndInTheRetryBox() throws Exception {
		String good = Globals.gateway;
		Globals.gateway = badGateway();
		key('*'); // 刷新: a heartbeat, answered "Service Unavailable" twice
		waitMessage(Globals.errorMessages[9], 8); // 接入点连接失败, 重试
		assertFalse(MainCanvas.sending);

		// From here on connections are held unanswered.
		garbage = false; // no answer at all: the loader's watchdog gives up
		key(SOFT_LEFT); // 重试
		// The watchdog is private; setting it to 25 ends the wait long before its normal timeout.
		Field watchdog = DataLoader.class.getDeclaredField("watchdog");
		watchdog.setAccessible(true);
		DataLoader task = (DataLoader) field("httpTask");
		((DelayedNotifier) watchdog.get(task)).remaining = 25;
		waitMessage(Globals.errorMessages[9], 8);

		// Restored before 重试 so the retry succeeds.
		Globals.gateway = good;
		key(SOFT_LEFT); // 重试, now answered
		waitState(3);
	}

	@Test
	public void d_hungHeartbeatIsClosedAndTheUpdaterCarriesOn() throws Exception {
		System.setProperty("newsserver.heartbeatspan", "1,1"); // the login answer sets a heartbeat a second
		restartKeepingStores();
		Harness.waitFor("login", 20000, () -> state() == 3 && Globals.sessionId.length() > 0);
		ConfigUpdater updater = (ConfigUpdater) field("updater");
		String good = Globals.gateway;
		Globals.gateway = badGateway();
		// held only grows, so a new entry means this heartbeat connected to the bad gateway.
		int before = held.size();
		Harness.waitFor("hung heartbeat", 10000, () -> updater.loading && held.size() > before);
		// Kept to see the updater replace the hung client.
		HttpClient hung = updater.client;
		Globals.gateway = good;
		// Only an answered heartbeat empties the read log, so an empty log proves the next one got
		// through.
		Globals.readLog.put("2026-12-12 10:30", "http://news.newsapp.example/news/101");
		MainCanvas.updaterTimeout = 10; // frames of the game loop
		Harness.waitFor("next heartbeat answered", 20000, () -> updater.client != hung && Globals.readLog.size == 0);
		assertEquals(3, state());
	}
}
