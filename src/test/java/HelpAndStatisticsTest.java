/*
 * Drives the word game on the emulated phone through three tests that run in name order and share
 * one game, each starting where the previous one stopped. The first walks the tutorial pages shown
 * on the first game, then the help pages opened from the game menu. The second wins a word, then
 * loses one, and reads the statistics screen (83) after each result. The third reaches the same
 * screen from the carousel once an avatar exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// tutorial on the first game and the in-game help; statistics from the score panel and the garage
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpAndStatisticsTest {
	// the five statistics lines: best run, accuracy, games, best win streak, worst losing run
	static void assertStats(int... values) throws Exception {
		// Row i of screen 83 must equal format string 496 + i filled with values[i]; for example
		// {2, 100, 1, 1, 0} expects row 1 to be string 497 with "100". Five values are required.
		for (int i = 0; i < 5; i++) {
			assertEquals(Device.format(Device.getString(496 + i), new String[] {"" + values[i]}), Phone.wordRow(83, i));
		}
	}

	@Test
	public void a_tutorialPagesOnTheFirstGameThenHelpPagesFromTheGameMenu() throws Exception {
		Phone.play();
		Phone.press(Phone.FIRE);
		Phone.awaitWord(2);
		Phone.press(Phone.FIRE);
		// Tutorial screen numbers skip, but their first rows use consecutive string ids from 445,
		// so index i ties each page to its text.
		int[] pages = {14, 15, 17, 19, 21, 23, 24};
		for (int i = 0; i < pages.length; i++) {
			Phone.awaitWord(pages[i]);
			assertEquals(Device.getString(445 + i), Phone.wordRow(pages[i], 0));
			Phone.press(Phone.LEFT_SOFT);
		}
		// The tutorial ends on the board (89) with the word CAT, which test b solves.
		Phone.awaitWord(89);
		assertEquals("CAT", Phone.word());
		assertFalse((Boolean) Phone.wg("firstVisit"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(7);
		// The two arrays pair by index. Each round presses DOWN once more from menu 7, so it
		// expects menu 7 to keep its focus after RIGHT_SOFT returns to it.
		int[] help = {9, 10, 11, 13}, texts = {410, 408, 413, 415};
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN, Phone.FIRE);
			Phone.awaitWord(help[i]);
			assertEquals(Device.getString(texts[i]), Phone.wordRow(help[i], 0));
			Phone.press(Phone.RIGHT_SOFT);
			Phone.awaitWord(7);
		}
		// The fifth row leads to screen 14, the first tutorial page.
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.awaitWord(14);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitWord(7);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitWord(89);
		assertEquals(27, Device.getSoftKey(0));
		assertEquals(9, Device.getSoftKey(1));
	}

	@Test
	public void b_statisticsFromTheScorePanelCountWinsAndLosses() throws Exception {
		// Winning the first word gives a best run of 2, 100 accuracy and one game.
		Phone.guess("CAT");
		Phone.awaitWord(26);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitWord(83);
		assertStats(2, 100, 1, 1, 0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(27);
		Phone.toCategories();
		Phone.press(Phone.FIRE);
		Phone.awaitWord(89);
		// This ends the game unsolved, so the next figures halve the accuracy to 50 and record a
		// losing run of 1.
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.awaitWord(26);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitWord(83);
		assertStats(2, 50, 2, 1, 1);
		Phone.press(Phone.LEFT_SOFT);
		Phone.toCategories();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitWord(1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}

	@Test
	public void c_statisticsFromTheGarageOnceThereIsAnAvatar() throws Exception {
		Phone.toCarousel();
		Phone.toNameScreen(1109);
		// With no game played since test b, screen 83 must show the same figures. Here it has
		// right soft key 10, where the board shows 9.
		Phone.press('2', '3', '4', Phone.FIRE);
		Phone.await(3, 85);
		Phone.pick(1217);
		Phone.awaitWord(83);
		assertStats(2, 50, 2, 1, 1);
		assertEquals(10, Device.getSoftKey(1));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 85);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}
}
