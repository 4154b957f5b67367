// Stand-in for the phone network's SMS centre (host side, Java SE 8). MicroEmulator loads it with
// `--impl SmsCentre`; it serves "sms://<number>" connections whose sent text messages are appended as
// `<time> to=<number> text=<payload>` to the outbox file (system property sms.outbox, default
// sms-outbox.txt) and printed. GameServer writes its PIN messages to the same file.
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsCentre extends ConnectorAdapter implements ImplementationInitialization {
	public void registerImplementation(Map params) {
		ImplFactory.registerGCF("sms", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String url, int mode, boolean timeouts) {
		return new Outbox(url);
	}

	static String number(String address) {
		return address != null && address.startsWith("sms://") ? address.substring(6) : address;
	}

	// a send-only message connection
	static class Outbox implements MessageConnection {
		final String address;

		Outbox(String address) {
			this.address = address;
		}

		public Message newMessage(String type) {
			return newMessage(type, address);
		}

		public Message newMessage(String type, String address) {
			if (!TEXT_MESSAGE.equals(type)) {
				throw new IllegalArgumentException("only text messages");
			}
			Text t = new Text();
			t.address = address;
			return t;
		}

		/**
		 * Always 1 here, whatever the text length; WMA counts the segments the message would
		 * actually need.
		 */
		public int numberOfSegments(Message m) {
			return 1;
		}

		public void send(Message m) throws IOException {
			if (!(m instanceof TextMessage) || m.getAddress() == null) {
				throw new IllegalArgumentException("no text or no address");
			}
			String text = ((TextMessage) m).getPayloadText();
			String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + " to=" + number(m.getAddress())
					+ " text=" + (text == null ? "" : text.replace("\n", "\\n"));
			try (Writer w = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8")) {
				w.write(line + "\n");
			}
			System.out.println("SMS " + line);
		}

		/**
		 * receive() always throws and setMessageListener ignores its listener here, whereas WMA's
		 * receive() blocks until a message arrives.
		 */
		public Message receive() throws IOException {
			throw new IOException("send only");
		}

		public void setMessageListener(MessageListener l) {
		}

		public void close() {
		}
	}

	static class Text implements TextMessage {
		String address, text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String a) {
			address = a;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String t) {
			text = t;
		}
	}
}
