/*
 * Runs the app online against GameServer on port 18765 and checks the trophy names, a sync after a
 * round and the leaderboards. A second player, Ann, talks to the server directly over
 * HttpURLConnection with ServiceWorker's write and read, so her account, café membership and stats
 * exist before the phone syncs. The tests run in name order and share Bob's account and the server
 * state built up by earlier tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// going online with the server up and the trophy names, sync (with the hot code), leaderboards, against the stand-in server; a
// friend's phone speaks the protocol directly
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CafeTest {
	static GameServer.Account bob;

	static {
		System.setProperty("sms.outbox", "target/sms-outbox.txt");
		System.setProperty("hotc", "COCOA"); // the server's hot code, with its label and link
		System.setProperty("hclabel", "Hot cocoa");
		System.setProperty("hclink", "cocoa-link");
		GameServer.TROPHIES[1][1] = "Social Butterfly"; // the server's own names, unlike the defaults
		GameServer.TROPHIES[4][1] = "Big Earner";
	}

	// one request of the friend's phone
	static Hashtable friend(String service, Object... keysAndValues) throws Exception {
		Hashtable q = new Hashtable();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			q.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18765/services/adapter/1052/" + service).openConnection();
		c.setDoOutput(true);
		ServiceWorker.write(new DataOutputStream(c.getOutputStream()), q);
		return (Hashtable) ServiceWorker.read(new DataInputStream(c.getInputStream()));
	}

	/**
	 * Builds the shape that reportStats takes here: a table whose table key holds a vector with
	 * one row mapping the column to a one-element score array.
	 */
	static Hashtable table(String column, int score) {
		Hashtable row = new Hashtable();
		row.put(column, new Integer[] {score});
		Vector rows = new Vector();
		rows.add(row);
		Hashtable t = new Hashtable();
		t.put("table", rows);
		return t;
	}

	@Test
	public void a_aNewPlayerGoesOnlineAndGetsTheServersTrophyNames() throws Exception {
		GameServer.main(new String[] {"18765"});
		Phone.toCarousel();
		Phone.newPlayer('B', 'o', 'b', Phone.FIRE); // the account and a café are made
		Phone.await(3, 1001);
		bob = GameServer.accounts.get("BOB");
		assertEquals("Bob", bob.cafe.name); // no café had room: one named after the player
		assertEquals(Arrays.asList(bob), bob.cafe.members);
		assertEquals("Bob", DCLasso.session.name);
		Phone.pick(1030);
		Phone.await(12, -1);
		// The list shows the server's names set in the static block, each with a count of 0.
		String shown = Arrays.toString(Phone.rows(Phone.get(AchievementView.class, null, "menu")));
		assertTrue(shown, shown.contains("Social Butterfly: 0") && shown.contains("Big Earner: 0"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}

	@Test
	public void c_afterARoundTheSyncReportsTheCoinsAndBringsTheFriendAndTheLevel() throws Exception {
		// Ann registers and her token goes with every later request.
		String tok = (String) friend("reg/newAccount", "accountName", "Ann", "var", true).get("tok");
		Hashtable prof = new Hashtable();
		prof.put("props", new Hashtable(bob.props));
		prof.put("inv", new Vector());
		// Ann's avatar copies Bob's properties so the server accepts it; she then joins Bob's café
		// by its passcode.
		friend("avatar/createAvatar", "tok", tok, "prof", prof, "del", true);
		friend("cafe/joinCafe", "tok", tok, "passcode", bob.cafe.passcode);
		Hashtable data = new Hashtable();
		data.put("PT", table("PT-SC", 28500));
		data.put("LT", table("LT-SC", 28500));
		// Ann reports 28500 chips, which later puts her first on the board.
		friend("stats/reportStats", "tok", tok, "chips", 28500, "ucnt", 1, "data", data);
		Phone.pick(1106);
		Phone.awaitWord(1);
		Phone.press(Phone.FIRE);
		Phone.awaitWord(2);
		Phone.press(Phone.FIRE);
		Phone.awaitWord(14);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.guess("CAT");
		Phone.awaitWord(26);
		Phone.achievements(); // the score panel and achievements
		Phone.await(16, -1);
		while (Phone.state() == 16) {
			Phone.press(Phone.FIRE); // the coins
		}
		Phone.awaitWord(59);
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(2);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitWord(1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
		int coins = DCLasso.profile.getTotalPoints();
		// The won word brought 75 coins that have not been sent yet.
		assertEquals(75, coins);
		Phone.cafe(1117);
		Phone.await(3, 69);
		Phone.press(Phone.LEFT_SOFT); // Sync
		Phone.await(3, 1001);
		// After the sync the server holds Bob's 75 and the café total 28575 at level 2; the phone
		// takes over that level and score, adds Ann in a second slot, clears its unsent points and
		// stores the hot code, label and link.
		assertEquals(coins, bob.scr);
		assertEquals(28500 + coins, bob.cafe.sc);
		assertEquals(2, bob.cafe.le);
		assertEquals(2, DCLasso.session.level);
		assertEquals(28500 + coins, DCLasso.session.score);
		assertEquals(2, DCLasso.session.slotCount);
		assertEquals("Ann", DCLasso.session.getName(1));
		assertEquals(0, DCLasso.profile.getTotalPoints());
		assertEquals("COCOA", DCLasso.hotCode);
		assertEquals("Hot cocoa", DCLasso.hotLabel);
		assertEquals("cocoa-link", DCLasso.hotLink);
	}

	@Test
	public void d_theLeaderboardsListTheBoardsAndABoardsTable() throws Exception {
		Phone.pick(1109);
		Phone.await(3, 85);
		Phone.pick(1196);
		Phone.await(3, 91);
		// One line per board.
		assertEquals("This period\nAll time\n", Phone.shown());
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.await(3, 92);
		// Ranked by score, Ann's 28500 above Bob's 75.
		assertEquals("1. Ann: 28500\n2. Bob: 75\n", Phone.shown());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 91);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}

}
