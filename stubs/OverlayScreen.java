// Stand-in for the ad and cross-promotion overlay service, which is not rebuilt here.
// It has nothing to show: show() is false, update() ends at once, paint() draws nothing.
import javax.microedition.lcdui.Graphics;

public class OverlayScreen {
	public boolean show(int placement) {
		return false;
	}

	public int update(int ms) {
		return 1;
	}

	public void paint(Graphics g) {
	}

	public void handleKeyEvent(int key, int action) {
	}
}
