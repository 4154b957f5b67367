/*
 * A scrollable box whose rows live in parallel arrays sized by setLayout. Rows are empty (kind 0),
 * focusable items, choices and input fields, or unfocusable text and column rows. The caller
 * builds it with setLayout, the add/set row methods and setTitle, then calls setSize, which wraps
 * text, lays out rows and fixes focus and scroll; setSize must run again after rows change. show
 * installs the soft keys. Each frame, handleEvent feeds input, update hands back any pending
 * result once, and paint draws. Multi-tap typing state is static and shared by all menus.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A box with an optional title and rows (items, text, choices, fields, columns) that handles its keys. */
public class Menu {
	/**
	 * selected names a row to focus at the next setSize, -1 for none. boxHeight is the content
	 * height capped at the height given to setSize.
	 */
	public int width, height, boxHeight, focusIndex, itemCount, selected;

	private static Font titleFont = Font.getFont(32, 1, 0), bodyFont = Font.getFont(32, 0, 8);
	// input state shared by all menus: held key, pending multi-tap key, its letter and time left
	private static int held, tapKey, tapIndex, tapTime;

	private static final int ITEM = 1, TEXT = 2, CHOICE = 3, FIELD = 4, COLUMNS = 5, PAD = 4;

	private int align, leftKey, rightKey, scroll, top, contentHeight, blink;
	private boolean arrows;
	private String title;
	private String[] titleLines, text;
	/**
	 * value holds the option index for choice rows and the input mode for field rows.
	 */
	private int[] kind, ids, state, value, maxLength, rowY, rowH;
	private String[][] options, lines;
	private Image[][] icons;
	private Banner[] anims;
	private int[][] widths, flags;
	private StringBuffer[] input;
	/**
	 * Set by input and cleared when update returns it.
	 */
	private int[] result;

	public Menu() {
		setLayout(0, 0, 0);
	}

	public void setLayout(int mode, int rows, int align) {
		// Bit 1 centres text rows horizontally; bit 2 centres the content vertically when it is
		// shorter than the view.
		this.align = align;
		itemCount = rows;
		kind = new int[rows];
		ids = new int[rows];
		state = new int[rows];
		value = new int[rows];
		maxLength = new int[rows];
		rowY = new int[rows];
		rowH = new int[rows];
		text = new String[rows];
		options = new String[rows][];
		lines = new String[rows][];
		icons = new Image[rows][];
		anims = new Banner[rows];
		widths = new int[rows][];
		flags = new int[rows][];
		input = new StringBuffer[rows];
		title = null;
		titleLines = null;
		focusIndex = 0;
		selected = -1;
		scroll = 0;
		leftKey = rightKey = -1;
		result = null;
	}

	public void setTitle(String s, Image icon, int style) {
		title = s;
	}

	private void set(int row, int k, String s, Image[] im, Banner b, int id) {
		kind[row] = k;
		text[row] = s;
		icons[row] = im;
		anims[row] = b;
		ids[row] = id;
	}

	public void addItem(int row, int type, String s, Image[] im, int id) {
		set(row, type == 0 ? ITEM : TEXT, s, im, null, id);
	}

	public void addItem(int row, int type, String s, Banner anim, int id) {
		set(row, type == 0 ? ITEM : TEXT, s, null, anim, id);
	}

	public void addChoice(int row, String label, Image[] im, String[] opts, Image[] optIcons, int id) {
		set(row, CHOICE, label, im, null, id);
		options[row] = opts;
		value[row] = 0;
	}

	public void addChoice(int row, String label, Banner anim, String[] opts, Image[] optIcons, int id) {
		addChoice(row, label, (Image[]) null, opts, optIcons, id);
		anims[row] = anim;
	}

	public void setOption(int row, int v) {
		value[row] = v;
	}

	public int getValue(int row) {
		return value[row];
	}

	/** inputType: 0 name, 1 text, 2 phone, 3 digit code. */
	public void setField(int row, int inputType, String s, String label, Image[] im, int max, int id) {
		set(row, FIELD, label, im, null, id);
		// For field rows, value holds the input mode passed to Device.getKeyChars.
		value[row] = inputType;
		maxLength[row] = max;
		input[row] = new StringBuffer(s == null ? "" : s);
	}

	public String getText(int row) {
		return input[row] == null ? "" : input[row].toString();
	}

