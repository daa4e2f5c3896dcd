/*
 * Opens the recommend form from the help menu and sends it three times through the canvas's
 * command handler: with a seven-digit number, with an eleven-digit one, and with the SMS log
 * pointed into a directory that does not exist. The network stub's sent list grows by one for each
 * message that goes out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.mimeno.MimeNo;

import stubs.SmsNetwork;

/** 推荐好友: the form, a short number gets the 提示 alert, a full one is sent by SMS, a failed send gets an alert. */
public class MainRecommendTest extends MainBaseTest {

	@Test
	public void recommendSendsTheTextToTheNumber() throws Exception {
		startNews();
		key(SOFT_LEFT);
		keys('5', '1'); // 5.帮助 → 1.推荐好友
		Harness.waitFor("form", 5000, () -> Harness.current() instanceof Form);
		Form form = (Form) Harness.current();
		Command send = (Command) field("recommendCommand");
		TextField number = (TextField) field("recipientField");
		String text = ((TextField) field("messageField")).getString();

		// Seven digits are too short: the form shows a 提示 alert and nothing is sent.
		number.setString("1380000");
		MimeNo.canvas.commandAction(send, form);
		Harness.waitFor("alert", 5000, () -> Harness.current() instanceof Alert);
		assertEquals("提示", ((Alert) Harness.current()).getTitle());
		assertTrue(SmsNetwork.sent.isEmpty());

		number.setString("13800000000");
		MimeNo.canvas.commandAction(send, form);
		assertEquals(1, SmsNetwork.sent.size());
		assertEquals("sms://+8613800000000", SmsNetwork.sent.elementAt(0)[0]);
		assertEquals(text, SmsNetwork.sent.elementAt(0)[1]);

		String log = System.getProperty("sms.log");
		// The old property value is restored in finally, so later tests log again even if the send
		// throws.
		System.setProperty("sms.log", new File(Harness.dataDir(), "missing/sms.log").getPath()); // the network fails the send
		try {
			MimeNo.canvas.commandAction(send, form);
		} finally {
			System.setProperty("sms.log", log);
		}
		Harness.waitFor("failure alert", 5000, () -> Harness.current() instanceof Alert && ((Alert) Harness.current()).getString().indexOf("失败") >= 0);
	}
}
