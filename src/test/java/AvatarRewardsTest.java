/*
 * Drives the app offline through the avatar, its wardrobe, the coin rewards after a won word, a
 * pause during a round, trophies and wiping all data. The phone is booted once from the offline
 * JAD before any test, and the tests run in name order in that one session, each relying on the
 * avatar, coins and café level the earlier ones left. Most end on the carousel; d ends on screen
 * 59 so that e can start its round with the left soft key from there. The last test checks the
 * unlock rules on a new ProgressState without the phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Offline (a JAD without WG-ServerUrl): create the avatar, dress it, the rewards after a round,
// an interruption during a round, trophies, delete all data
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AvatarRewardsTest {
	@BeforeClass
	public static void offline() throws Exception {
		Phone.boot("src/test/resources/offline.jad");
	}

	// from the carousel (or from screen 59 when again) to a won classic word, through the panels to the coin count (state 16)
	static void winAWord(boolean again, boolean interrupt) throws Exception {
		if (again) {
			Phone.press(Phone.LEFT_SOFT);
		} else {
			Phone.pick(1106);
			Phone.awaitWord(1);
			Phone.press(Phone.FIRE);
		}
		Phone.awaitWord(2);
		// firstVisit is read before fire is pressed, because only on a first visit does screen 14
		// come next and need the right soft key.
		boolean tutorial = (Boolean) Phone.wg("firstVisit");
		Phone.press(Phone.FIRE);
		if (tutorial) {
			Phone.awaitWord(14);
			Phone.press(Phone.RIGHT_SOFT);
		}
		Phone.awaitWord(89);
		if (interrupt) {
			// The 300 ms sleep gives the app time to open its pause dialog; after startApp, fire
			// must close it before the round goes on.
			MIDletBridge.getMIDletAccess().pauseApp(); // as minimising MicroEmulator's window does
			Thread.sleep(300);
			assertTrue(GameEngine.getInstance().dialogOpen);
			MIDletBridge.getMIDletAccess().startApp();
			Phone.press(Phone.FIRE); // Resume
			assertFalse(GameEngine.getInstance().dialogOpen);
		}
		Phone.solve();
		Phone.awaitWord(26);
		Phone.achievements();
		Phone.await(16, -1);
	}

	@Test
	public void a_theAvatarIsCreatedWithItsTwoLooksAndNoNameAndDoneSavesIt() throws Exception {
		Phone.toCarousel();
		Phone.pick(1107);
		Phone.await(3, 36);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 16);
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.LEFT_SOFT); // skin: Dark; gender: Select turns it to Girl
		// Both chosen looks read back as 1 before anything is saved.
		assertEquals(1, DCLasso.profile.stage);
		assertEquals(1, DCLasso.profile.kind);
		// The right soft key is Done; it saves the avatar, and the first saved object must show
		// the same looks and be active.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
		assertTrue(DCLasso.profile.isActive());
		ProgressState avatar = (ProgressState) Phone.saved()[0];
		assertEquals(1, avatar.stage);
		assertEquals(1, avatar.kind);
		assertTrue(avatar.isActive());
	}

	@Test
	public void b_theWardrobeHasFiveCategoriesRefusesLockedItemsAndDoneSavesTheChoice() throws Exception {
		Phone.pick(1107);
		Phone.await(3, 11);
		assertEquals(5, DCLasso.profile.getPreviousRow()); // rows 0-5 are free
		Phone.pick(1078);
		assertEquals(5, DCLasso.profile.getSlot(0)); // Cap
		Phone.pick(1079);
		assertEquals(5, DCLasso.profile.getSlot(0)); // Beanie is locked
		// Pressing right steps through the other four categories and back round to 11, checking
		// each title.
		int[] screens = {12, 13, 14, 15, 11}, titles = {1061, 1058, 1059, 1062, 1060};
		for (int i = 0; i < 5; i++) {
			Phone.press(Phone.RIGHT);
			Phone.await(3, screens[i]);
			assertEquals(Device.getString(titles[i]), Phone.get(Menu.class, Phone.menu(screens[i]), "title"));
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
		ProgressState avatar = (ProgressState) Phone.saved()[0];
		assertEquals(5, avatar.getSlot(0));
		assertEquals(1, avatar.kind);
		assertEquals(1, avatar.stage);
		assertTrue(avatar.isActive());
	}

	@Test
	public void c_aPausedRoundThenItsCoinsFillTheBarsOpenTheNextItemAndEarnTheCoinTrophy() throws Exception {
		DCLasso.profile.stepsLeft = 10; // row 6 is 10 coins away
		// Set close enough that this round's coins earn the coin trophy named in the done dialog
		// below.
		Phone.set(DCLasso.class, "totalCoins", 49990);
		Phone.press(Phone.UP, Phone.UP); // the short way round to Play
		winAWord(false, true);
		assertTrue((Boolean) Phone.dc("hasProfileRow"));
		int coins = (Integer) Phone.dc("coinCount");
		// The 300 ms wait lets the count run, so the coin count must already have dropped.
		Thread.sleep(300);
		assertTrue((Integer) Phone.dc("coinCount") < coins); // the coins count down into the bars
		Phone.press(Phone.FIRE); // skips to the end
		assertEquals(0, Phone.dc("coinCount"));
		assertTrue((Integer) Phone.dc("profileSteps") <= 0); // the avatar bar is full
		assertEquals(2700 - 75, Phone.dc("sessionBalance")); // the café bar took the 75 coins
		Phone.press(Phone.FIRE);
		Phone.await(17, -1);
		// The done dialog names the trophy in its second row.
		assertEquals(Device.format(Device.getString(1178), new String[] {"Coin Hoarder"}), Phone.rows(Phone.dc("dialogDone"))[1]);
		Phone.press(Phone.FIRE);
		Phone.await(13, -1);
		// The notice's second row names the newly opened item, string 1084, as formatted by the
		// app.
		assertEquals(Device.format(Device.getString(1163), new String[] {"\\n- " + Device.getString(1084) + "\\n"}), Phone.rows(Phone.dc("dialogNotice"))[1]);
		Phone.press(Phone.LEFT_SOFT); // try it on: the girl's Tops, where the Blouse (row 6) is now open
		Phone.await(3, 13);
		Menu tops = Phone.menu(13);
		assertEquals(Device.getString(1084), Phone.row(13, 2));
		// The Blouse row is open (0) while the next row is still locked (1).
		assertEquals(0, tops.getState(2));
		assertEquals(1, tops.getState(3));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}

	@Test
	public void d_whenTheNextItemNeedsAHigherCafeLevelTheGuestCafeShowsWhatItLacks() throws Exception {
		DCLasso.profile.addGrowth(5000); // every item of café level 1
		DCLasso.profile.clearQueued();
		winAWord(false, false);
		// Fire is pressed until the state leaves 16, the later presses moving on past the panels.
		while (Phone.state() == 16) {
			Phone.press(Phone.FIRE); // the first skips the count
		}
		Phone.await(15, -1);
		// The balance is what the café still lacks; this round's coins took it below the 2625 left
		// after c, and the first options row shows it.
		int balance = DCLasso.session.getBalance();
		assertTrue(balance < 2700 - 75);
		assertEquals(Device.format(Device.getString(1132), new String[] {"" + balance}), Phone.rows(Phone.dc("dialogOptions"))[0]);
		Phone.press(Phone.FIRE);
		Phone.awaitWord(59);
	}

	@Test
	public void e_withEnoughCoinsTheGuestCafeLevelsUpAndTheFiftiethWinEarnsATrophy() throws Exception {
		// Score is set 10 short of the maximum so this round's coins fill the café and it levels
		// up to 2.
		DCLasso.session.score = DCLasso.session.getMaxBalance() - 10;
		// With 49 wins this one is the fiftieth, which earns the Champion trophy.
		Phone.set(WordGame.class, "totalWins", 49);
		winAWord(true, false);
		while (Phone.state() == 16) {
			Phone.press(Phone.FIRE);
		}
		Phone.await(17, -1);
		assertEquals(Device.format(Device.getString(1178), new String[] {"Champion"}), Phone.rows(Phone.dc("dialogDone"))[1]);
		Phone.press(Phone.FIRE);
		Phone.await(3, 1001);
		assertEquals(2, DCLasso.session.level);
		assertEquals(2, ((Session) Phone.saved()[1]).level);
		// Level 2 lets the next item, row 13, show.
		assertEquals(13, DCLasso.profile.getVisibleRow()); // the café level 2 items come next
	}

	@Test
	public void f_theTrophyListCountsTheTrophies() throws Exception {
		Phone.press(Phone.UP, Phone.UP, Phone.UP);
		Phone.pick(1109);
		Phone.await(3, 85);
		Phone.pick(1201);
		Phone.await(3, 48);
		String list = Phone.row(48, 0) + "|" + Phone.row(48, 1);
		// The two trophies may be listed in either order, so both are accepted.
		assertTrue(list, list.equals("Coin Hoarder: 1|Champion: 1") || list.equals("Champion: 1|Coin Hoarder: 1"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 85);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}

	@Test
	public void g_deleteAllDataAsksFirstThenWipesTheRecordsAndStartsOver() throws Exception {
		// The save record must exist first, so its removal below shows the wipe.
		assertNotNull(Device.readStore("GAME_SAVE"));
		Phone.press(Phone.UP);
		Phone.pick(1046);
		Phone.await(3, 78);
		Phone.pick(1135);
		Phone.await(3, 37);
		assertEquals(Device.getString(1161), Phone.row(37, 0));
		// The first answer backs out to screen 78; the second try confirms with the left soft key.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 78);
		Phone.pick(1135);
		Phone.await(3, 37);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 1001);
		// The records are gone, the avatar inactive, the café back at level 1 and the win count 0.
		assertNull(Device.readStore("data"));
		assertNull(Device.readStore("GAME_SAVE"));
		assertNull(Device.readStore("GAME_SETS"));
		assertFalse(DCLasso.profile.isActive());
		assertEquals(1, DCLasso.session.level);
		assertEquals(0, Phone.wg("totalWins"));
		// With the avatar gone, the avatar entry opens creation screen 36 again, as in test a.
		Phone.pick(1107);
		Phone.await(3, 36);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}

	@Test
	public void h_itemsUnlockOneAtATimeAndTheCafeLevelHoldsOrDoublesThePoints() throws Exception {
		// Runs without the phone: ProgressState works out the unlocks against its Session.
		ProgressState p = new ProgressState("x", 0, false);
		p.world = new Session(0);
		// 314 points leave row 5 as the last open one, and the 315th opens row 6 and reports
		// string 1065 as its name.
		p.addGrowth(314);
		assertEquals(5, p.getPreviousRow());
		p.addGrowth(1);
		assertEquals(6, p.getPreviousRow());
		assertEquals(Device.getString(1065), p.getRecentNames()[0]);
		// Even a huge amount stops at row 12 because row 13 needs café level 2, so no row is
		// visible next (-1).
		p.addGrowth(100000);
		assertEquals(12, p.getPreviousRow()); // the next item needs café level 2
		assertEquals(-1, p.getVisibleRow());
		// At café level 3 half of the remaining steps opens row 13, so each point counts twice.
		p.world.level = 3;
		p.addGrowth(p.stepsLeft / 2);
		assertEquals(13, p.getPreviousRow());
	}
}
