/*
 * Runs the menus on the carousel in name order, each test ending back on the carousel (3/1001) for
 * the next. It switches the sound on and reads the first int of record "set". It opens each help
 * topic and the about page, pauses and resumes on a help page, and names an avatar online. Exit
 * runs last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// sound setting and record "set", interruption in the menus, help, about, the online
// name path from the avatar entry, exit (last: it ends the MIDlet)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsHelpExitTest {
	@Test
	public void a_theSoundRowTurnsTheSoundOnAndLeavingSettingsSavesRecordSet() throws Exception {
		Phone.toCarousel();
		Phone.pick(1046);
		Phone.await(3, 78);
		assertEquals("Sound", Phone.focused());
		Phone.press(Phone.FIRE);
		// Music value 3 is the sound on. The same value must reach record "set" when leaving
		// settings.
		assertEquals(3, Device.getMusic());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
		assertEquals(3, new DataInputStream(new ByteArrayInputStream(Device.readStore("set"))).readInt());
	}

	@Test
	public void b_helpTopicsOpenTheirPagesWithTheOnlineTopicsListed() throws Exception {
		Phone.pick(1142);
		Phone.await(3, 75);
		// The three arrays are parallel: the row to pick, the screen it opens and the string id of
		// its first row.
		int[] topics = {409, 412, 414, 416, 418, 1143, 1146, 1148}, pages = {26, 27, 28, 29, 30, 23, 24, 25};
		int[] texts = {408, 410, 413, 415, 417, 1144, 1147, 1149};
		for (int i = 0; i < topics.length; i++) {
			Phone.pick(topics[i]);
			Phone.await(3, pages[i]);
			// Only the fifth topic (i == 4) has string 1150 appended to its text.
			assertEquals(Device.getString(texts[i]) + (i == 4 ? Device.getString(1150) : ""), Phone.row(pages[i], 0));
			Phone.press(Phone.RIGHT_SOFT);
			Phone.await(3, 75);
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}

	@Test
	public void c_aboutShowsTheTextsAroundTheLogo() throws Exception {
		Phone.pick(1110);
		Phone.await(3, 17);
		// String 1111 is filled with an empty argument.
		assertEquals(Device.format(Device.getString(1111), new String[] {""}), Phone.row(17, 0));
		assertEquals(Device.getString(1112), Phone.row(17, 2));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}

	@Test
	public void d_aPauseInTheMenusShowsTheResumeScreenAndContinueReturnsToThePage() throws Exception {
		Phone.pick(1142);
		Phone.await(3, 75);
		Phone.press(Phone.FIRE);
		Phone.await(3, 26);
		// The pause replaces the page with screen 99.
		MIDletBridge.getMIDletAccess().pauseApp(); // as minimising MicroEmulator's window does
		Phone.await(3, 99);
		assertEquals(Device.getString(1055), Phone.row(99, 0));
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(300);
		// Resuming alone does not leave screen 99. LEFT_SOFT is needed to get back to page 26.
		assertEquals(99, Phone.screen());
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 26);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 75);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}

	@Test
	public void e_onlineTheNewAvatarNeedsANameOfThreeLettersThenDoneSavesIt() throws Exception {
		Phone.toNameScreen(1107);
		// Two letters are refused: OK leaves the name screen (90) up.
		Phone.press('B', 'o', Phone.LEFT_SOFT);
		assertEquals(90, Phone.screen());
		Phone.press('b', Phone.LEFT_SOFT);
		Phone.await(3, 11);
		Phone.press(Phone.RIGHT_SOFT); // nothing changed: saved at once, without going online
		Phone.await(3, 1001);
		// Element 0 of Phone.saved is the avatar read back from record "data".
		ProgressState saved = (ProgressState) Phone.saved()[0];
		assertEquals("Bob", saved.name);
		assertTrue(saved.isActive());
	}

	@Test
	public void z_exitAsksFirstNoReturnsAndYesEndsTheMidlet() throws Exception {
		// The first RIGHT_SOFT asks (46), No returns to the carousel, and Yes then ends the
		// MIDlet.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 46);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 46);
		Phone.press(Phone.LEFT_SOFT);
		// Gives the MIDlet time to end before checking.
		Thread.sleep(1000);
		// notifyDestroyed: without --quit MicroEmulator keeps its JVM and goes back to its launcher
		assertTrue(GameCore.getInstance().backToMenu);
		assertNotSame(MainMidlet.getInstance(), MIDletBridge.getCurrentMIDlet());
	}
}
