/*
 * Decodes big-endian int16 sprite tables loaded through Device and draws one frame of them at a
 * time. Decoded tables and frame images are kept in static maps keyed by id, so every Banner built
 * from the same ids shares them. The constructor resolves each frame's image once. update()
 * advances the frame from elapsed milliseconds, and paint() places the current image by offset
 * minus that frame's origin. reset() replaces both caches; Banners built earlier keep their own
 * image arrays.
 */
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An animated sprite built from Banner data (res/<id>.bin):
// int16 frameCount, frameMs (0 = static), then per frame imageIdHigh, imageIdLow, originX, originY.
public final class Banner {
	/**
	 * Shared by every instance and replaced wholesale by reset(), which open() calls.
	 */
	private static Hashtable dataCache = new Hashtable();
	private static Hashtable imageCache = new Hashtable();

	public int offsetX;
	public int offsetY;
	private short[] data;
	private Image[] images;
	private boolean animate;
	private int frame;
	private int time;

	public static void open() throws IOException {
		reset();
	}

	public static void reset() {
		dataCache = new Hashtable();
		imageCache = new Hashtable();
	}

	public static short[] loadFrames(int id) {
		if (id == -1) {
			return null;
		}
		Integer key = new Integer(id);
		short[] d = (short[]) dataCache.get(key);
		if (d == null) {
			byte[] b = Device.loadBytes(id);
			if (b == null) {
				return null;
			}
			d = new short[b.length >> 1];
			for (int i = 0; i < d.length; i++) {
				// The high byte keeps its sign and the low byte is masked, so 0xFF 0x38 gives
				// -200. An odd trailing byte is dropped by b.length >> 1.
				d[i] = (short) (b[i << 1] << 8 | b[(i << 1) + 1] & 0xFF);
			}
			dataCache.put(key, d);
		}
		return d;
	}

	public Banner(short[] data, boolean animate) {
		this.animate = animate;
		if (data != null) {
			this.data = data;
			images = new Image[data[0]];
			for (int f = 0; f < images.length; f++) {
				// The low half is masked so that a negative short adds no high bits; high 1 and
				// low -1 give 0x1FFFF (131071).
				int id = data[2 + 4 * f] << 16 | data[3 + 4 * f] & 0xFFFF;
				Integer key = new Integer(id);
				Image img = (Image) imageCache.get(key);
				// A failed load is not cached, so images[f] stays null and paint() draws nothing
				// for that frame.
				if (img == null && (img = Device.loadImage(id)) != null) {
					imageCache.put(key, img);
				}
				images[f] = img;
			}
		}
	}

	public Banner(short[][] data, boolean animate) {
		this(data[0], animate);
	}

	// same layout as ProgressState.readOffsets (table 131272)
	public void setSource(byte[] table, int entry) {
		// entry picks a two-byte big-endian pointer. The offsets change only when the record it
		// points to starts with 0.
		int p = entry << 1;
		p = table[p] << 8 | table[p + 1] & 0xFF;
		if (table[p] == 0) {
			offsetX = (short) (table[p + 1] << 8 | table[p + 2] & 0xFF);
			offsetY = (short) (table[p + 3] << 8 | table[p + 4] & 0xFF);
		}
	}

	public void setFrame(int n) {
		if (images != null && images.length > 0) {
			// n wraps, so 5 with 3 frames gives frame 2. time restarts even when there are no
			// images.
			frame = n % images.length;
		}
		time = 0;
	}

	public void update(int ms) {
		if (animate && images != null && images.length > 1 && data[1] > 0) {
			time += ms;
			// The loop catches up several frames: with frameMs 100, time 50 and ms 260, time
			// reaches 310, three frames pass and 10 remains.
			while (time >= data[1]) {
				time -= data[1];
				frame = (frame + 1) % images.length;
			}
		}
	}

	public void paint(Graphics g, int x, int y) {
		Image img = image();
		if (img != null) {
			// Subtracting the frame origin puts that origin point at (x + offsetX, y + offsetY).
			g.drawImage(img, x + offsetX - getOriginX(), y + offsetY - getOriginY(), Graphics.TOP | Graphics.LEFT);
		}
	}

	public int getWidth() {
		Image img = image();
		return img == null ? 0 : img.getWidth();
	}

	public int getHeight() {
		Image img = image();
		return img == null ? 0 : img.getHeight();
	}

	public int getOriginX() {
		return images == null || images.length == 0 ? 0 : data[4 + 4 * frame];
	}

	public int getOriginY() {
		return images == null || images.length == 0 ? 0 : data[5 + 4 * frame];
	}

	private Image image() {
		return images == null || images.length == 0 ? null : images[frame];
	}
}
