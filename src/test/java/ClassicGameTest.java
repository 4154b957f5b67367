/*
 * Plays the classic word game through the Phone helpers: the menu, a flawless first word, a hint
 * and a miss, a lost word and the high-score table. The tests run in name order and carry on from
 * each other, each starting where the previous one left the phone. After each word the saved game
 * summary from Phone.record is compared, so a change to scoring or counters changes those strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// word-game menu, classic game and categories, hints, score panel, high scores, GAME_SAVE
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicGameTest {
	/**
	 * The hint and miss tests treat savedWordsLeft as the lives left.
	 */
	static int lives() throws Exception {
		return (Integer) Phone.wg("savedWordsLeft");
	}

	/**
	 * Walks down from Z and guesses only letters missing from the word, so each guess is a miss; n
	 * must not exceed the number of such letters.
	 */
	static void miss(int n) throws Exception {
		String w = Phone.word();
		for (char c = 'Z'; n > 0; c--) {
			if (w.indexOf(c) < 0) {
				Phone.guess("" + c);
				n--;
			}
		}
	}

	@Test
	public void a_playOpensTheWordGameMenuAndBackReturnsToTheCarousel() throws Exception {
		Phone.play();
		String[] rows = Phone.rows(Phone.wordMenu(1));
		assertEquals("Classic|Two players|Against the clock|My words|High scores|Achievements", String.join("|", rows));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}

	@Test
	public void b_firstClassicWordIsWonFlawlesslyAndOpensTheNextCategory() throws Exception {
		Phone.play();
		Phone.press(Phone.FIRE);
		Phone.awaitWord(2);
		// Rows 1 to 5 start locked (1).
		for (int i = 1; i < 6; i++) {
			assertEquals(1, Phone.wordMenu(2).getState(i));
		}
		// Choosing a locked category stays on screen 2 and sets state 9.
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(2, WordGame.currentScreen);
		assertEquals(9, Phone.state());
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.awaitWord(14);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitWord(89);
		assertEquals("CAT", Phone.word());
		// on easy, a tile of a letter in the word flashes after about 5 s
		long start = System.currentTimeMillis();
		while ((Integer) Phone.wg("hintState") != 3) {
			Thread.sleep(20);
		}
		assertTrue(System.currentTimeMillis() - start > 4000);
		// hintIndex indexes the letter string 473, and the flashing letter must be in the word.
		assertTrue(Phone.word().indexOf(Device.getString(473).charAt((Integer) Phone.wg("hintIndex"))) >= 0);
		Phone.solve();
		Phone.awaitWord(99);
		assertEquals(490, Phone.wg("messageId"));
		assertEquals("75 Perfect!", Phone.panel());
		assertEquals("Speed demon;Flawless;", Phone.achievements());
		Phone.await(18, -1); // the result screen: no avatar yet, so "No" leads back into the word game
		Phone.press(Phone.RIGHT_SOFT);
		// back in the word game, the high-score table places the player
		Phone.awaitWord(59);
		assertEquals(18, Phone.wordMenu(59).focusIndex);
		// A score of 75 lands in row index 18, shown as place 19.
		assertEquals("19. You|75 pts", String.join("|", ((String[][]) Phone.get(Menu.class, Phone.wordMenu(59), "options"))[18]));
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(2);
		// The win opened category 1 and moved the focus to it.
		assertEquals(0, Phone.wordMenu(2).getState(1));
		assertEquals(1, Phone.wordMenu(2).focusIndex);
		assertEquals("75 false 110000 100001 1/1/0 diff0 used 0 acc100 1/1 1/0 cat 1 0 0 0 0 0 modes 1 0 0 0 ach 10 16 p0/0", Phone.record());
	}

	@Test
	public void c_hintRevealsALetterForTwoLivesAndAMistakeCostsTheBonus() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.awaitWord(89);
		assertEquals("EGG", Phone.word());
		// Key 1 opens hint screen 8 and key 5 takes the hint, revealing tile 4 and costing two
		// lives, so 4 remain.
		Phone.press('1');
		Phone.awaitWord(8);
		Phone.press('5');
		Phone.awaitWord(89);
		assertEquals(4, lives());
		assertEquals(1, ((int[]) Phone.wg("tileStates"))[4]);
		// One miss costs one more life.
		miss(1);
		Phone.awaitWord(89);
		assertEquals(3, lives());
		Phone.guess("G");
		Phone.awaitWord(99);
		assertEquals(489, Phone.wg("messageId"));
		// With a mistake the word pays 25 instead of 75.
		assertEquals("25 Good", Phone.panel());
		assertEquals("", Phone.toCategories());
		assertTrue(Phone.record().startsWith("100 false 111000 110001 2/2/0 diff0 used 0 200 acc100 2/2 2/0 cat 1 1 0 0 0 0 modes 2 0 0 0"));
	}

	@Test
	public void d_sixWrongLettersLoseTheWord() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.awaitWord(89);
		// Six misses lose the word; screens 100 to 102 follow and every letter is then shown.
		miss(6);
		Phone.awaitWord(100);
		assertEquals(482, Phone.wg("messageId"));
		Phone.awaitWord(101);
		Phone.awaitWord(102);
		for (boolean shown : (boolean[]) Phone.wg("letterLocked")) {
			assertTrue(shown);
		}
		assertEquals("0 Not solved", Phone.panel());
		Phone.toCategories();
		assertTrue(Phone.record().startsWith("100 false 111000 110001 2/0/1 diff0 used 0 200 400 acc66 3/2 2/1 cat 1 1 0 0 0 0 modes 3 0 0 0"));
		// from the menu: High scores, then back to the menu
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitWord(1);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.awaitWord(59);
		// With 100 points in total the player moves up to row index 17, place 18.
		assertEquals("18. You|100 pts", String.join("|", ((String[][]) Phone.get(Menu.class, Phone.wordMenu(59), "options"))[17]));
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(1);
	}
}