	/** widths in % of the box (-1 = the rest); flags 2 left, 6 right, 3 centre. */
	public void setValues(int row, int[] w, int[] f, String[] s, Image[] im) {
		set(row, COLUMNS, null, im, null, 0);
		// Missing flag entries default to 2 (left) when painted.
		widths[row] = w;
		flags[row] = f;
		options[row] = s;
	}

	public void setIcon(int row, Banner anim) {
		anims[row] = anim;
	}

	public void setEnabled(int row, int s) {
		state[row] = s;
	}

	public int getState(int row) {
		return state[row];
	}

	public void clearItem(int row) {
		set(row, 0, null, null, null, 0);
		options[row] = lines[row] = null;
		input[row] = null;
		state[row] = 0;
	}

	/** pos 0 = left soft key, 1 = right; -1 = none. */
	public void setKey(int cmd, int pos) {
		// Position 0 becomes the left soft key; any other value sets the right one.
		if (pos == 0) {
			leftKey = cmd;
		} else {
			rightKey = cmd;
		}
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
		// Example: with a 12 px body font, an item wrapping to two lines with no icon is 12 × 2 +
		// 2 = 26 px tall. Text rows get no extra 2 px.
		int iw = w - 2 * PAD, y = 0;
		titleLines = wrapText(title, titleFont, iw);
		// The title area is 4 px padding plus its wrapped lines, plus a 2 px gap only when there
		// is a title.
		top = PAD + titleLines.length * titleFont.getHeight() + (title == null ? 0 : 2);
		for (int r = 0; r < itemCount; r++) {
			int k = kind[r], rh = 0, ih = 0;
			if (k != 0) {
				rh = bodyFont.getHeight();
				Image[] a = icons[r];
				if (k == COLUMNS) {
					for (int j = 0; a != null && j < a.length; j++) {
						if (a[j] != null) {
							ih = Math.max(ih, a[j].getHeight());
						}
					}
				} else {
					ih = iconSize(r, false);
					if (k <= TEXT) {
						int icw = iconSize(r, true);
						// Text wraps beside the icon, narrowed by the icon width plus a 3 px gap.
						lines[r] = wrapText(text[r], bodyFont, iw - (icw > 0 ? icw + 3 : 0));
						rh *= lines[r].length;
					}
				}
				rh = Math.max(rh, ih) + (k == TEXT ? 0 : 2);
			}
			rowY[r] = y;
			rowH[r] = rh;
			y += rh;
		}
		contentHeight = y;
		boxHeight = Math.min(h, top + y + PAD);
		// A pending selected row takes focus once and is then cleared. Otherwise an unfocusable
		// focus moves to the first focusable row.
		if (focusable(selected)) {
			focusIndex = selected;
		}
		selected = -1;
		if (!focusable(focusIndex) && next(-1, 1) >= 0) {
			focusIndex = next(-1, 1);
		}
		// Clamps scroll to the range 0 to content minus view; content that fits gives 0.
		scroll = Math.max(0, Math.min(scroll, y - view()));
		if (focusable(focusIndex)) {
			reveal(focusIndex);
		}
	}

	private Image image(int r) {
		Image[] a = icons[r];
		if (a == null || a.length == 0) {
			return null;
		}
		// Icon slots are [0] normal, [1] focused and [2] for state 1; state 1 wins over focus.
		if (state[r] == 1 && a.length > 2 && a[2] != null) {
			return a[2];
		}
		return r == focusIndex && a.length > 1 && a[1] != null ? a[1] : a[0];
	}

	private int iconSize(int r, boolean w) {
		Banner b = anims[r];
		Image i = image(r);
		if (b != null) {
			// An animation's size takes precedence over any icon image.
			return w ? b.getWidth() : b.getHeight();
		}
		return i == null ? 0 : w ? i.getWidth() : i.getHeight();
	}

	private int view() {
		// Uses height from setSize, not boxHeight, as the visible rows area.
		return height - top - PAD;
	}

	private boolean focusable(int r) {
		return r >= 0 && r < itemCount && (kind[r] == ITEM || kind[r] == CHOICE || kind[r] == FIELD);
	}

	private int next(int r, int d) {
		for (r += d; r >= 0 && r < itemCount; r += d) {
			if (focusable(r)) {
				return r;
			}
		}
		return -1;
	}

	private void reveal(int r) {
		int v = view();
		if (rowY[r] + rowH[r] - scroll > v) {
			scroll = rowY[r] + rowH[r] - v;
		}
		if (rowY[r] < scroll) {
			scroll = rowY[r];
		}
	}

