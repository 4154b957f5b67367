/*
 * Static platform services, each loaded lazily and cached. Strings come from one tab-separated
 * text file, images and binary blobs from per-id resources, and settings from MIDlet properties by
 * index. Each record store holds a single record. Commands registered by id are placed on two
 * soft-key slots that GameCore's canvas paints and reads on soft-key presses. Raw key codes are
 * mapped to digit equivalents or typed characters. Music and effects each have their own player,
 * so a new sound replaces only the one of its own kind.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The static platform layer: screen, strings, settings, resources, records, soft keys, keys and sound.
public class Device {
	/**
	 * Maps a setting index to an application property name; a null entry makes getSetting return
	 * null for that index.
	 */
	private static final String[] SETTINGS = {null, null, null, null, null, "WG-Achievements", "WG-SmsInvite",
			"WG-Language", "WG-PhonePrefix", null, "WG-MoreGamesUrl", null, null, "WG-ServerUrl"};
	/**
	 * Multi-tap letters for digit keys 0–9, indexed by key code minus KEY_NUM0.
	 */
	private static final String[] TAPS = {" 0", ".,1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",
			"wxyz9"};

	private static Font font;
	private static Hashtable strings;
	private static int level;
	private static final Hashtable images = new Hashtable();
	private static final Hashtable bytes = new Hashtable();
	// command id -> {label, icon, kind}
	private static final Hashtable commands = new Hashtable();
	/**
	 * Index 0 is the left soft key and index 1 the right; each holds a command id, or -1 for none.
	 */
	private static final int[] softKeys = {-1, -1};
	private static int musicLevel = 3;
	private static int effectsLevel = 3;
	private static Player music;
	private static Player effects;

	public static int getWidth() {
		return GameCore.canvas.getWidth();
	}

	public static int getHeight() {
		return GameCore.canvas.getHeight();
	}

	public static int getBarHeight() {
		// Four pixels above the font height; paintSoftKeys draws the text 2 px below the bar top.
		return font().getHeight() + 4;
	}

	private static Font font() {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return font;
	}

	/**
	 * The first call parses the whole file into the table, one "id<TAB>text" per line, for example
	 * "12\tHello" gives 12 → "Hello". Lines are skipped when they start with '#', have no tab or a
	 * tab at position 0, or have a non-numeric id. If reading fails the table stays empty and is
	 * not reloaded. An unknown id returns "".
	 */
	public static String getString(int id) {
		if (strings == null) {
			strings = new Hashtable();
			try {
				String s = new String(read(Device.class.getResourceAsStream("/strings.txt")), "UTF-8");
				int p = 0;
				while (p < s.length()) {
					int e = s.indexOf('\n', p);
					// A last line without a trailing newline runs to the end of the text.
					if (e < 0) {
						e = s.length();
					}
					String line = s.substring(p, e);
					p = e + 1;
					if (line.endsWith("\r")) {
						line = line.substring(0, line.length() - 1);
					}
					// A byte-order mark is stripped from the start of any line, so it cannot
					// become part of an id.
					if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
						line = line.substring(1);
					}
					int t = line.indexOf('\t');
					if (t > 0 && line.charAt(0) != '#') {
						try {
							strings.put(new Integer(Integer.parseInt(line.substring(0, t).trim())), line.substring(t + 1));
						} catch (NumberFormatException x) {
						}
					}
				}
			} catch (Exception x) {
			}
		}
		String s = (String) strings.get(new Integer(id));
		return s == null ? "" : s;
	}

	/**
	 * Replaces each single-digit placeholder "{d}" with args[d]. For example, "{0}: {1}" with
	 * {"Gold", "3"} gives "Gold: 3". A missing or null argument drops the placeholder. "{12}" is
	 * copied as is, because the character two places on is not '}'.
	 */
	public static String format(String template, String[] args) {
		if (template == null) {
			return "";
		}
		StringBuffer b = new StringBuffer();
		int n = template.length();
		for (int i = 0; i < n; i++) {
			char c = template.charAt(i);
			int d;
			// d is only assigned once the first two tests pass, thanks to && short-circuiting.
			if (c == '{' && i + 2 < n && template.charAt(i + 2) == '}'
					&& (d = template.charAt(i + 1) - '0') >= 0 && d <= 9) {
				if (args != null && d < args.length && args[d] != null) {
					b.append(args[d]);
				}
				i += 2;
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	public static Image loadImage(int id) {
		if (id == -1) {
			return null;
		}
		Integer k = new Integer(id);
		Image img = (Image) images.get(k);
		// Failed loads are not cached, so a missing image is looked up again on every call and
		// returns null each time.
		if (img == null) {
			try {
				img = Image.createImage("/res/" + id + ".png");
				images.put(k, img);
			} catch (Throwable t) {
			}
		}
		return img;
	}

	public static DataInputStream openStream(int id) {
		byte[] b = loadBytes(id);
		return b == null ? null : new DataInputStream(new ByteArrayInputStream(b));
	}

	public static byte[] loadBytes(int id) {
		if (id == -1) {
			return null;
		}
		Integer k = new Integer(id);
		byte[] b = (byte[]) bytes.get(k);
		// As with images, a null read is not stored, so a missing blob is retried on each call.
		if (b == null && (b = read(Device.class.getResourceAsStream("/res/" + id + ".bin"))) != null) {
			bytes.put(k, b);
		}
		return b;
	}

	// reads a stream to its end and closes it; null if missing or unreadable
	private static byte[] read(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// InputStream.read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public static String getSetting(int n) {
		if (n < 0 || n >= SETTINGS.length || SETTINGS[n] == null) {
			return null;
		}
		// Null until MainMidlet has set its instance.
		MainMidlet m = MainMidlet.getInstance();
		return m == null ? null : m.getAppProperty(SETTINGS[n]);
	}

	public static String[][] getMenuRows() {
		return new String[][] {{"English", "en"}};
	}

	public static int getLevel() {
		return level;
	}

	// one string table ships; the index is kept for the callers
	public static void setLevel(int i) {
		level = i;
	}

	public static void setOption(int cmdId, String label) {
		Object[] c = (Object[]) commands.get(new Integer(cmdId));
		if (c != null) {
			c[0] = label;
		}
	}

	public static byte[] readStore(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			// Only the first enumerated record is used, since writeStore keeps one record per
			// store.
			return e.hasNextElement() ? e.nextRecord() : null;
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	public static void writeStore(String name, byte[] b) {
		RecordStore rs = null;
		try {
			// A null array deletes the whole store rather than writing an empty record.
			if (b == null) {
				RecordStore.deleteRecordStore(name);
				return;
			}
			rs = RecordStore.openRecordStore(name, true);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			// Overwrites the existing record if there is one, so the store never grows past one
			// record. Failures are swallowed.
			if (e.hasNextElement()) {
				rs.setRecord(e.nextRecordId(), b, 0, b.length);
			} else {
				rs.addRecord(b, 0, b.length);
			}
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// frees the resource caches; records are kept
	public static void clearSave() {
		images.clear();
		bytes.clear();
		System.gc();
	}

	public static void flushStore() {
		System.gc();
	}

	public static void addMenuItem(int id, int textId, Image icon, int kind) {
		// The label text is resolved now; setOption can replace it later by id. The kind decides
		// the side when setCommand gets position 0.
		commands.put(new Integer(id), new Object[] {getString(textId), icon, new Integer(kind)});
	}

	// pos 1 = left, 3 = right, 0 = by kind (0/1 left, 2/3/4 right)
	public static void setCommand(int id, int pos) {
		// Precedence reads as pos == 1 || (pos != 3 && kind < 2). For example, position 0 with
		// kind 2 goes to the right slot. An unregistered id has kind -1 and goes to the left.
		softKeys[pos == 1 || pos != 3 && getCommandType(id) < 2 ? 0 : 1] = id;
	}

	public static void clearCommands() {
		softKeys[0] = softKeys[1] = -1;
	}

	public static void stopGame() {
		// Only music is closed here; GameCore.run calls stopSound right after for effects.
		clearCommands();
		music = stop(music);
	}

	static int getSoftKey(int side) {
		return softKeys[side];
	}

	static void paintSoftKeys(Graphics g) {
		int h = getBarHeight();
		int y = getHeight() - h;
		g.setFont(font());
		for (int side = 0; side < 2; side++) {
			Object[] c = softKeys[side] == -1 ? null : (Object[]) commands.get(new Integer(softKeys[side]));
			if (c == null) {
				continue;
			}
			// Icons are drawn only for command ids 9 and 27; every other command shows its label
			// even if an icon was registered.
			Image icon = softKeys[side] == 9 || softKeys[side] == 27 ? (Image) c[1] : null;
			String s = (String) c[0];
			// The box is 3 px wider than the content on each side; the left box starts at 0 and
			// the right box ends at the screen edge.
			int w = (icon != null ? icon.getWidth() : font().stringWidth(s)) + 6;
			int x = side == 0 ? 0 : getWidth() - w;
			g.setColor(0x4A2A0A);
			g.fillRect(x, y, w, h);
			if (icon != null) {
				g.drawImage(icon, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				g.setColor(0xFFFFFF);
				g.drawString(s, x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static int getGameKey(int raw) {
		// Digit keys pass through unchanged. Directions and fire are mapped to 2/8/4/6/5 so
		// callers test one set of codes.
		if (raw >= Canvas.KEY_NUM0 && raw <= Canvas.KEY_NUM9) {
			return raw;
		}
		int a = 0;
		try {
			// getGameAction throws on an invalid key code, which leaves the action at 0 and
			// returns the raw code.
			a = GameCore.canvas.getGameAction(raw);
		} catch (Exception e) {
		}
		switch (a) {
		case Canvas.UP:
			return Canvas.KEY_NUM2;
		case Canvas.DOWN:
			return Canvas.KEY_NUM8;
		case Canvas.LEFT:
			return Canvas.KEY_NUM4;
		case Canvas.RIGHT:
			return Canvas.KEY_NUM6;
		case Canvas.FIRE:
			return Canvas.KEY_NUM5;
		}
		return raw;
	}

	public static int getCommandType(int cmdId) {
		Object[] c = (Object[]) commands.get(new Integer(cmdId));
		return c == null ? -1 : ((Integer) c[2]).intValue();
	}

	// the characters a key types in input mode 0 name, 1 text, 2 phone, 3 code; null for none
	public static String getKeyChars(int raw, int mode) {
		if (raw >= Canvas.KEY_NUM0 && raw <= Canvas.KEY_NUM9) {
			// Modes 0 and 1 give the tap group, for example KEY_NUM2 → "abc2"; modes 2 and 3 give
			// just the digit.
			return mode < 2 ? TAPS[raw - Canvas.KEY_NUM0] : String.valueOf((char) raw);
		}
		// Other printable codes are typed as themselves, except '#', '*' (which Menu uses as
		// delete) and DEL. Negative codes return null.
		if (raw >= 32 && raw != 35 && raw != 42 && raw != 127) {
			return String.valueOf((char) raw);
		}
		return null;
	}

	public static void playSound(int id, int loops) {
		// Ids below 65536 and a loop count of 0 are ignored.
		if (id < 65536 || loops == 0) {
			return;
		}
		// Ids 65595–65598 are music and all others are effects; a new sound closes the previous
		// player of its own kind first.
		boolean isMusic = id >= 65595 && id <= 65598;
		if (isMusic) {
			music = stop(music);
		} else {
			effects = stop(effects);
		}
		// A level of 0 leaves that kind silent, after any sound of that kind has been stopped.
		if ((isMusic ? musicLevel : effectsLevel) == 0) {
			return;
		}
		try {
			Player p = Manager.createPlayer(Device.class.getResourceAsStream("/res/" + id + ".wav"), "audio/x-wav");
			if (isMusic) {
				music = p;
			} else {
				effects = p;
			}
			// Passed straight to MMAPI, where -1 loops indefinitely.
			p.setLoopCount(loops);
			p.start();
		} catch (Throwable t) {
		}
	}

	private static Player stop(Player p) {
		if (p != null) {
			try {
				p.close();
			} catch (Throwable t) {
			}
		}
		// Always returns null, so callers clear their field in the same assignment.
		return null;
	}

	public static void stopSound() {
		effects = stop(effects);
	}

	public static void resetMusic() {
		music = stop(music);
	}

	public static int getMusic() {
		return musicLevel;
	}

	public static void setVibration(int v) {
		// Sets the effects volume level; 0 also stops the effect now playing.
		effectsLevel = v;
		if (v == 0) {
			stopSound();
		}
	}

	public static void setMusic(int v) {
		musicLevel = v;
		if (v == 0) {
			resetMusic();
		}
	}

	public static OverlayScreen createOverlay() {
		return new OverlayScreen();
	}

	public static void repaintNow() {
		GameCore.getInstance().render();
	}

	public static void setActive(boolean a) {
		if (a) {
			Display.getDisplay(MainMidlet.getInstance()).setCurrent(GameCore.canvas);
		} else {
			// The canvas is about to be hidden on purpose, so the next hideNotify is consumed
			// without pausing the game.
			GameCore.ignoreHide = true;
		}
	}
}
