package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import Engine.Midlet;

// the game's settings, texts, colours and drawing helpers; its instance (GameApp.gameUtil) holds the game-wide data
public class GameUtil {
	// loading tips cycled by GameScreen.setTransition (the last entry stays null)
	String[] tips = new String[2];
	int tipIndex;
	// saving is allowed
	boolean saveAllowed = true;
	// the monsters of random encounters, and the battle shop: [0] gold of the SMS money pack, [1..] item ids
	int[] monsterIds = new int[0];
	int[] rewards = new int[] { 0 };
	String backLabel = "返回";
	String okLabel = "确认";

	// the two parts of a "A,B" property value (no comma: both are the whole value)
	static String cheatCodeA;
	static String cheatCodeB;
	// the texts of /str.txt, "index text" lines
	static String[] strings = new String[64];
	// the animation names of /aaa.bin: id, picture name
	static String[][] spriteTable;

	static int volume = 5;
	static int initialVolume;
	// a WAPURL property adds the "more games" entry to the title
	public static boolean hasWapUrl;

	// panel border, fill, inner border
	static int[] panelColors = { 0xFFFFFF, 0x102050, 0x6080C0 };
	static int[] moreGamesColors = { 0, 0, 0x102050 };
	// the fade colour and level of MapScreen.showFade (255: opaque)
	static int[] fadeColor = { 0, 0, 0 };
	static int fadeLevel = 128;
	static BitmapFont iconSheet;
	static int textColor = 0xFFFFFF;
	static int highlightColor = 0xFFFF00;
	static int barBgColor = 0x404040;
	static int barFgColor = 0xC0C0C0;
	static int selectionColor = 0x4060A0;
	// the title menu's place: compact layout (compactMenuX, compactMenuY, compactRowStep) or normal (titleMenuX, titleMenuY)
	static int compactMenuX;
	static int compactMenuY;
	static int titleMenuX;
	static int titleMenuY;
	static int compactRowStep;
	// flee chance in percent, top level, equipment slots
	static int fleeChance = 50;
	static int topLevel = 30;
	static int equipSlotCount = 5;
	// steps between random encounters: encounterStepMin + random(encounterStepRange)
	static int encounterStepRange = 20;
	static int encounterStepMin = 15;
	static int spriteHeight = 24;

	private static Random random = new Random();
	private static Vector linkedPages = new Vector();
	private static Vector pageLinks = new Vector();

	static {
		try {
			// Reading stops at the first bad line: an index of 64 or more, or a non-numeric one,
			// throws, and the rest of the file is skipped. Lines without a space after the index
			// are ignored.
			String[] lines = readLines(GameUtil.class.getResourceAsStream("/str.txt"));
			for (int i = 0; i < lines.length; ++i) {
				int sp = lines[i].indexOf(' ');
				if (sp > 0) {
					strings[Integer.parseInt(lines[i].substring(0, sp))] = lines[i].substring(sp + 1);
				}
			}
		} catch (Exception e) {
			handleError("str:" + e);
		}
	}

