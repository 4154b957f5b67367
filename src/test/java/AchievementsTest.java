/*
 * Plays classic words through the Phone helpers and checks which achievement titles follow each
 * word and which category rows are still locked. The tests run in name order: the first wins three
 * words in a row, and the second starts from the categories screen it leaves and expects the
 * achievements it earned to be marked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// word-game achievements earned and browsed; category unlocks
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AchievementsTest {
	// plays the focused category (fire = true) or the started word with the given letters, returns to the
	// categories and gives the achievement titles shown after the word
	static String play(boolean fire, String letters) throws Exception {
		if (fire) {
			Phone.press(Phone.FIRE);
		}
		Phone.guess(letters);
		Phone.awaitWord(26);
		return Phone.toCategories();
	}

	@Test
	public void a_threeWinsInARowEarnHatTrickAndOpenTheCategoriesInOrder() throws Exception {
		Phone.play();
		Phone.press(Phone.FIRE);
		Phone.awaitWord(2);
		Phone.press(Phone.FIRE);
		Phone.awaitWord(14);
		// Screen 14 comes up on a first visit, as AvatarRewardsTest's firstVisit check shows; the
		// right soft key moves past it to the word.
		Phone.press(Phone.RIGHT_SOFT);
		String titles = play(false, "CAT");
		// Only the end is checked because other titles may precede this one; each title in the
		// list ends with a semicolon.
		assertTrue(titles, titles.endsWith(Device.getString(580) + ";"));
		// After one win the first two categories are open (0) and the other four are locked (1).
		assertEquals("[0, 0, 1, 1, 1, 1]", Arrays.toString((int[]) Phone.get(Menu.class, Phone.wordMenu(2), "state")));
		// Winning EG earns no title, so the list is empty; SUN then earns string 564.
		assertEquals("", play(true, "EG"));
		assertEquals(Device.getString(564) + ";", play(true, "SUN"));
		// Each win opened the next category, so after three wins four rows are open.
		assertEquals("[0, 0, 0, 0, 1, 1]", Arrays.toString((int[]) Phone.get(Menu.class, Phone.wordMenu(2), "state")));
	}

	@Test
	public void b_browsingListsAllWithTheEarnedOnesMarkedAndOpensTheirText() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitWord(1);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.awaitWord(60);
		int[] marked = (int[]) Phone.get(Menu.class, Phone.wordMenu(60), "state");
		// All twenty achievements are listed; only rows 0, 10 and 16 are marked as earned.
		assertEquals("[1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0]", Arrays.toString(marked));
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.awaitWord(81);
		// Row 1 is not marked but still opens its text.
		assertEquals("a locked one opens too", Device.getString(585), Phone.wordRow(81, 0));
		Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
		Phone.awaitWord(81);
		assertEquals(Device.getString(584), Phone.wordRow(81, 0));
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(60);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.awaitWord(1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
	}
}
