import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Test helper: boots the MIDlet once in MicroEmulator headless (records in memory), presses keys on the
// game canvas and reads the game's state.
final class Phone {
	/**
	 * Soft and navigation keys arrive as these negative codes; digit and letter keys are sent as
	 * their character codes, so '5' is 53.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static boolean booted;

	static void boot() throws Exception {
		boot("WordGame.jad");
	}

	// boots with another JAD (e.g. src/test/resources/offline.jad); the first boot of a JVM wins
	static synchronized void boot(String jad) throws Exception {
		if (!booted) {
			// The system class loader makes the MIDlet's classes the same ones whose static fields
			// the tests read.
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "--impl", "SmsCentre", "MainMidlet"});
			booted = true;
		}
	}

	// boots to the carousel, answering the sound prompt with No and skipping both splash screens
	static synchronized void toCarousel() throws Exception {
		boot();
		// Already on the carousel: later tests call this again without waiting through the start
		// screens.
		if (state() == 3 && screen() == 1001) {
			return;
		}
		await(5, -1);
		press(RIGHT_SOFT);
		await(1, -1);
		press(FIRE);
		await(2, -1);
		press(FIRE);
		await(3, 1001);
	}

	/**
	 * Reads a private field through reflection; o is null for a static field.
	 */
	static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// sets a static int field
	static void set(Class<?> c, String name, int value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(null, value);
	}

	// a static field of the word game
	static Object wg(String name) throws Exception {
		return get(WordGame.class, null, name);
	}

	// a static field of DCLasso
	static Object dc(String name) throws Exception {
		return get(DCLasso.class, null, name);
	}

	// the word on the word game's board
	static String word() throws Exception {
		return (String) wg("currentWord");
	}

	static int state() throws Exception {
		return (Integer) dc("currentState");
	}

	static int screen() throws Exception {
		Object layout = DCLasso.layout;
		// -1 when no layout exists yet, the same value await takes for "any screen".
		return layout == null ? -1 : (Integer) get(GameMenu.class, layout, "currentScreen");
	}

	// the row texts of a Menu
	static String[] rows(Object menu) throws Exception {
		return (String[]) get(Menu.class, menu, "text");
	}

	// a GameMenu screen
	static Menu menu(int screen) throws Exception {
		return ((Menu[]) get(GameMenu.class, DCLasso.layout, "menuItems"))[screen];
	}

	// a row text of a GameMenu screen
	static String row(int screen, int row) throws Exception {
		return rows(menu(screen))[row];
	}

	// a word-game screen (WordGame.screens)
	static Menu wordMenu(int screen) throws Exception {
		return ((Menu[]) wg("screens"))[screen];
	}

	// a row text of a word-game screen
	static String wordRow(int screen, int row) throws Exception {
		return rows(wordMenu(screen))[row];
	}

	// the rows of the current GameMenu screen, one per line
	static String shown() throws Exception {
		StringBuilder b = new StringBuilder();
		for (String s : rows(menu(screen()))) {
			// A null row adds nothing, not even a newline, so unused rows leave no blank lines.
			b.append(s == null ? "" : s + "\n");
		}
		return b.toString();
	}

	// the text of the network message box (state 44)
	static String message() throws Exception {
		return rows(((ServiceRequest) dc("pendingRequest")).messageScreen)[0];
	}

