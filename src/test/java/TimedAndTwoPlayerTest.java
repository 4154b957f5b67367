/*
 * Plays timed and two-player games in name order on the shared game. The timed word is lost by
 * pushing the clock near its limit, and the pause dialog is used to stop the clock, end a game as
 * a loss, or quit. After each game the text from Phone.record (record GAME_SAVE) is compared, so
 * the expected figures accumulate from test to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// against the clock, pause dialog, two players
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimedAndTwoPlayerTest {
	/**
	 * Scans the bottom 20 pixel rows of the game's buffer for a strongly red pixel: red over 200,
	 * green and blue under 90. For example, 0xE02020 gives 224, 32, 32 and counts.
	 */
	static boolean redAtBottom() throws Exception {
		Image buffer = (Image) Phone.get(GameCore.class, GameCore.getInstance(), "buffer");
		int w = buffer.getWidth(), h = 20;
		int[] rgb = new int[w * h];
		buffer.getRGB(rgb, 0, w, 0, buffer.getHeight() - h, w, h);
		for (int p : rgb) {
			if ((p >> 16 & 255) > 200 && (p >> 8 & 255) < 90 && (p & 255) < 90) {
				return true;
			}
		}
		return false;
	}

	static int elapsed() throws Exception {
		return (Integer) Phone.wg("timeElapsed");
	}

	@Test
	public void a_timedWordShowsARedClockAndRunningOutLosesIt() throws Exception {
		Phone.play();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		Phone.awaitWord(14);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitWord(89);
		Thread.sleep(300);
		assertTrue(redAtBottom());
		// The limit is in milliseconds: 60 s.
		assertEquals(60000, Phone.wg("timeLimit"));
		// the pause dialog stops the clock; its sound row switches the sound
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(() -> GameEngine.getInstance().dialogOpen);
		// The elapsed time read with the dialog open must be unchanged after the sound row is
		// used.
		int t = elapsed();
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.until(() -> Device.getMusic() == 1);
		assertEquals(t, elapsed());
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.until(() -> !GameEngine.getInstance().dialogOpen);
		// Setting 58500 of the 60000 ms leaves 1.5 s, so the word is lost quickly.
		Phone.set(WordGame.class, "timeElapsed", 58500);
		Phone.awaitWord(100);
		assertEquals(488, Phone.wg("messageId"));
		assertEquals("0 Not solved", Phone.panel());
		Phone.toCategories();
		// The game counts show a single game played and none won, and the third mode counter is 1.
		assertTrue(Phone.record().startsWith("0 false 100000 000001 0/0/1 diff0 used 0 acc0 1/0 0/1 cat 0 0 0 0 0 0 modes 0 0 1 0"));
	}

	@Test
	public void b_pauseDialogEndsTheGameAsALossOrQuitsWithoutCountingIt() throws Exception {
		Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
		Phone.awaitWord(89);
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		Phone.awaitWord(30);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(() -> GameEngine.getInstance().dialogOpen);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("0 Not solved", Phone.panel());
		Phone.toCategories();
		// Kept as one string so the quit below can be checked to leave the counts unchanged.
		String games = "acc0 2/0 0/2 cat 0 0 0 0 0 0 modes 1 0 1 0";
		assertTrue(Phone.record().contains(games));
		Phone.press(Phone.FIRE);
		Phone.awaitWord(89);
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
		Phone.await(3, 1001);
		assertTrue(Phone.record().contains(games));
	}

	@Test
	public void c_twoPlayersGetTheSameWordAndTheFasterOneWins() throws Exception {
		Phone.play();
		Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
		Phone.awaitWord(28);
		assertEquals(Device.getString(466), Phone.wordRow(28, 0));
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(89);
		String word = Phone.word();
		// Key '1' is not a move on the board, so screen 89 stays up.
		Phone.press('1');
		assertEquals(89, WordGame.currentScreen);
		// Player 1 waits 5 s before solving, so player 2 solves the same word faster.
		Thread.sleep(5000);
		Phone.solve();
		Phone.awaitWord(28);
		assertEquals(Device.getString(467), Phone.wordRow(28, 0));
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(89);
		assertEquals(word, Phone.word());
		Phone.solve();
		Phone.awaitWord(29);
		assertEquals("Player 2 wins!", Phone.wordRow(29, 0));
		Phone.achievements();
		Phone.awaitWord(2);
		// The two-player result adds achievement 16 and puts one win on player 2's side.
		assertTrue(Phone.record().contains("acc0 2/0 0/2 cat 0 0 0 0 0 0 modes 1 1 1 0 ach 16 p0/1"));
	}
}