	/** Installs the soft keys; keeps focus and scroll. */
	public void show() {
		Device.clearCommands();
		if (leftKey >= 0) {
			Device.setCommand(leftKey, 1);
		}
		if (rightKey >= 0) {
			Device.setCommand(rightKey, 3);
		}
		held = tapKey = 0;
	}

	public void focus() {
		focusIndex = next(-1, 1);
		scroll = 0;
	}

	public void select(int row) {
		if (row >= 0 && row < itemCount) {
			focusIndex = row;
			reveal(row);
		}
	}

	public boolean isScrollable() {
		return contentHeight > view();
	}

	public void setVisible(boolean b) {
		arrows = b;
	}

	public void clear() {
		for (int i = 0; i < itemCount; i++) {
			clearItem(i);
		}
		title = null;
		titleLines = null;
	}

	public static void clearAll() {
		held = tapKey = 0;
	}

	public static void setTitleFont(Font f) {
		titleFont = f;
	}

	public static void setBodyFont(Font f) {
		bodyFont = f;
	}

	/** type: 0 pressed, 1 released, 2 repeated, 3 command (key = command id). */
	public void handleEvent(int key, int type) {
		// k is 0 when focus is not on a focusable row, so field typing, choices and fire are all
		// skipped.
		int f = focusIndex, k = focusable(f) ? kind[f] : 0;
		if (type == 1) {
			held = 0;
			return;
		}
		if (type == 3) {
			tapKey = 0;
			// Command 0 acts as fire on a focusable row; otherwise the command is reported as {0,
			// id}, for example {0, 5}.
			if (key != 0 || !fire(f, k)) {
				result = new int[] {0, key};
			}
			return;
		}
		// Repeats are honoured only for the key still held; a release clears it.
		if (type == 2 && key != held) {
			return;
		}
		held = key;
		if (k == FIELD) {
			StringBuffer b = input[f];
			int n = b.length();
			String a = Device.getKeyChars(key, value[f]);
			// '*' and -8 delete the last character and end any pending tap.
			if (key == 42 || key == -8) {
				if (n > 0) {
					b.setLength(n - 1);
				}
				tapKey = 0;
				return;
			}
			if (a != null && a.length() > 0) {
				if (type == 0) {
					// Pressing the same key again within the tap time cycles the last character,
					// so KEY_NUM2 pressed three times gives 'c'. A one-character group leaves
					// tapKey at 0, so every press appends. At maxLength a new key is ignored.
					if (key == tapKey) {
						tapIndex = (tapIndex + 1) % a.length();
						b.setCharAt(n - 1, a.charAt(tapIndex));
					} else if (n < maxLength[f]) {
						b.append(a.charAt(0));
						tapIndex = 0;
						tapKey = a.length() > 1 ? key : 0;
					} else {
						tapKey = 0;
					}
					// Each press restarts the 1000 ms window, which update counts down.
					tapTime = 1000;
				}
				return;
			}
		}
		tapKey = 0;
		int g = Device.getGameKey(key);
		if (g == Canvas.KEY_NUM2 || g == Canvas.KEY_NUM8) {
			move(g == Canvas.KEY_NUM2 ? -1 : 1);
		} else if (k == CHOICE && (g == Canvas.KEY_NUM4 || g == Canvas.KEY_NUM6)) {
			change(f, g == Canvas.KEY_NUM4 ? -1 : 1);
		} else if (g == Canvas.KEY_NUM5 && type == 0) {
			// Fire acts on presses only, so holding the key does not repeat it.
			fire(f, k);
		}
	}

	private boolean fire(int f, int k) {
		if (k == CHOICE) {
			change(f, 1);
		} else if (k == ITEM) {
			result = new int[] {1, ids[f]};
		}
		// Field rows return true without a result; that is enough to stop command 0 from being
		// reported.
		return k != 0;
	}

	private void change(int f, int d) {
		int n = options[f] == null ? 1 : options[f].length;
		// Wraps both ways: value 0, d -1 with three options gives (0 − 1 + 3) % 3 = 2. Null
		// options mean n = 1, so the value stays 0.
		value[f] = (value[f] + d + n) % n;
		result = new int[] {1, ids[f]};
	}

	private void move(int d) {
		int r = next(focusIndex, d), max = contentHeight - view();
		// With no focusable row further in that direction, the view scrolls one body line while it
		// can. Only at the limit does focus wrap round.
		if (r < 0 && (d < 0 ? scroll > 0 : scroll < max)) {
			scroll = Math.max(0, Math.min(max, scroll + d * bodyFont.getHeight()));
			return;
		}
		if (r < 0) {
			// Starting at itemCount makes next(…, -1) begin at the last row.
			r = next(d < 0 ? itemCount : -1, d);
		}
		if (r >= 0) {
			focusIndex = r;
			reveal(r);
		}
	}

