/*
 * Plays an account through going online, step by step, in name order. A new player is first kept
 * offline because nothing answers on the JAD's port. The server is then started in this JVM and
 * left running, and later tests use Bob's account, token, PIN and café it creates. The checks
 * compare the phone's DCLasso fields with GameServer's static maps. The SMS the server writes to
 * OUTBOX shows the PIN to enter, and the last test wipes the phone and logs back in with name and
 * PIN.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// going online, logging in, the account and phone PIN, and following a request, against the stand-in server, started here on the JAD's port once the phone has
// found it missing; the server's state is read directly (GameServer's static maps)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineAccountTest {
	/**
	 * Set as the sms.outbox property before any test runs. It is deleted first so test c reads
	 * only this run's messages.
	 */
	static final File OUTBOX = new File("target/sms-outbox.txt");

	static {
		OUTBOX.delete();
		System.setProperty("sms.outbox", OUTBOX.getPath());
	}

	/**
	 * Accounts are keyed by the upper-case name, so "Bob" finds the key "BOB".
	 */
	static GameServer.Account account(String name) {
		return GameServer.accounts.get(name.toUpperCase());
	}

	@Test
	public void a_withoutTheServerANewPlayerIsToldAndPlaysOffline() throws Exception {
		Phone.toCarousel();
		Phone.newPlayer('B', 'o', 'b', Phone.LEFT_SOFT); // the name screen's OK confirms the name
		Phone.await(44, -1);
		assertEquals(Device.getString(1187), Phone.message());
		Phone.press(Phone.FIRE);
		Phone.await(3, 100);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 1001);
		// loginMode 1 means the profile is kept offline. Test b expects 2 once online.
		assertEquals(1, DCLasso.loginMode);
		assertEquals("Bob", DCLasso.profile.name);
	}

	@Test
	public void b_onceTheServerRunsGoingOnlineCreatesTheAccountAvatarAndCafe() throws Exception {
		GameServer.main(new String[] {"18765"});
		Phone.cafe(1216);
		Phone.await(3, 41);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 1001);
		GameServer.Account bob = account("Bob");
		// The phone's token must map to the very same Account object.
		assertEquals(Boolean.TRUE, GameServer.tokens.get(Phone.dc("token")) == bob);
		// Both sides become strings, so a number is compared with the stored property whatever its
		// boxed type.
		assertEquals("" + DCLasso.profile.kind, "" + bob.props.get("gen"));
		assertEquals(bob.cafe.name, DCLasso.session.name);
		assertEquals(bob.cafe.passcode, DCLasso.session.passcode);
		assertEquals(2, DCLasso.loginMode);
	}

	@Test
	public void c_myAccountValidatesThePhoneAndTakesThePinFromTheSms() throws Exception {
		Phone.cafe(1221);
		Phone.await(3, 82);
		// Before verification the PIN row shows string 1238, not a number.
		assertTrue(Phone.shown(), Phone.shown().contains("PIN: " + Device.getString(1238)));
		Phone.press(Phone.LEFT_SOFT); // Verify
		Phone.await(3, 93);
		Phone.press('5', '5', '5', '0', '1', Phone.DOWN, Phone.FIRE); // after the prefix +1
		Phone.await(3, 94);
		String pin = account("Bob").pin;
		assertEquals("+155501", account("Bob").phone);
		// The server's SMS line names the number and the PIN it stored on the account.
		assertTrue(new String(Files.readAllBytes(OUTBOX.toPath()), "UTF-8").contains("to=+155501 text=Your Word Game PIN for Bob is " + pin));
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 1001);
		Phone.cafe(1221);
		Phone.await(3, 82);
		Phone.press(Phone.LEFT_SOFT); // Next
		Phone.await(3, 97);
		Phone.pick(1234);
		Phone.await(3, 96);
		// The wrong PIN can never match: "1111" if the real one is "0000", otherwise "0000".
		String wrong = pin.equals("0000") ? "1111" : "0000";
		Phone.press(wrong.charAt(0), wrong.charAt(1), wrong.charAt(2), wrong.charAt(3), Phone.DOWN, Phone.FIRE);
		Phone.await(44, -1);
		assertEquals(Device.getString(1236), Phone.message());
		Phone.press(Phone.FIRE);
		Phone.await(3, 96);
		// Four presses of key 42 (MIDP's star key) come before the real digits, leaving only the
		// correct PIN in the four-digit field.
		Phone.press(42, 42, 42, 42, pin.charAt(0), pin.charAt(1), pin.charAt(2), pin.charAt(3), Phone.DOWN, Phone.FIRE);
		Phone.await(3, 82);
		assertTrue(Phone.shown(), Phone.shown().contains("PIN: " + pin + "\n"));
		// accountType 3 follows a validated phone.
		assertEquals(3, Phone.dc("accountType"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 68);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}

	@Test
	public void d_theCancelKeyStopsARequestWithAMessage() throws Exception {
		Phone.cafe(1117);
		Phone.await(3, 69);
		Phone.press(Phone.LEFT_SOFT); // Sync
		// State 20 with right soft key 11 is the request in progress, waiting to be cancelled.
		Phone.until(() -> Phone.state() == 20 && Device.getSoftKey(1) == 11);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(44, -1);
		assertEquals(Device.getString(1056), Phone.message());
		Phone.press(Phone.FIRE);
		Phone.await(3, 1001);
		assertEquals(2, DCLasso.loginMode); // still online, with the sync pending
		assertTrue(DCLasso.returnToMenu);
	}

	@Test
	public void e_anotherPhoneLogsInWithNameAndPin() throws Exception {
		Phone.pick(1046); // delete all data: the phone is new again
		Phone.await(3, 78);
		Phone.pick(1135);
		Phone.await(3, 37);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 1001);
		// Deleting all data drops the token, so the next login needs name and PIN.
		assertEquals("", Phone.dc("token"));
		Phone.pick(1108);
		Phone.await(3, 36);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 80);
		Phone.pick(1175);
		Phone.await(3, 83);
		GameServer.Account bob = account("Bob");
		String wrong = bob.pin.equals("0000") ? "1111" : "0000";
		// The name goes in the first field. DOWN moves to the PIN field and again to the confirm
		// row.
		Phone.press('B', 'o', 'b', Phone.DOWN, wrong.charAt(0), wrong.charAt(1), wrong.charAt(2), wrong.charAt(3), Phone.DOWN, Phone.FIRE);
		Phone.await(44, -1);
		// This message is a literal, not a string id.
		assertEquals("Wrong PIN.", Phone.message());
		Phone.press(Phone.FIRE);
		Phone.await(3, 83);
		Phone.press(Phone.DOWN, 42, 42, 42, 42);
		for (char c : bob.pin.toCharArray()) {
			Phone.press(c);
		}
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.await(3, 1001);
		assertTrue(GameServer.tokens.get(Phone.dc("token")) == bob);
		// A successful login keeps the PIN on the phone as passwordText.
		assertEquals(bob.pin, Phone.dc("passwordText"));
		assertEquals(bob.cafe.name, DCLasso.session.name);
		assertEquals("Bob", DCLasso.profile.name);
	}
}
