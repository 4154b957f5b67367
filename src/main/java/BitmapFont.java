import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A game font; no bitmap font ships, so it wraps an lcdui Font. */
public class BitmapFont {
	private Font font;

	public BitmapFont(Font f) throws IOException {
		font = f;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int getWidth(String s) {
		return font.stringWidth(s);
	}

	/** Draws in the current colour and restores the previous font. */
	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		Font old = g.getFont();
		g.setFont(font);
		g.drawString(s, x, y, anchor);
		g.setFont(old);
	}
}
