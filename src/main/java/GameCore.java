/*
 * Runs the game on its own thread at about one frame per 40 ms. The canvas callbacks only queue
 * {code, action} pairs. Each frame the loop drains that queue: pause and resume go to handleAction
 * as 0 and 1, and everything else goes to handleKey. It then calls update with the elapsed
 * milliseconds and renders into an off-screen image that the canvas copies. start must run after
 * construction. The loop ends on stop() or when backToMenu is set, then stops sound and, for
 * backToMenu, destroys the MIDlet.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The frame loop: owns the full-screen canvas and the picture that persists between frames,
// queues input and runs update/paint on one thread (DCLasso is not thread-safe).
public abstract class GameCore implements Runnable {
	static Canvas canvas;
	static boolean ignoreHide;
	public static boolean achievementDone;
	public static boolean skipGameSave;
	public static boolean sfxPaused;
	private static GameCore instance;
	private static long lastBacklight;
	public boolean backToMenu;
	/**
	 * Action codes: 0 pressed, 1 released, 2 repeated, 3 soft-key command with the command id as
	 * code, 4 pause, 5 resume. Vector's methods are synchronized, so the UI thread can add while
	 * the loop removes.
	 */
	private final Vector events = new Vector();
	private Image buffer;
	private boolean running;
	private boolean paused;
	private long last;
	private int frameTime;

	protected GameCore() {
		instance = this;
		canvas = new Canvas() {
			protected void paint(Graphics g) {
				g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				Device.paintSoftKeys(g);
			}

			protected void keyPressed(int key) {
				// -6 and -7 map to the left and right soft-key slots. A press sends the registered
				// command id, and their release and repeat are dropped.
				if (key == -6 || key == -7) {
					int id = Device.getSoftKey(key == -6 ? 0 : 1);
					if (id != -1) {
						queue(id, 3);
					}
				} else {
					queue(key, 0);
				}
			}

			protected void keyReleased(int key) {
				if (key != -6 && key != -7) {
					queue(key, 1);
				}
			}

			protected void keyRepeated(int key) {
				if (key != -6 && key != -7) {
					queue(key, 2);
				}
			}

			protected void hideNotify() {
				if (ignoreHide) {
					ignoreHide = false;
				} else {
					pause();
				}
			}

			protected void showNotify() {
				resume();
			}
		};
		canvas.setFullScreenMode(true);
		buffer = Image.createImage(canvas.getWidth(), canvas.getHeight());
	}

	public static GameCore getInstance() {
		return instance;
	}

	public abstract Menu createPanel();

	public abstract void handleKey(int keyCode, int action);

	public abstract void handleAction(int event);

	public abstract void update(int ms);

	public abstract void paint(Graphics g);

	private void queue(int code, int action) {
		events.addElement(new int[] {code, action});
	}

	void pause() {
		// The flag makes repeated pause or resume calls queue only one event each.
		if (!paused) {
			paused = true;
			queue(-1, 4);
		}
	}

	void resume() {
		if (paused) {
			paused = false;
			queue(-1, 5);
		}
	}

	void start() {
		running = true;
		last = System.currentTimeMillis();
		new Thread(this).start();
	}

	void stop() {
		running = false;
	}

	public int getFrameTime() {
		return frameTime;
	}

	// the next frame time leaves out a long load; input queued meanwhile is dropped, pause and resume are kept
	public void flush() {
		last = System.currentTimeMillis();
		// Walks backwards so removals do not shift entries still to be checked; actions 4 and 5
		// survive.
		for (int i = events.size() - 1; i >= 0; i--) {
			if (((int[]) events.elementAt(i))[1] <= 3) {
				events.removeElementAt(i);
			}
		}
	}

	public static void keepAlive() {
		long now = System.currentTimeMillis();
		// Flashes the backlight for 10 s at most once per 10 s, so calling this at least that
		// often keeps it lit.
		if (now - lastBacklight > 10000) {
			lastBacklight = now;
			Display.getDisplay(MainMidlet.getInstance()).flashBacklight(10000);
		}
	}

	public static void openLink(String url) {
		try {
			// true means the MIDlet must exit before the platform can serve the request, so the
			// loop is told to leave and destroy the app.
			if (MainMidlet.getInstance().platformRequest(url)) {
				instance.backToMenu = true;
			}
		} catch (ConnectionNotFoundException e) {
		}
	}

	/**
	 * Synchronized so two renders never draw into the buffer at once. serviceRepaints waits until
	 * the canvas has copied the buffer.
	 */
	synchronized void render() {
		Graphics g = buffer.getGraphics();
		paint(g);
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public void run() {
		while (running && !backToMenu) {
			long now = System.currentTimeMillis();
			// The first frame is timed from start(); flush() restarts this clock after a long
			// load.
			frameTime = (int) (now - last);
			last = now;
			while (events.size() > 0) {
				int[] e = (int[]) events.elementAt(0);
				events.removeElementAt(0);
				if (e[1] > 3) {
					handleAction(e[1] - 4);
				} else {
					handleKey(e[0], e[1]);
				}
			}

			update(frameTime);
			// Checked before render, so nothing more is drawn once the game leaves.
			if (backToMenu) {
				break;
			}

			render();
			// Sleeps out the rest of a 40 ms frame; a slower frame does not sleep.
			long wait = 40 - (System.currentTimeMillis() - now);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}

		Device.stopGame();
		Device.stopSound();
		if (backToMenu) {
			MainMidlet.getInstance().notifyDestroyed();
		}
	}
}
