import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Test helper: boots the MIDlet once in MicroEmulator headless (records in memory), presses keys on the
// game canvas and reads the game's state.
final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static boolean booted;

	static synchronized void boot() throws Exception {
		if (!booted) {
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "WordGame.jad", "MainMidlet"});
			booted = true;
		}
	}

	// boots to the carousel, answering the sound prompt with No and skipping both splash screens
	static synchronized void toCarousel() throws Exception {
		boot();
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

	static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static int state() throws Exception {
		return (Integer) get(DCLasso.class, null, "currentState");
	}

	static int screen() throws Exception {
		Object layout = DCLasso.layout;
		return layout == null ? -1 : (Integer) get(GameMenu.class, layout, "currentScreen");
	}

	// waits up to 60 s for a DCLasso state (and GameMenu screen unless -1), then lets two frames pass
	static void await(int state, int screen) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (state() != state || screen != -1 && screen() != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for state " + state + "/" + screen + ", at " + state() + "/" + screen());
			}
			Thread.sleep(50);
		}
		Thread.sleep(150);
	}

	static void press(int key) throws Exception {
		Object canvas = get(GameCore.class, null, "canvas");
		Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
		Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
		pressed.setAccessible(true);
		released.setAccessible(true);
		pressed.invoke(canvas, key);
		Thread.sleep(120);
		released.invoke(canvas, key);
		Thread.sleep(330);
	}
}
