package stubs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's SMS network (JSR-120 "sms://" connections): MicroEmulator's stock
 * jsr-120 gives no connection. Started with "--impl stubs.SmsNetwork"; every message sent is
 * printed, kept in {@link #sent} and appended to the file named by -Dsms.log (default
 * target/sms.log) as "time<TAB>address<TAB>text".
 */
public class SmsNetwork implements ImplementationInitialization {
	/** Messages sent in this JVM: {address, text}. */
	public static final Vector<String[]> sent = new Vector<String[]>();

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) throws IOException {
				return new SmsConnection(name);
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	static class SmsConnection implements MessageConnection {
		private final String name;

		SmsConnection(String name) {
			this.name = name;
		}

		public Message newMessage(String type) {
			return newMessage(type, name);
		}

		public Message newMessage(String type, String address) {
			// Only text messages are accepted; JSR-120 also defines binary messages, which this
			// stub rejects with an exception.
			if (!TEXT_MESSAGE.equals(type)) {
				throw new IllegalArgumentException("only text messages: " + type);
			}
			Text message = new Text();
			message.setAddress(address);
			return message;
		}

		/**
		 * Always 1, whatever the text length; JSR-120 returns the segments the message needs.
		 */
		public int numberOfSegments(Message message) {
			return 1;
		}

		public Message receive() throws IOException {
			// Throws at once, where JSR-120 blocks until a message arrives.
			throw new IOException("no incoming messages");
		}

		public void send(Message message) throws IOException {
			String address = message.getAddress();
			String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : "";
			sent.addElement(new String[] { address, text });
			System.out.println("SMS to " + address + ": " + text);
			Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.log", "target/sms.log"), true), "UTF-8");
			try {
				out.write(new Date() + "\t" + address + "\t" + text + "\n");
			} finally {
				out.close();
			}
		}

		/**
		 * The listener is ignored, unlike JSR-120, which registers it.
		 */
		public void setMessageListener(MessageListener listener) {
		}

		public void close() {
		}
	}

	static class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
