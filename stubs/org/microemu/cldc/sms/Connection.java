package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * STAND-IN for the SMS billing network (not the real service): MicroEmulator's "sms://" connection, placed before
 * microemu-jsr-120's own class on the class path. It refuses every message, so every SMS purchase of the game goes
 * unpaid. Only a test's own call of setAccepting(true) makes it take messages.
 */
public class Connection implements MessageConnection, ClosedConnection {
	private static boolean accepting;
	private String address;

	public static void setAccepting(boolean accept) {
		accepting = accept;
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection c = new Connection();
		c.address = name.substring(name.indexOf("//") + 2);
		return c;
	}

	public Message newMessage(String type) {
		return newMessage(type, "sms://" + address);
	}

	public Message newMessage(String type, String to) {
		return new Text(to);
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("no messages arrive here");
	}

	public void send(Message message) throws IOException {
		if (!accepting) {
			throw new IOException("message refused");
		}
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		private String to;
		private String text;

		Text(String to) {
			this.to = to;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getAddress() {
			return to;
		}

		public void setAddress(String to) {
			this.to = to;
		}

		public java.util.Date getTimestamp() {
			return null;
		}
	}
}