	// the lines of a UTF-8 text resource
	public static String[] readLines(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// read returns -1 at the end of the stream; a read of 0 bytes also ends the loop.
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		String text = new String(bytes.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		int start = 0;
		// Running to i == length keeps a last line that has no trailing newline; trim also drops
		// the '\r' of CRLF endings, and blank lines are left out.
		for (int i = 0; i <= text.length(); ++i) {
			if (i == text.length() || text.charAt(i) == '\n') {
				String line = text.substring(start, i).trim();
				if (line.length() > 0) {
					lines.addElement(line);
				}
				start = i + 1;
			}
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	static void decodeCheatCodes(String encoded) {
		if (encoded == null) {
			cheatCodeA = cheatCodeB = null;
			return;
		}
		int comma = encoded.indexOf(',');
		cheatCodeA = comma < 0 ? encoded : encoded.substring(0, comma);
		cheatCodeB = comma < 0 ? encoded : encoded.substring(comma + 1);
	}

	/**
	 * -1 for null or non-numeric text, so a stored "-1" looks the same as a bad value.
	 */
	static int parseValue(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	// records split by recordSep, each split by fieldSep into a String[]
	static Object parseRecords(String s, char recordSep, char fieldSep) {
		// Empty fields are kept, but a trailing recordSep adds no empty record: "a,b;c;" with ';'
		// and ',' gives [["a","b"],["c"]]; "" gives an empty array.
		if (s == null) {
			return null;
		}
		Vector records = new Vector();
		int start = 0;
		for (int i = 0; i < s.length(); ++i) {
			if (s.charAt(i) == recordSep) {
				records.addElement(split(s.substring(start, i), fieldSep));
				start = i + 1;
			}
		}
		if (start < s.length()) {
			records.addElement(split(s.substring(start), fieldSep));
		}
		Object[] out = new Object[records.size()];
		records.copyInto(out);
		return out;
	}

	/**
	 * Always at least one element: "" gives [""], and "a,,b" gives ["a","","b"].
	 */
	static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i <= s.length(); ++i) {
			if (i == s.length() || s.charAt(i) == sep) {
				parts.addElement(s.substring(start, i));
				start = i + 1;
			}
		}
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	// the picture name of animation id, from /aaa.bin
	static String findSpriteName(String animId) {
		for (int i = 0; spriteTable != null && i < spriteTable.length; ++i) {
			if (animId.equals(spriteTable[i][0])) {
				return spriteTable[i][1];
			}
		}
		// An id missing from the table, or no table at all, is used as the picture name itself.
		return animId;
	}

	static int textWidth(String s) {
		return GameScreen.font.stringWidth(s);
	}

	static void handleError(String message) {
		System.out.println(message);
	}

	// sends a text message through WMA; true when it went
	static boolean sendSms(String content, String address) {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + address);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(content);
			connection.send(message);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// Any close failure is swallowed, including when open failed and connection is still
			// null.
			try {
				connection.close();
			} catch (Exception e) {
			}
		}
	}

	// sends the SMS of property SMS-Cheat<n> ("address,content")
	static boolean checkCheatCode(int n) {
		// A property without a comma sends the address itself as the text.
		decodeCheatCodes(Midlet.getProperty("SMS-Cheat" + n));
		return cheatCodeA != null && sendSms(cheatCodeB, cheatCodeA);
	}

	static int randomMod(int n) {
		// The shift clears the sign bit, so the result is 0..n-1; n <= 0 gives 0.
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}

	// from .. to - 1
	static int randomRange(int from, int to) {
		// to <= from always gives from.
		return from + randomMod(to - from);
	}

	static int sign(int v) {
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}

	static void drawText(Graphics g, String s, int x, int y) {
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawBorderWithColors(Graphics g, int x, int y, int w, int h, int[] colors) {
		// The clip is reset to the whole 320x240 screen, since drawCell may have left it narrowed.
		g.setClip(0, 0, 320, 240);
		g.setColor(colors[1]);
		g.fillRect(x, y, w, h);
		g.setColor(colors[0]);
		// The outline is drawn with w-1, h-1 so it stays inside the filled w x h area; the inner
		// border is inset by one pixel.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(colors[2]);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	static void drawBorder(Graphics g, int x, int y, int w, int h, int argb) {
		g.setClip(0, 0, 320, 240);
		// The alpha byte is dropped; only RGB is used.
		g.setColor(argb & 0xFFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// value in the digit cells 0..9 of a strip; anchor TOP|LEFT (20) or TOP|RIGHT (24)
	static void drawDigits(Graphics g, Image digits, int value, int x, int y, int cellW, int cellH, int anchor) {
		// The sign is not drawn.
		String s = String.valueOf(value < 0 ? -value : value);
		if ((anchor & Graphics.RIGHT) != 0) {
			// Right anchoring moves x left by the digits' width: 123 with cellW 8 at x 100 starts
			// at 76.
			x -= s.length() * cellW;
		}
		for (int i = 0; i < s.length(); ++i) {
			drawCell(g, digits, s.charAt(i) - '0', x + i * cellW, y, cellW, cellH);
		}
	}

	private static void drawCell(Graphics g, Image strip, int cell, int x, int y, int cellW, int cellH) {
		// Clipping to one cell and moving the strip left by cell * cellW shows only that cell at
		// x; the full-screen clip is restored afterwards.
		g.setClip(x, y, cellW, cellH);
		g.drawImage(strip, x - cell * cellW, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 320, 240);
	}

	// "cur/max" with an 11-cell strip whose cell 10 is the slash
	static void drawScore(Graphics g, Image digits, int cur, int max, int x, int y, int cellW, int cellH) {
		drawDigits(g, digits, cur, x, y, cellW, cellH, Graphics.TOP | Graphics.LEFT);
		// cur 12, max 30, cellW 6: the digits of cur are at x..x+11, the slash at x+12, and max
		// from x+18.
		x += String.valueOf(cur).length() * cellW;
		drawCell(g, digits, 10, x, y, cellW, cellH);
		drawDigits(g, digits, max, x + cellW, y, cellW, cellH, Graphics.TOP | Graphics.LEFT);
	}

	// value in the 11-cell font sheet fontName; mark: cell 10 before it; fromLeft: x is its left edge, else its right
	static void drawNumber(Graphics g, String fontName, int x, int y, int value, boolean mark, boolean fromLeft) {
		BitmapFont font = FontLoader.load(fontName);
		if (font == null) {
			return;
		}
		// The sheet holds 11 equal cells, digits 0-9 and the mark.
		int cellW = font.sheet.getWidth() / 11;
		int cellH = font.sheet.getHeight();
		int cells = String.valueOf(value).length() + (mark ? 1 : 0);
		if (!fromLeft) {
			x -= cells * cellW;
		}
		if (mark) {
			drawCell(g, font.sheet, 10, x, y, cellW, cellH);
			x += cellW;
		}
		drawDigits(g, font.sheet, value, x, y, cellW, cellH, Graphics.TOP | Graphics.LEFT);
	}

	// an item's label
	static void drawName(Graphics g, String name, int x, int y) {
		g.setColor(textColor);
		g.drawString(name, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// the description of the list row under the cursor, in a panel at the bottom
	static void drawDialog(Graphics g, String text) {
		MessageBox box = new MessageBox();
		// Two text lines just above the bottom edge, 4 px inside the panel: with lineHeight 16 the
		// panel spans y 198..237 and the text starts at y 202.
		box.setText(text, 6, 240 - 2 * GameScreen.lineHeight - 6, 308, 2 * GameScreen.lineHeight, textColor, 20);
		drawBorderWithColors(g, 2, 240 - 2 * GameScreen.lineHeight - 10, 316, 2 * GameScreen.lineHeight + 8, panelColors);
		box.paint(g);
	}

	// the margins of an item row: [2] is the indent of its text (rows have no icon)
	static int[] itemMargins(Graphics g, int x, int y, ItemData item) {
		return new int[3];
	}

	static void drawVolumeBar(Graphics g, int x, int y) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		// The whole screen is cleared first, so this bar is drawn alone.
		g.fillRect(0, 0, 320, 240);
		g.setColor(textColor);
		g.drawString(strings[27], 160, 70, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < 9; ++i) {
			// Nine bars with heights 8..40 in steps of 4, bottoms aligned at y 150; bars below
			// volume are highlighted.
			int h = 8 + i * 4;
			g.setColor(i < volume ? highlightColor : barBgColor);
			g.fillRect(70 + i * 20, 150 - h, 14, h);
		}
		g.setColor(textColor);
		g.drawString(String.valueOf(volume), 160, 160, Graphics.TOP | Graphics.HCENTER);
	}

	// appends the texts; flags[i] != 0 links entry i to the page of that number (see ListState)
	static void addItems(Vector v, String[] texts, Object extra, int[] flags) {
		for (int i = 0; i < texts.length; ++i) {
			v.addElement(texts[i]);
		}
		if (flags != null) {
			// Only pages with flags are registered; linkOf compares pages by identity, so the same
			// Vector registered twice answers with its first flags.
			linkedPages.addElement(v);
			pageLinks.addElement(flags);
		}
	}

	// the page linked to entry index of page, 0 for none; -1 when the page has no links
	static int linkOf(Vector page, int index) {
		for (int i = 0; i < linkedPages.size(); ++i) {
			if (linkedPages.elementAt(i) == page) {
				int[] flags = (int[]) pageLinks.elementAt(i);
				// An index past the end of flags counts as no link.
				return index < flags.length ? flags[index] : 0;
			}
		}
		return -1;
	}

	// stores the volume and the sound switch (soundOn 0: off) in the record store "settings"
	static void saveSettings(boolean store, GameScreen screen, int soundOn) {
		if (!store) {
			return;
		}
		try {
			// Two ints, volume then sound switch; loadSettings reads them in this order.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(volume);
			out.writeInt(soundOn);
			writeRecord("settings", bytes.toByteArray());
		} catch (Exception e) {
			// A failed save is only logged.
			handleError("settings:" + e);
		}
	}

	// reads back what saveSettings stored
	public static void loadSettings(GameScreen screen) {
		byte[] data = readRecord("settings");
		// With no stored settings the defaults stay.
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			volume = in.readInt();
			screen.session.setMuted(in.readInt() == 0);
		} catch (IOException e) {
			handleError("settings:" + e);
		}
	}

	// record 1 of the record store name, or null when there is none
	static byte[] readRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// Any failure, a missing store or a missing record 1, gives null.
			return null;
		}
	}

	// makes data record 1 of the record store name
	static void writeRecord(String name, byte[] data) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			// A new store's first record gets id 1, so after the first save the settings are
			// always overwritten in place as record 1.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}
}
