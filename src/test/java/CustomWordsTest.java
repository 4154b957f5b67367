/*
 * Drives the My words editor and plays the saved words. The tests run in name order: the first
 * types NOOOOOOO AAAAAAAA into slot 0 and finds it in GAME_SAVE, the second plays it, and the
 * third fills slots 2 to 9 through the game's arrays, edits slot 1 and then plays the set. Each
 * test starts from the screen the previous one left.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the word editor, playing own words (with achievements 16 and 8 on the way)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CustomWordsTest {
	static void type(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Phone.press(Phone.FIRE);
		}
	}

	@Test
	public void a_editorTypesDeletesRefusesTooLongWordsAndSaves() throws Exception {
		Phone.play();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.awaitWord(3);
		Phone.press(Phone.FIRE);
		assertEquals("play my words is off without words", 3, WordGame.currentScreen);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.awaitWord(4);
		Phone.press(Phone.FIRE);
		Phone.awaitWord(5);
		assertEquals("(empty)", Phone.wordRow(5, 0));
		Phone.press(Phone.FIRE);
		Phone.awaitWord(89);
		// Soft key 1 is -1 before any letter is typed; the right soft key then deletes the last
		// letter, NO becoming N.
		assertEquals(-1, Device.getSoftKey(1));
		Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
		assertEquals("NO", Phone.word());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("N", Phone.word());
		type(7);
		// N plus seven letters makes eight; the ninth is refused with string 463 on screen 58.
		Phone.press(Phone.FIRE);
		assertEquals(58, WordGame.currentScreen);
		assertEquals(Device.getString(463), Phone.wordRow(58, 0));
		Phone.press(Phone.FIRE, Phone.UP, Phone.LEFT);
		type(1);
		Phone.press(Phone.RIGHT);
		type(8);
		assertEquals("NOOOOOOO AAAAAAAA", Phone.word());
		Phone.press(Phone.FIRE);
		// Fire on the full phrase shows string 464 and keeps the phrase.
		assertEquals(Device.getString(464), Phone.wordRow(58, 0));
		Phone.press(Phone.FIRE);
		assertEquals("NOOOOOOO AAAAAAAA", Phone.word());
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(5);
		assertEquals("NOOOOOOO AAAAAAAA", Phone.wordRow(5, 0));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Device.readStore("GAME_SAVE")));
		// The first word's UTF string starts 1256 bytes into GAME_SAVE.
		in.skipBytes(1256);
		assertEquals("NOOOOOOO AAAAAAAA", in.readUTF());
	}

	@Test
	public void b_ownWordsPlayOnlyFilledSetsForWinBonusesOnly() throws Exception {
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
		Phone.awaitWord(4);
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals("a set without words is off", 4, WordGame.currentScreen);
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.awaitWord(14);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("NOOOOOOO AAAAAAAA", Phone.word());
		// N, O and A solve the word with no misses.
		Phone.guess("NOA");
		Phone.awaitWord(26);
		assertEquals(Device.getString(548), Phone.wordRow(26, 0));
		assertEquals(1, Device.getSoftKey(0));
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(27);
		assertEquals(Device.getString(580), Phone.wordRow(27, 0));
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(4);
		// The own-words win pays 40 coins and counts in modePlays[3], while gamesPlayed stays 0.
		assertEquals(40, Phone.get(DCLasso.class, null, "coinCount"));
		assertEquals(1, ((int[]) Phone.wg("modePlays"))[3]);
		assertEquals(0, Phone.wg("gamesPlayed"));
	}

	@Test
	public void c_fullSetEarnsAchievement8EmptyWordClearsItsSlotLossShowsNotSolved() throws Exception {
		// The arrays are changed in place, so slots 2 to 9 get code 1 and the word ZOO without
		// going through the editor.
		int[] codes = (int[]) Phone.wg("levelLetterCodes");
		String[] words = (String[]) Phone.wg("savedLevelWords");
		for (int i = 2; i < 10; i++) {
			codes[i] = 1;
			words[i] = "ZOO";
		}
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
		Phone.awaitWord(4);
		Phone.press(Phone.FIRE);
		Phone.awaitWord(5);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.awaitWord(89);
		// Typing one letter into slot 1 and saving completes the ten words and earns achievement
		// string 572.
		Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
		Phone.awaitWord(27);
		assertEquals(Device.getString(572), Phone.wordRow(27, 0));
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(5);
		assertEquals("N", Phone.wordRow(5, 1));
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.awaitWord(89);
		// Deleting the only letter and saving empties slot 1, whose code becomes -4.
		Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
		Phone.awaitWord(5);
		assertEquals("an empty word clears the slot", "(empty)", Phone.wordRow(5, 1));
		assertEquals(-4, codes[1]);
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
		Phone.awaitWord(4);
		Phone.press(Phone.FIRE);
		Phone.awaitWord(89);
		assertEquals("each save moved the set on to its next word", "ZOO", Phone.word());
		// ZOO contains none of A to F, so these six guesses are all misses and the word is lost
		// with string 549.
		Phone.guess("ABCDEF");
		Phone.awaitWord(26);
		assertEquals(Device.getString(549), Phone.wordRow(26, 0));
		Phone.press(Phone.LEFT_SOFT);
		Phone.awaitWord(4);
	}
}
