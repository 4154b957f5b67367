import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts DCLasso's frame loop and passes pause and resume on to it.
public class MainMidlet extends MIDlet {
	private static MainMidlet instance;
	private GameCore core;

	public static MainMidlet getInstance() {
		return instance;
	}

	protected void startApp() {
		if (core == null) {
			instance = this;
			core = new DCLasso();
			core.start();
		} else {
			core.resume();
		}

		// a resume keeps what was shown (the SMS form stays up)
		Displayable shown = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(shown != null ? shown : GameCore.canvas);
	}

	protected void pauseApp() {
		core.pause();
	}

	protected void destroyApp(boolean unconditional) {
		core.stop();
	}

	public static void setDisplay(Displayable d) {
		Display.getDisplay(instance).setCurrent(d);
	}

	public static void refreshBacklight() {
		GameCore.keepAlive();
	}
}
