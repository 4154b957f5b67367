/*
 * Sends invites by SMS through the MIDP Form the game opens for the number, in name order. Each
 * invite screen is left on the carousel or on the café menu for the next test. Sent messages are
 * read back as lines of OUTBOX, so the later checks count and index lines across tests. Entering a
 * number is done by writing the Form's TextField and calling its listener with the labelled
 * Command, read by reflection. The café test starts the server, creates a player and shows that
 * the fifth invite of the run earns an achievement.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// invites through the native phone Form to the stand-in SMS centre (registered by Phone's --impl)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsInviteTest {
	/**
	 * Its path is set as the sms.outbox property, and the file is deleted first so line counts
	 * start from zero.
	 */
	static final File OUTBOX = new File("target/sms-invite-outbox.txt");

	static {
		OUTBOX.delete();
		System.setProperty("sms.outbox", OUTBOX.getPath());
	}

	/**
	 * Nothing has been sent while the file does not exist, so an empty list is returned.
	 */
	static List<String> outbox() throws Exception {
		return OUTBOX.exists() ? Files.readAllLines(OUTBOX.toPath()) : new Vector<String>();
	}

	// waits until the invite box shows the text
	static void shows(String text) throws Exception {
		// Polls 100 times every 50 ms, about 5 s. A missing box counts as nothing shown.
		String shown = null;
		for (int i = 0; i < 100 && !text.equals(shown); i++) {
			Thread.sleep(50);
			Object box = Phone.get(SmsInviteScreen.class, null, "currentScreen");
			shown = box == null ? null : Phone.rows(box)[0];
		}
		assertEquals(text, shown);
	}

	// waits for the phone Form
	static Form form() throws Exception {
		// Same 5 s wait. If no Form appears, the cast returns null.
		for (int i = 0; i < 100 && !(current() instanceof Form); i++) {
			Thread.sleep(50);
		}
		return (Form) current();
	}

	static Displayable current() {
		return Display.getDisplay(MainMidlet.getInstance()).getCurrent();
	}

	// types the number into the Form's field and fires the command labelled textId, as MicroEmulator's UI does
	static void enter(String number, int textId) throws Exception {
		Form f = form();
		((TextField) f.get(0)).setString(number);
		// MIDP has no public getter for a Displayable's commands or listener, so both are read by
		// reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(f)) {
			// Every command whose label matches string textId is fired.
			if (((Command) c).getLabel().equals(Device.getString(textId))) {
				((CommandListener) Phone.get(Displayable.class, f, "listener")).commandAction((Command) c, f);
			}
		}
	}

	// from the box on screen: OK, the number, Send, "sent"
	static void invite(String number) throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		enter(number, 1025);
		shows(Device.getString(1037));
	}

	@Test
	public void a_fromTheCarouselTheInviteGoesToTheOutboxAndSentIsShown() throws Exception {
		Phone.toCarousel();
		Phone.pick(1035);
		Phone.await(11, -1);
		shows(Device.getString(1033));
		invite("5551234");
		// The first invite of the run makes the first outbox line.
		assertEquals(1, outbox().size());
		assertTrue(outbox().get(0).endsWith(" to=5551234 text=" + Device.getString(1209)));
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 1001);
	}

	@Test
	public void b_anEmptyNumberAsksAgainAndCancelReturnsToTheCarousel() throws Exception {
		Phone.pick(1035);
		Phone.await(11, -1);
		Phone.press(Phone.LEFT_SOFT);
		enter("", 1025);
		// An empty number is not sent. The box asks again with string 1038.
		shows(Device.getString(1038));
		Phone.press(Phone.LEFT_SOFT);
		enter("5550000", 1017);
		Phone.await(3, 1001);
		// The second number was cancelled with command 1017, so the outbox still holds one line.
		assertEquals(1, outbox().size());
	}

	@Test
	public void c_aPauseWhileTheFormIsUpKeepsTheForm() throws Exception {
		Phone.pick(1035);
		Phone.await(11, -1);
		Phone.press(Phone.LEFT_SOFT);
		Form f = form();
		for (String m : new String[] {"pauseApp", "startApp"}) {
			Phone.midlet(m);
			Thread.sleep(300);
		}
		// Pause and resume must keep the same Form object on the display.
		assertSame(f, current());
		enter("5550002", 1025);
		shows(Device.getString(1037));
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 1001);
	}

	@Test
	public void d_fromTheCafeTheInviteCarriesThePasscodeAndTheFifthEarnsTheTrophy() throws Exception {
		GameServer.main(new String[] {"18765"});
		Phone.newPlayer('A', 'd', 'a', Phone.LEFT_SOFT);
		Phone.await(3, 1001);
		String code = DCLasso.session.passcode;
		Phone.cafe();
		// Tests a and c wrote two lines, so the café invites are the third to fifth. Line sent - 1
		// is the one just written, and the fifth counts toward the achievement.
		for (int sent = 3; sent <= 5; sent++) {
			Phone.pick(1114);
			Phone.await(11, -1);
			shows(Device.format(Device.getString(1182), new String[] {code}));
			invite("555000" + sent);
			assertTrue(outbox().get(sent - 1).endsWith(" to=555000" + sent + " text=" + Device.format(Device.getString(1208), new String[] {code})));
			Phone.press(Phone.LEFT_SOFT);
			// After the fifth invite, state 17 (a dialog) comes up instead of the café menu 68.
			Phone.await(sent < 5 ? 3 : 17, sent < 5 ? 68 : -1);
		}
		assertEquals(Device.format(Device.getString(1178), new String[] {Device.getString(1257)}), Phone.rows(Phone.dc("dialogDone"))[1]);
		// The achievement with id 20204 is counted once.
		assertEquals(1, DCLasso.profile.getCount(20204));
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 68);
		Phone.pick(1030);
		Phone.await(12, -1);
		assertTrue(java.util.Arrays.asList(Phone.rows(Phone.get(AchievementView.class, null, "menu"))).contains(Device.getString(1257) + ": 1"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 68);
	}
}