	/** Advances icons and multi-tap; returns null, {0, command} or {1, row id}. */
	public int[] update(int ms) {
		for (int i = 0; i < itemCount; i++) {
			Banner b = anims[i];
			int j = 0;
			// Finds the earliest row sharing this banner, so a banner used by several rows
			// advances only once per frame.
			while (j < i && anims[j] != b) {
				j++;
			}
			if (b != null && j == i) {
				b.update(ms);
			}
		}
		if (tapKey != 0 && (tapTime -= ms) <= 0) {
			tapKey = 0;
		}
		blink += ms;
		int[] r = result;
		result = null;
		return r;
	}

	/** Draws title and rows with the box's top-left at (x,y); the background is the caller's. */
	public void paint(Graphics g, int x, int y) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		int lh = titleFont.getHeight(), v = view(), ty = y + PAD;
		g.setColor(0);
		g.setFont(titleFont);
		for (int i = 0; titleLines != null && i < titleLines.length; i++) {
			// Anchor 17 is HCENTER|TOP, 20 is TOP|LEFT and 24 is TOP|RIGHT.
			g.drawString(titleLines[i], x + width / 2, ty + i * lh, 17);
		}
		ty = y + top;
		// clipRect intersects with the caller's clip, which is restored after the rows are drawn.
		g.clipRect(x, ty, width, v);
		int oy = ty - scroll;
		if ((align & 2) != 0 && contentHeight < v) {
			oy += (v - contentHeight) / 2;
		}
		for (int r = 0; r < itemCount; r++) {
			// Only rows that overlap the visible band are painted.
			if (kind[r] != 0 && oy + rowY[r] < ty + v && oy + rowY[r] + rowH[r] > ty) {
				paintRow(g, r, x + PAD, oy + rowY[r], width - 2 * PAD);
			}
		}
		g.setClip(cx, cy, cw, ch);
		if (arrows && contentHeight > v) {
			g.setColor(0);
			int ax = x + width / 2;
			if (scroll > 0) {
				g.fillTriangle(ax - 3, ty - 1, ax + 3, ty - 1, ax, ty - 4);
			}
			if (scroll < contentHeight - v) {
				g.fillTriangle(ax - 3, ty + v, ax + 3, ty + v, ax, ty + v + 3);
			}
		}
	}

	private void paintRow(Graphics g, int r, int x, int y, int w) {
		int k = kind[r], h = rowH[r], lh = bodyFont.getHeight(), ty = y + (h - lh) / 2;
		if (r == focusIndex && k != TEXT) {
			g.setColor(0x8A6A2A);
			g.fillRect(x - 2, y, w + 4, h);
		}
		g.setColor(0);
		g.setFont(bodyFont);
		if (k == COLUMNS) {
			int[] cf = flags[r];
			String[] s = options[r];
			Image[] a = icons[r];
			for (int c = 0, cx = x; c < widths[r].length; c++) {
				// -1 takes the rest up to the right edge, otherwise a percentage of w. With w =
				// 100 and widths {30, -1}, the columns are 30 and 70 px.
				int n = widths[r][c] < 0 ? x + w - cx : w * widths[r][c] / 100;
				int fl = cf != null && c < cf.length ? cf[c] : 2;
				Image im = a != null && c < a.length ? a[c] : null;
				String t = s != null && c < s.length ? s[c] : null;
				int iw = im == null ? 0 : im.getWidth(), tw = iw + (t == null ? 0 : bodyFont.stringWidth(t));
				// Flag bit 4 aligns right and bit 1 centres; otherwise the column aligns left. So
				// 6 is right, 3 is centre and 2 is left.
				int px = (fl & 4) != 0 ? cx + n - tw : (fl & 1) != 0 ? cx + (n - tw) / 2 : cx;
				if (im != null) {
					g.drawImage(im, px, y + (h - im.getHeight()) / 2, 20);
				}
				if (t != null) {
					g.drawString(t, px + iw, ty, 20);
				}
				cx += n;
			}
			return;
		}
		int iw = iconSize(r, true), ih = iconSize(r, false), tx = x + iw + (iw > 0 ? 3 : 0);
		if (k <= TEXT) {
			String[] l = lines[r];
			int n = l == null ? 0 : l.length, bw = 0;
			boolean mid = (align & 1) != 0;
			for (int i = 0; i < n; i++) {
				bw = Math.max(bw, bodyFont.stringWidth(l[i]));
			}
			// A row with no text centres its icon. Centred rows centre the icon plus the widest
			// line as one block.
			if (n == 0 || mid) {
				x += (w - (n == 0 ? iw : tx - x + bw)) / 2;
				tx = x + iw + (iw > 0 ? 3 : 0);
			}
			for (int i = 0; i < n; i++) {
				g.drawString(l[i], mid ? tx + bw / 2 : tx, y + (h - n * lh) / 2 + i * lh, mid ? 17 : 20);
			}
		} else {
			String s = text[r] == null ? "" : text[r];
			if (k == CHOICE) {
				String[] o = options[r];
				g.drawString(s, tx, ty, 20);
				g.drawString("< " + (o == null ? "" : o[value[r]]) + " >", x + w, ty, 24);
			} else {
				s += ": ";
				int sx = tx + bodyFont.stringWidth(s), fw = x + w - sx;
				String t = input[r].toString();
				// Drops characters from the front so the end of the input, where typing happens,
				// stays visible.
				while (t.length() > 0 && bodyFont.stringWidth(t) > fw - 3) {
					t = t.substring(1);
				}
				g.drawString(s, tx, ty, 20);
				g.setColor(0xFFFFFF);
				g.fillRect(sx, y + 1, fw, h - 2);
				g.setColor(0);
				g.drawString(t, sx + 1, ty, 20);
				// The caret shows for the first 500 ms of each second on the focused field.
				if (r == focusIndex && blink / 500 % 2 == 0) {
					sx += 1 + bodyFont.stringWidth(t);
					g.drawLine(sx, ty, sx, ty + lh - 1);
				}
			}
		}
		Banner b = anims[r];
		Image im = image(r);
		int iy = y + (h - ih) / 2;
		if (b != null) {
			b.paint(g, x + b.getOriginX(), iy + b.getOriginY());
		} else if (im != null) {
			g.drawImage(im, x, iy, 20);
		}
	}

	/** Vertical gradient from c1 to c2 in bands of step px; no border. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int c1, int c2, int step) {
		// Each band mixes c1 and c2 per RGB byte as a + (b − a) · i / h. With h = 8 and step 4,
		// the bands are at i = 0 (pure c1) and i = 4 (halfway). The last band is trimmed to fit.
		for (int i = 0; i < h; i += step > 0 ? step : 1) {
			int c = 0;
			for (int s = 16; s >= 0; s -= 8) {
				int a = c1 >> s & 255;
				c = c << 8 | a + ((c2 >> s & 255) - a) * i / h;
			}
			g.setColor(c);
			g.fillRect(x, y + i, w, Math.min(step, h - i));
		}
	}

	/** Splits text into lines no wider than maxWidth: at spaces, and always at the two characters \n. */
	public static String[] wrapText(String s, Font f, int maxWidth) {
		Vector v = new Vector();
		// A null string gives n = -1, so the loop never runs and an empty array is returned.
		int n = s == null ? -1 : s.length(), st = 0;
		// Runs to i == n so the final segment is emitted.
		for (int i = 0; i <= n; i++) {
			boolean esc = i < n - 1 && s.charAt(i) == '\\' && s.charAt(i + 1) == 'n';
			if (i == n || esc || s.charAt(i) == '\n') {
				String p = s.substring(st, i);
				while (true) {
					int x = 0, sp = -1, j = 0, len = p.length();
					// Counts characters greedily until the running width passes maxWidth, noting
					// the last space seen.
					while (j < len && (x += f.charWidth(p.charAt(j))) <= maxWidth) {
						if (p.charAt(j) == ' ') {
							sp = j;
						}
						j++;
					}
					// A space exactly at the overflow point is also a valid break.
					if (j < len && p.charAt(j) == ' ') {
						sp = j;
					}
					if (j == len) {
						v.addElement(p);
						break;
					}
					// Cuts at the last space after position 0, else at the width limit, else after
					// one character so that a glyph wider than the line still makes progress.
					int cut = sp > 0 ? sp : j > 0 ? j : 1;
					v.addElement(p.substring(0, cut));
					// When cutting at a space, the space is dropped from the next line.
					p = p.substring(sp > 0 ? cut + 1 : cut);
				}
				if (esc) {
					i++;
				}
				st = i + 1;
			}
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}
}
