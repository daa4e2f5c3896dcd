package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Answers that bring something new: a sub-channel's news (describe) and a newer version (isnewest). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProtocolUpdateTest extends BrowserBaseTest {

	/**
	 * Tests run in name order: b_ starts on the news screen a_ returns to.
	 */
	@Test
	public void a_subChannelLinkMergesTheAnswersNews() throws Exception {
		startNews();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(Harness.dataDir(), "news.txt"), true), "UTF-8")) {
			// An item of channel 3 with the newest date, so it heads that channel's answer.
			w.write("304|3|2026-12-12 12:30|0|新航线开通|环球网|正文\n");
		}
		// The GoTonav link with subid=3 asks for that channel's news.
		page("sub.html", "<p><a href=\"GoTonav?subid=3\">国际</a></p>");
		BrowserPage page = open(WEB + "/sub.html");
		focus(page, 1);
		fire(); // describe subid=3, a channel in the bar: it is shown with the answer's news
		Harness.waitFor("the answer's news in the list", 10000, () -> "新航线开通".equals(((DatedRecord[]) field("articles"))[0].title));
		assertEquals("3", MainCanvas.currentTabId());
		assertEquals(3, state());
	}

	@Test
	public void b_newerVersionOffersTheDownload() throws Exception {
		// The server's version 9.0.0 is newer than 1.2.2, so the check offers this download with
		// this prompt.
		Files.write(new File(Harness.dataDir(), "version.txt").toPath(), "9.0.0|http://wap.newsapp.example/MimeNo.jad|请升级\n".getBytes("UTF-8"));
		Vector<String> requests = new Vector<String>();
		// The platform request shows up as an emulator message carrying the url.
		Message.addListener((level, title, text, e) -> requests.add(text));
		key(SOFT_LEFT);
		keys('5', '3'); // 5.帮助 → 3.检测版本
		ProtocolFailureTest.waitMessage("请升级", 6); // the download offer: its mode is set before its text
		key(SOFT_LEFT); // 立即下载
		Harness.waitFor("platformRequest", 5000, () -> requests.toString().contains("http://wap.newsapp.example/MimeNo.jad"));
	}
}