	// waits up to 60 s for a DCLasso state (and GameMenu screen unless -1), then lets two frames pass
	static void await(int state, int screen) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// && binds tighter than ||: the screen is compared only when one was asked for, and the
		// state must always match.
		while (state() != state || screen != -1 && screen() != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for state " + state + "/" + screen + ", at " + state() + "/" + screen());
			}
			Thread.sleep(50);
		}
		Thread.sleep(150);
	}

	// waits up to 30 s for the word game (state 9) to show a screen or phase (WordGame.currentScreen), then lets two frames pass
	static void awaitWord(int screen) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (state() != 9 || WordGame.currentScreen != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for word game screen " + screen + ", at " + WordGame.currentScreen + " in state " + state());
			}
			Thread.sleep(20);
		}
		Thread.sleep(150);
	}

	// waits up to 10 s for a condition that follows a key press
	static void until(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			// Fails with a bare assertion once 10 s have passed, unlike await's message.
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	// on the word game's board: for each letter, moves the cursor onto its tile with quick taps, presses 5 and waits for the board to react
	static void guess(String letters) throws Exception {
		for (char c : letters.toCharArray()) {
			awaitWord(89);
			// t is the letter's index in the tile alphabet; with 7 tiles per row, letter index 10
			// is in row 1.
			int t = Device.getString(473).indexOf(c), per = (Integer) wg("tilesPerRow");
			// Moves row by row with 2 and 8 first, then along the row with 4 and 6, until
			// selectedTile equals t.
			while (tile() / per != t / per) {
				tap(tile() / per > t / per ? '2' : '8');
			}
			while (tile() != t) {
				tap(tile() < t ? '6' : '4');
			}
			tap('5');
			// The next letter starts only after the board has left screen 89 and come back to it.
			until(() -> WordGame.currentScreen != 89);
		}
	}

	private static int tile() throws Exception {
		return (Integer) wg("selectedTile");
	}

	// guesses each letter of the word on the board
	static void solve() throws Exception {
		String w = word(), letters = "";
		for (int i = 0; i < w.length(); i++) {
			// Keeps only the first occurrence of each letter: "LETTER" gives "LETR".
			if (w.indexOf(w.charAt(i)) == i) {
				letters += w.charAt(i);
			}
		}
		guess(letters);
	}

	// from the carousel: Play, then waits for the word-game menu (1)
	static void play() throws Exception {
		toCarousel();
		press(FIRE);
		awaitWord(1);
	}

	// score panel 26: skips the count, returns "coins rating"
	static String panel() throws Exception {
		awaitWord(26);
		press(LEFT_SOFT);
		Thread.sleep(200);
		// cashScore is read from the engine instance, while the rating comes from row 2 of panel
		// 26.
		return get(WordGame.class, GameEngine.getInstance(), "cashScore") + " " + wordRow(26, 2);
	}

	// continues through panels 26/27/29 and returns the achievement titles shown
	static String achievements() throws Exception {
		String shown = "";
		while (state() == 9 && (WordGame.currentScreen == 26 || WordGame.currentScreen == 27 || WordGame.currentScreen == 29)) {
			// Panel 27 shows a title only while panelState is 2.
			if (WordGame.currentScreen == 27 && (Integer) wg("panelState") == 2) {
				shown += wordRow(27, 0) + ";";
			}
			press(LEFT_SOFT);
		}
		return shown;
	}

	// from the end of a word: on through the panels, No to the avatar prompt (state 18), out of the high scores to the categories; returns the achievements shown
	static String toCategories() throws Exception {
		String shown = achievements();
		await(18, -1);
		press(RIGHT_SOFT);
		awaitWord(59);
		press(LEFT_SOFT);
		awaitWord(2);
		return shown;
	}

	// from the carousel: picks the entry, Yes to the avatar prompt (36), New player (80), keeps the looks (16), on to the name screen (90)
	static void toNameScreen(int entry) throws Exception {
		pick(entry);
		await(3, 36);
		press(LEFT_SOFT);
		await(3, 80);
		pick(1174);
		await(3, 16);
		press(RIGHT_SOFT);
		await(3, 90);
	}

	// from the carousel: a new player through the café entry, named by the keys, No to "Invited?" (76), then goes online (41)
	static void newPlayer(int... name) throws Exception {
		toNameScreen(1108);
		press(name);
		await(3, 76);
		press(RIGHT_SOFT);
		await(3, 41);
		press(LEFT_SOFT);
	}

	// from the carousel: the café entry's menu (68), then picks the rows
	static void cafe(int... rows) throws Exception {
		pick(1108);
		await(3, 68);
		for (int row : rows) {
			pick(row);
		}
	}

	// calls a MainMidlet lifecycle method (pauseApp, startApp) as the phone does
	static void midlet(String lifecycle) throws Exception {
		Method m = MainMidlet.class.getDeclaredMethod(lifecycle);
		m.setAccessible(true);
		m.invoke(MainMidlet.getInstance());
	}

	// record "data" loaded back as DCLasso.loadSaved does: {avatar, café}
	static Object[] saved() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Device.readStore("data")));
		in.readUTF();
		ProgressState avatar = new ProgressState();
		avatar.load(in);
		in.readUTF();
		in.readInt();
		in.readUTF();
		// 4 * 4 + 3 + 8 = 27 bytes; this offset must change whenever DCLasso's save layout
		// changes.
		in.skipBytes(4 * 4 + 3 + 8); // account, login and promotion flags (no promotion), invites, coins
		for (int n = in.readInt(); n > 0; n--) {
			in.readInt();
			in.readUTF();
			in.readInt();
		}
		for (int n = in.readInt(); n > 0; n--) {
			in.readUTF();
			in.readUTF();
		}
		Session cafe = new Session(0);
		cafe.load(in);
		return new Object[] {avatar, cafe};
	}

	// GAME_SAVE in short: score, open categories, started, totalWins/streaks, games/won/accuracy, category wins, modes, achievements, 2-player wins
	static String record() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Device.readStore("GAME_SAVE")));
		// The reads must follow GAME_SAVE's write order exactly; one field out of place shifts
		// everything after it.
		StringBuilder b = new StringBuilder(in.readInt() + " " + in.readBoolean() + " ");
		in.skipBytes(3);
		String open = "", started = "";
		for (int i = 0; i < 6; i++) {
			started += in.readBoolean() ? 1 : 0;
			open += in.readBoolean() ? 1 : 0;
		}
		b.append(open + " " + started + " " + in.readInt() + "/" + in.readInt() + "/" + in.readInt() + " diff" + in.readInt() + " used");
		// One flag per word index 0 to 999; only the set indices are listed.
		for (int i = 0; i < 1000; i++) {
			b.append(in.readBoolean() ? " " + i : "");
		}
		// Skips 5 ints and 50 ints, 220 bytes in all, then the 50 strings that follow them.
		in.skipBytes(5 * 4 + 50 * 4);
		for (int i = 0; i < 50; i++) {
			in.readUTF();
		}
		in.readInt();
		b.append(" acc" + in.readInt() + " " + in.readInt() + "/" + in.readInt() + " " + in.readInt() + "/" + in.readInt() + " cat");
		for (int i = 0; i < 10; i++) {
			// The first six ints are category wins and the last four are modes; " modes" marks
			// index 6.
			b.append((i == 6 ? " modes" : "") + " " + in.readInt());
		}
		b.append(" ach");
		for (int i = 0; i < 20; i++) {
			b.append(in.readBoolean() ? " " + i : "");
		}
		b.append(" p" + in.readInt() + "/" + in.readInt());
		in.readInt();
		in.readInt();
		// Every byte must have been read, so any new field in the save makes this fail until it is
		// read here.
		assertEquals(0, in.available());
		return b.toString();
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			press(key);
		}
	}

	// writes the game's picture (without the soft-key strip) to target/shots/<name>.png, to look at while writing a test
	static void shot(String name) throws Exception {
		Object buffer = get(GameCore.class, GameCore.getInstance(), "buffer");
		// This cast holds only on MicroEmulator's J2SE device.
		java.awt.Image image = ((org.microemu.device.j2se.J2SEMutableImage) buffer).getImage();
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(image.getWidth(null), image.getHeight(null), java.awt.image.BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(image, 0, 0, null);
		new java.io.File("target/shots").mkdirs();
		javax.imageio.ImageIO.write(out, "png", new java.io.File("target/shots/" + name + ".png"));
	}

	// the focused carousel entry or the focused row of the current GameMenu screen
	static String focused() throws Exception {
		Object m = DCLasso.layout;
		if (screen() == 1001) {
			// menuIds maps the carousel position to its label index.
			byte[] ids = (byte[]) get(GameMenu.class, null, "menuIds");
			return ((String[]) get(GameMenu.class, m, "labels"))[ids[(Integer) get(GameMenu.class, m, "selectedIndex")]];
		}
		Menu menu = menu(screen());
		return rows(menu)[menu.focusIndex];
	}

	// presses DOWN until the carousel entry or focused row reads the string textId, then FIRE
	static void pick(int textId) throws Exception {
		// Compares displayed text; gives up after 21 DOWN presses.
		for (int i = 0; !Device.getString(textId).equals(focused()); i++) {
			if (i > 20) {
				throw new AssertionError("no row " + Device.getString(textId) + " on screen " + screen());
			}
			press(DOWN);
		}
		press(FIRE);
	}

	static void press(int key) throws Exception {
		// Held 120 ms, then 330 ms for the game to react; tap uses 25 ms for both.
		key(key, 120, 330);
	}

	// a quick key press: the game queues keys, so the cursor can be moved fast
	static void tap(int key) throws Exception {
		key(key, 25, 25);
	}

	private static void key(int key, int hold, int after) throws Exception {
		Object canvas = get(GameCore.class, null, "canvas");
		// keyPressed and keyReleased are protected in Canvas, so they are called through
		// reflection on this thread.
		Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
		Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
		pressed.setAccessible(true);
		released.setAccessible(true);
		pressed.invoke(canvas, key);
		Thread.sleep(hold);
		released.invoke(canvas, key);
		Thread.sleep(after);
	}
}
