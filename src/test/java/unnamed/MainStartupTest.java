package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

import com.mimeno.MimeNo;

/** Start-up: first start registers (after a retry when the server was unreachable), a second start shows the stored news. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainStartupTest extends MainBaseTest {

	@Test
	public void a_unreachableServerAsksToRetryAndRetryRegisters() throws Exception {
		Harness.device();
		File jad = File.createTempFile("MimeNo", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(new File("src/main/resources/MimeNo.jad").toPath()), "UTF-8");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
			w.write(text.replaceAll("(?m)^MimeNo-Gateway:.*$", "MimeNo-Gateway: http://127.0.0.1:1"));
		}
		Headless.main(new String[] { "--usesystemclassloader", "com.mimeno.MimeNo", "--propertiesjad", jad.getPath() });
		Harness.waitFor("canvas", 10000, () -> MimeNo.canvas != null);
		Harness.waitFor("retry box", 60000, () -> state() == 8);
		assertEquals(0, ((AboutPanel) field("alertScreen")).scrollPos);

		Globals.gateway = "http://127.0.0.1:" + Harness.server();
		key(SOFT_LEFT); // 重试
		waitState(3);
		assertTrue(Globals.token.length() > 0);
		assertTrue(Globals.baseUrl.length() > 0);
		assertTrue(((ItemBar) field("tabMenu")).items.length > 0);
		RecordStoreWrapper more = new RecordStoreWrapper();
		more.open("more");
		assertEquals(Globals.token, more.load()[2]);
		more.closeStore();
	}

	@Test
	public void b_secondStartShowsStoredChannelsAndNews() throws Exception {
		Harness.waitFor("news list", 10000, () -> field("articles") != null);
		String token = Globals.token;
		String firstTitle = ((DatedRecord[]) field("articles"))[0].creator;
		int tabs = ((ItemBar) field("tabMenu")).items.length;
		restartKeepingStores();
		waitState(3);
		assertEquals(token, Globals.token);
		assertEquals(tabs, ((ItemBar) field("tabMenu")).items.length);
		assertEquals(firstTitle, ((DatedRecord[]) field("articles"))[0].creator);
	}
}
