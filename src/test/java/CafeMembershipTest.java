/*
 * Creates a café by name and joins cafés by passcode or at random through the phone's menus, with
 * GameServer running in the same JVM on port 18765 so the test can read its accounts and cafés
 * directly. The tests run in name order: the first starts the server and registers Bob, and the
 * second reuses that server, Bob's account and the two cafés made so far.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// create a café, join one by code or at random, against the stand-in server
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CafeMembershipTest {
	static GameServer.Account bob;

	static {
		// Set in a static block so it is in place before the first test starts the app.
		System.setProperty("sms.outbox", "target/sms-outbox.txt");
	}

	// types quickly; a digit by multi-tap (the code field is a name field)
	static void type(String text) throws Exception {
		String[] taps = (String[]) Phone.get(Device.class, null, "TAPS");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isDigit(c) && i > 0 && c == text.charAt(i - 1)) {
				Thread.sleep(1200);
			}
			for (int n = Character.isDigit(c) ? taps[c - '0'].length() : 1; n > 0; n--) {
				Phone.tap(c);
			}
		}
	}

	@Test
	public void a_aCafeIsCreatedByNameAndATakenNameIsRefused() throws Exception {
		GameServer.main(new String[] {"18765"});
		Phone.toCarousel();
		Phone.newPlayer('B', 'o', 'b', Phone.FIRE);
		Phone.await(3, 1001);
		bob = GameServer.accounts.get("BOB");
		Phone.cafe(1115);
		Phone.await(3, 66);
		// bOb differs only in case from the café already named after Bob, and the server refuses
		// it.
		type("bOb");
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.await(44, -1);
		assertEquals("This café name is taken.", Phone.message());
		Phone.press(Phone.FIRE);
		Phone.await(3, 1001);
		Phone.cafe(1115);
		Phone.await(3, 66);
		type("Tea Room");
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.await(3, 1001);
		assertEquals("Tea Room", bob.cafe.name);
		assertEquals("Tea Room", DCLasso.session.name);
		assertEquals(bob.cafe.passcode, DCLasso.session.passcode);
	}


	@Test
	public void b_cafesAreJoinedByCodeOrAtRandomAndAnUnknownCodeIsRefused() throws Exception {
		// Bob's first café, looked up while he is still in it.
		GameServer.Cafe first = GameServer.findCafe("Bob");
		Phone.cafe(1116);
		Phone.await(3, 67);
		Phone.pick(1127);
		Phone.await(3, 89);
		// A passcode of 9 matches no café.
		type("9");
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.await(44, -1);
		assertEquals("No café has this code.", Phone.message());
		Phone.press(Phone.FIRE);
		Phone.await(3, 1001);
		Phone.cafe(1116);
		Phone.await(3, 67);
		Phone.pick(1127);
		Phone.await(3, 89);
		// Entering the first café's passcode moves Bob back into it.
		type(first.passcode);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.await(3, 1001);
		assertTrue(bob.cafe == first);
		assertEquals("Bob", DCLasso.session.name);
		Phone.cafe(1116);
		Phone.await(3, 67);
		Phone.pick(1205);
		Phone.await(3, 1001);
		assertEquals("Tea Room", bob.cafe.name); // the only other café with room
		assertEquals("Tea Room", DCLasso.session.name);
	}
}
