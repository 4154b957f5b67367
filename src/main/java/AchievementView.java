/*
 * Shows the trophy list as a one-column menu of DCLasso.tableRows, one row per entry with a
 * non-empty name, each formatted with the profile's count for that entry's key. The menu is built
 * on the first update after showAchievement(0) or reset, and paint and key handling do nothing
 * until then. update returns 1 once the menu reports command 5 and 0 on every other frame.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The trophy list (state 12): each trophy of DCLasso.tableRows with the player's count.
public final class AchievementView {
	private static Menu menu;

	public static void showAchievement(int step) {
		if (step == 0) {
			menu = null;
		}
	}

	public static int update(int ms) {
		if (menu == null) {
			menu = new Menu();
			// Rows are allocated for every entry. An entry with an empty name is skipped and
			// leaves its row at kind 0, which setSize gives zero height and paint skips.
			menu.setLayout(1, DCLasso.tableRows.size(), 0);
			menu.setTitle(Device.getString(1030), null, 1);
			int row = 0;
			for (Enumeration e = DCLasso.tableRows.keys(); e.hasMoreElements();) {
				Integer tag = (Integer) e.nextElement();
				String name = (String) ((Vector) DCLasso.tableRows.get(tag)).elementAt(0);
				if (name.length() > 0) {
					menu.addItem(row++, 1, Device.format(Device.getString(1154), new String[] {name, "" + DCLasso.profile.getCount(tag.intValue())}), (Image[]) null, 0);
				}
			}

			// Position 1 makes command 5 the right key, and show installs it on the right soft
			// key.
			menu.setKey(5, 1);
			menu.setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			menu.show();
		}

		int[] result = menu.update(ms);
		return result != null && result[0] == 0 && result[1] == 5 ? 1 : 0;
	}

	public static void paint(Graphics g) {
		if (menu != null) {
			// The shift binds after the subtraction, so this centres the box: (screen − box) / 2.
			int x = Device.getWidth() - menu.width >> 1;
			int y = Device.getHeight() - menu.height >> 1;
			Menu.drawPanel(g, x, y, menu.width, menu.height, 10397814, 12632627, 4);
			GameEngine.drawFrame(g, x, y, menu.width, menu.height);
			menu.paint(g, x, y);
		}
	}

	public static void handleKeyEvent(int key, int action) {
		if (menu != null) {
			menu.handleEvent(key, action);
		}
	}

	public static void reset() {
		menu = null;
	}
}
