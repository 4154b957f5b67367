/*
 * Runs a letter-guessing word game. A word is shown as blanks above a grid of alphabet tiles, the
 * player slides a cursor over the tiles and picks letters, and each wrong pick lowers
 * savedWordsLeft from six and draws one more frame set. Nearly all state is static and shared, and
 * currentScreen acts as a state machine: updateGame and updateMenus advance it each frame,
 * handleGameKey and handleMenuKey change it on input, and paintGame draws whatever it selects.
 * startRound needs the fonts from loadLevelStep and the word from loadLevel before it can lay out
 * tiles and letters. Progress, statistics and achievements are read in the constructor and written
 * back one step per frame by saveNextStep, in the same field order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WordGame extends GameEngine {
	/**
	 * Current step of the incremental save. saveNextStep increments it before writing, so callers
	 * reset it to 0 to start at step 1, which creates the buffer; paintGame turns it into a
	 * progress percentage out of 18.
	 */
	private static int saveStepIndex;
	/**
	 * Screen entered once the save screen 110 has run all its steps; 26 also makes the save commit
	 * at step 16.
	 */
	private static int nextScreen;
	private static Image[] markerImages;
	private static Image[] cursorImages;
	private static Image[] tileImages;
	/**
	 * hintFrame is the animation frame (0 to 5) of the tile hint image, computed as hintTimer /
	 * 100 while hintState is 3.
	 */
	private static int hintFrame;
	/**
	 * Milliseconds left before a hint shows while hintState is 2, or milliseconds into the hint
	 * animation while it is 3; -1 means a pick just happened and the next arming counts as a new
	 * attempt.
	 */
	private static int hintTimer;
	private static int hintIndex;
	/**
	 * Hint machine: 0 off, 1 arm the wait, 2 counting down, 3 animating over tile hintIndex.
	 */
	private static int hintState;
	/**
	 * Counts how often the hint wait was armed after a pick; it sets the wait to 5000 ms doubled
	 * per attempt, and hints stop for the round on the third.
	 */
	private static int hintAttempts;
	/**
	 * Set by skipScore so the score panel shows its final page without the 1.5 s pauses.
	 */
	private static boolean fastForward;
	/**
	 * Step of the score tally on screen 26: 0 start, 1 next page, 2 count up, 3 wait on the delay,
	 * 4 finished with nothing left to count.
	 */
	private static int subState;
	/**
	 * The tally step that case 3 moves to once its delay runs out.
	 */
	private static int resumeState;
	/**
	 * Four bonus pools earned in the round, counted into cashScore page by page; pool i is
	 * announced with successIds[i].
	 */
	private static int[] bonusPoints;
	private static int pageIndex;
	private static String timeText;
	/**
	 * Tile whose marker drawMarker hides while its pick is being resolved; -1 when none.
	 */
	private static int lastPickedTile;
	/**
	 * Frame set slots freed by resetState; releaseFrame returns -1, so both read -1 once freed.
	 */
	private static int cachedImageB = -1;
	private static int cachedImageA = -1;
	/**
	 * Frame set slot for each lost life, filled in loadLevelStep; paintGame draws set i for the
	 * i-th life lost.
	 */
	private static int[] boardImageIds;
	/**
	 * Origin for the lost-life frames, copied from the computed drawing position at round start.
	 */
	private static int frameX;
	private static int frameY;
	private static String alphabetText;
	private static int alphabetLength;
	/**
	 * Characters the word editor accepts when a word is confirmed; the length stays -1 until
	 * startRound loads the string once.
	 */
	private static String hintAlphabet;
	private static int hintAlphabetLength = -1;
	private static String currentWord;
	/**
	 * Centre of each alphabet tile in board coordinates; scrollOffset is added at draw time.
	 */
	private static int[] tileX;
	private static int[] tileY;
	/**
	 * Centre of each letter slot of the word, filled by layoutLetters.
	 */
	private static int[] letterX;
	private static int[] letterY;
	private static int[] levelData;
	/**
	 * Per tile: 0 not picked, 1 picked and in the word, 2 picked and not in the word.
	 */
	private static int[] tileStates;
	/**
	 * True where a word letter is shown; positions whose letterIndex equals alphabetLength are
	 * drawn regardless.
	 */
	private static boolean[] letterLocked;
	/**
	 * Consecutive right picks in the current round; a wrong pick sets it to 0, and it selects the
	 * streak message from penaltyIds.
	 */
	private static int attemptCount;
	private static int resultMessageId;
	/**
	 * Milliseconds collected toward the next tally tick; one point moves every 75 ms.
	 */
	private static int countTimer;
	private static String[] alphabetLetters;
	private static String[] wordLetters;
	private static String[] savedWordLetters;
	/**
	 * Letter groups: any character of a group counts as the group's first character when matched
	 * to a tile.
	 */
	private static String letterGroupA;
	private static String[] groupAChars;
	private static String letterGroupB;
	private static String[] groupBChars;
	private static String letterGroupC;
	private static String[] groupCChars;
	private static String letterGroupD;
	private static String[] groupDChars;
	private static String letterGroupE;
	private static String[] groupEChars;
	/**
	 * Tile index for each word position, or alphabetLength when the character matches no tile and
	 * no group.
	 */
	private static int[] letterIndex;
	/**
	 * Used-word flags for the built-in lists, 200 words per group across five groups; loadLevel
	 * avoids flagged words until all in a band are used.
	 */
	private static boolean[] unlockedFlags;
	private static int levelIndex;
	/**
	 * Fifty custom words in five sets of ten, with levelLetterCodes -4 marking an empty slot and
	 * levelSlot holding the next slot to play per set (-1 means not chosen yet).
	 */
	private static String[] savedLevelWords;
	private static int[] levelSlot;
	private static int[] levelLetterCodes;
	/**
	 * 41 plays the custom words, 42 edits them, -1 otherwise.
	 */
	private static int mode;
	private static int levelSet;
	private static int levelOffset;
	private static int[] scoreList;
	private static Image[] playerImages;
	private static int playerFrame;
	private static int selectedTile;
	/**
	 * Word positions still to reveal one by one on screen 101, stepped through by revealIndex.
	 */
	private static int[] revealOrder;
	private static int revealIndex;
	/**
	 * Which of the two rounds of gameType 1 is running; levelWon and levelTime hold each round's
	 * result and seconds taken.
	 */
	private static int levelPart;
	private static boolean[] levelWon;
	private static int[] levelTime;
	/**
	 * Word band 0 to 2; loadLevel moves it up after every third straight win and down after every
	 * second straight loss.
	 */
	private static int difficulty;
	private static int streakRight;
	private static int streakWrong;
	/**
	 * Toggles between 0 and 1 while retryMode is set so that revealing a letter from the word
	 * passes screen 93 twice.
	 */
	private static int pressCount;
	private static int totalWins;
	/**
	 * Each trophy is returned by takeNewTrophy at most once; these flags are saved.
	 */
	private static boolean allDoneAwarded;
	private static boolean perfectAwarded;
	private static boolean bonusAwarded;
	public static BitmapFont wordFont;
	public static BitmapFont letterFont;
	private static int statsReturnScreen;
	private static int bestAttempts;
	private static int accuracy;
	private static int gamesPlayed;
	private static int winCount;
	private static int bestStreakRight;
	private static int bestStreakWrong;
	private static int firstPlayerWins;
	private static int secondPlayerWins;
	private static int[] levelWins;
	private static int[] modePlays;
	private static boolean[] achievementUnlocked;
	private static boolean[] achievementPending;
	/**
	 * Step of the achievement panel on screen 27: 0 evaluates, 1 shows the next pending one, 2
	 * waits for the player.
	 */
	private static int panelState;
	private static int achievementIndex;
	/**
	 * Category index of the last flawless classic win (-1 after a loss) and how many flawless wins
	 * in category order followed it.
	 */
	private static int lastLevelPlayed;
	private static int levelChainCount;
	/**
	 * paintGame redraws the board only while this is set; menu screens clear it when they cover
	 * the board.
	 */
	private static boolean repaintNeeded;
	private static Image[] dialogImages;
	private static Image[] accentImages;
	/**
	 * Points already counted onto the score panel during the tally.
	 */
	private int cashScore;
	private static int delayTimer;
	private static int elapsedMs;
	private static int timeElapsed;
	private static int timeLimit;
	/**
	 * Active screen id; ids below 86 index screens, the rest name board states handled directly in
	 * updateGame.
	 */
	public static int currentScreen;
	private static int previousScreen;
	private static int menuSelection;
	private static boolean[] levelStarted;
	private static boolean[] clearedMenuItems;
	/**
	 * -1 none, 0 classic, 1 two-round timed match, 2 timed single round, 3 custom words, 4 viewing
	 * scores from the main menu.
	 */
	private static int gameType;
	/**
	 * Lives left in the round, six when none are lost; 6 minus this is the number of frame sets
	 * drawn.
	 */
	private static int savedWordsLeft;
	private static int savedTile;
	/**
	 * Set when a letter was revealed from the word instead of picked, so the result path takes
	 * lives instead of awarding points.
	 */
	private static boolean retryMode = true;
	private static Image[] extraImages;
	/**
	 * True while enterRecall has swapped in its fixed word; the saved fields below hold the real
	 * round until exitRecall.
	 */
	private static boolean inRecall;
	/**
	 * True until the first exitRecall, so startRound enters the guided sequence on the very first
	 * round.
	 */
	private static boolean firstVisit;
	private static int totalScore;
	private static int savedLives;
	private static int savedSelectedTile;
	private static boolean[] savedLetterLocked;
	private static int[] savedLetterX;
	private static int[] savedLetterY;
	private static int[] savedLetterIndex;
	private static String savedWord;
	private static int[] savedTileStates;
	private static int savedBestAttempts;
	private static int savedAttemptCount;
	private static Menu[] screens;
	private static boolean helpShown;
	/**
	 * When true, arrow keys move the tile cursor; it is cleared while a pick is being resolved or
	 * the word is being edited.
	 */
	private static boolean cursorMoving;
	/**
	 * The sprite slides from cursorFrom to the selected tile over moveProgress 0 to 25; cursorDraw
	 * is the position drawn.
	 */
	private static int cursorDrawX;
	private static int cursorDrawY;
	private static int cursorFromX;
	private static int cursorFromY;
	private static int moveProgress;
	/**
	 * Scroll targets when the board is taller than the screen: show the tiles, show the word with
	 * the drawing, or centre the word for letter editing.
	 */
	private static int scrollBoardOffset;
	private static int scrollEditOffset;
	private static int scrollWordOffset;
	/**
	 * Current vertical shift added to all board drawing; advanceScroll moves it from scrollFrom
	 * toward scrollTarget over 250 ms.
	 */
	private static int scrollOffset;
	private static int scrollTarget;
	private static int scrollFrom;
	private static boolean scrollable;
	private static int scrollElapsed;
	/**
	 * Screens drawn as a menu over the board; updateGame hands them to updateMenus and
	 * handleGameKey to handleMenuKey.
	 */
	private static boolean[] overlayScreens;
	private static int tileWidth;
	private static int tileRowHeight;
	private static int letterWidth;
	private static int letterRowHeight;
	private static int tilesPerRow;
	private static int lettersPerRow;
	private static int tileRows;
	private static int letterRows;
	private static int tileAreaHeight;
	private static int letterAreaHeight;
	private static int tileAreaWidth;
	private static int letterAreaWidth;
	private static int boardX;
	private static int boardY;
	private static int boardWidth;
	private static int boardHeight;
	private static int gallowsY;
	private static int gallowsX;
	private static int wordTop;
	private static int wordLeft;
	private static int tilesTop;
	private static int tilesLeft;
	private static int layoutGap;
	/**
	 * Banner text drawn centre screen for 1250 ms; messageId is the string id and each character
	 * keeps its own x and y.
	 */
	private static boolean messageVisible;
	private static int messageY;
	private static int messageX;
	private static int[] messageCharState;
	private static int messageHeight;
	private static int messageDuration;
	private static int messageElapsed;
	private static int messageId;
	private static int[] messageCharX;
	private static int[] messageCharY;
	private static int messageLength;
	/**
	 * Set by the skip command or key 5 to end the banner early.
	 */
	private static boolean messageSkip;
	private static int[] scoreNameIds;
	private static int[] successIds;
	private static int[] failIds;
	private static int[] penaltyIds;
	private static int[] achievementTitleIds;
	private static int[] achievementTextIds;
	/**
	 * While set, loadMenuStep steps 1 to 17 write the save.
	 */
	private static boolean pendingExit;
	/**
	 * Index of the first word position on the second row, or the word length when it fits on one.
	 */
	private static int wrapIndex;
	/**
	 * Screen to return to when the quit confirmation on screen 30 is cancelled.
	 */
	private static int returnToScreen;
	/**
	 * Frame sets: per slot the images, the raw 6-byte records, the frame count of each sequence
	 * and the record stride between sequences.
	 */
	private static Image[][] frameImages;
	private static int[] frameSetIds;
	private static byte[][] frameData;
	private static int[][] frameCounts;
	private static int[] frameStride;
	private static int frameSetCount;
	/**
	 * Fixed pool of animations; a slot with animFrame -1 is free, animLoop 1 restarts at the end,
	 * animScrolls follows scrollOffset.
	 */
	private static int[] animSet;
	private static int[] animSequence;
	private static int[] animFrame;
	private static int[] animTime;
	private static int[] animX;
	private static int[] animY;
	public static int[] animActive;
	public static int[] animLoop;
	public static boolean[] animScrolls;
	private static int animCapacity;
	private static boolean animsUpdated;
	/**
	 * Buffer for the save being built across saveStep calls, released at step 17.
	 */
	private static ByteArrayOutputStream saveBuffer;
	private static DataOutputStream saveOutput;

	/**
	 * Allocates the screen table and image arrays, then loads or resets saved progress;
	 * loadSaveData needs dialogImages already present only through unshown engine calls, and
	 * gameType -1 means no game chosen.
	 */
	public WordGame() {
		screens = new Menu[86];
		dialogImages = new Image[21];
		accentImages = new Image[3];
		levelWon = new boolean[2];
		levelTime = new int[2];
		loadSaveData();
		gameType = -1;
	}

	public final void startRound() {
		// The end-game item is offered during classic, timed and match play and when playing
		// custom words, but not in the editor.
		showBackButton(
				gameType == 0 || gameType == 1 || (gameType == 3 && mode == 41) || gameType == 2);
		Device.clearCommands();

		// Built once; indexes up to 110 are valid so every board state id can be looked up without
		// bounds trouble.
		if (overlayScreens == null) {
			overlayScreens = new boolean[111];
			overlayScreens[59] = true;
			overlayScreens[7] = true;
			overlayScreens[9] = true;
			overlayScreens[10] = true;
			overlayScreens[11] = true;
			overlayScreens[13] = true;
			overlayScreens[14] = true;
			overlayScreens[15] = true;
			overlayScreens[17] = true;
			overlayScreens[19] = true;
			overlayScreens[21] = true;
			overlayScreens[23] = true;
			overlayScreens[24] = true;
			overlayScreens[58] = true;
			overlayScreens[83] = true;
			overlayScreens[28] = true;
			overlayScreens[29] = true;
			overlayScreens[27] = true;
			overlayScreens[26] = true;
			overlayScreens[30] = true;
		}
		// Created lazily because resetState nulls them after a game.
		if (successIds == null) {
			successIds = new int[4];
			successIds[0] = 550;
			successIds[1] = 551;
			successIds[2] = 552;
			successIds[3] = 553;
		}
		if (failIds == null) {
			failIds = new int[7];
			failIds[0] = 549;
			failIds[1] = 554;
			failIds[2] = 555;
			failIds[3] = 556;
			failIds[4] = 557;
			failIds[5] = 558;
			failIds[6] = 559;
		}
		if (penaltyIds == null) {
			penaltyIds = new int[5];
			penaltyIds[0] = 483;
			penaltyIds[1] = 484;
			penaltyIds[2] = 485;
			penaltyIds[3] = 486;
			penaltyIds[4] = 487;
		}
		cursorMoving = true;
		playerFrame = 0;
		// Order matters: computeLayout reads the alphabet and word and sets tilesTop and wordTop,
		// resetWordState builds the letter arrays and positions from that, and setupTiles places
		// tiles with the same layout.
		computeLayout();
		resetWordState();
		setupTiles();

		// In the two-round match the intro screen for the current round comes first; otherwise
		// play starts on the board with the tiles scrolled into view.
		if (gameType == 1) {
			setupSelectScreen();
			currentScreen = 28;
			screens[28].show();
		} else {
			currentScreen = 89;
			scrollTarget = scrollBoardOffset;
		}
		setupMenuScreen();
		// Six lives per round; the 60000 ms limit is only counted down in updateGame for gameType
		// 1 and 2.
		savedWordsLeft = 6;
		timeElapsed = 0;
		if (gameType == 2) timeLimit = 60000;
		else if (gameType == 1) timeLimit = 60000;
		moveProgress = 0;
		// The cursor starts on the middle tile, for example tile 13 of 26, with from and draw
		// positions equal so it does not slide.
		selectedTile = alphabetLength >> 1;
		cursorDrawX = tileX[selectedTile];
		cursorDrawY = tileY[selectedTile];
		cursorFromX = cursorDrawX;
		cursorFromY = cursorDrawY;
		tileStates = new int[alphabetLength];
		for (int i = 0; i < alphabetLength; i++) {
			tileStates[i] = 0;
		}
		letterLocked = new boolean[currentWord.length()];
		letterX = new int[currentWord.length()];
		letterY = new int[currentWord.length()];
		inRecall = false;
		// The editor shows every letter and offers delete only when the word is not empty.
		if (mode == 42) {
			if (hintAlphabetLength == -1) {
				hintAlphabet = Device.getString(474);
				hintAlphabetLength = hintAlphabet.length();
			}
			if (currentWord.length() > 0) {
				Device.setCommand(8, 3);
			}
			Device.setCommand(10, 1);
			for (int i = 0; i < currentWord.length(); i++) {
				letterLocked[i] = true;
			}
			layoutLetters();
		} else {
			// The two-round match sets its commands when its intro screen is dismissed instead.
			if (gameType != 1) {
				Device.setCommand(9, 0);
				Device.setCommand(27, 0);
			}
			cashScore = 0;
			if (bonusPoints == null) {
				bonusPoints = new int[4];
			}
			for (int i = 0; i < 4; i++) {
				bonusPoints[i] = 0;
			}
			for (int i = 0; i < currentWord.length(); i++) {
				letterLocked[i] = false;
			}
			letterIndex = new int[currentWord.length()];
			// Each word position is matched to its tile by a linear scan; a miss leaves j equal to
			// alphabetLength, and the letter groups are then tried so a variant character maps to
			// its base tile.
			for (int i = 0; i < currentWord.length(); i++) {
				int j;
				for (j = 0; j < alphabetLength && wordLetters[i].compareTo(alphabetLetters[j]) != 0; j++) {
				}
				letterIndex[i] = j;
				if (j >= alphabetLength && isLetterInGroups(i)) {
					letterIndex[i] = findGroupLetterIndex(i);
				}
			}
			layoutLetters();
			retryMode = false;
			pressCount = 0;
			attemptCount = 0;
			delayTimer = 0;
			lastPickedTile = -1;
			elapsedMs = 0;
			frameX = gallowsX;
			frameY = gallowsY;

			// Hints run only at difficulty 0 and 1; starting at state 1 with both counters -1
			// makes the first wait 5000 ms.
			if (difficulty < 2) {
				hintState = 1;
				hintTimer = -1;
				hintIndex = -1;
				hintAttempts = -1;
			} else {
				hintState = 0;
			}
			// On the first round the guided sequence replaces play until exitRecall restores it.
			if (firstVisit) {
				enterRecall();
			}
		}
		attemptCount = 0;
		messageVisible = false;
		// Pending achievements are evaluated fresh each round on screen 27.
		if (achievementPending == null) {
			achievementPending = new boolean[20];
		}
		for (int i = 0; i < 20; i++) {
			achievementPending[i] = false;
		}
		// Frees every animation slot, including looping ones, so lost-life frames from the last
		// round disappear.
		resetAnimations(true);
		repaintNeeded = true;
	}

	/**
	 * Chooses the screen shown when play is left for the menu: score list after classic or timed
	 * play, category list for the match, set list or saved words for custom play, else the main
	 * menu.
	 */
	public final void buildPauseMenu() {
		super.buildPauseMenu();

		if (gameType != 0 && gameType != 2) {
			if (gameType == 1) currentScreen = 2;
			else if (gameType == 3) {
				if (mode == 41) {
					updateLevelSelect();
					currentScreen = 4;
				} else if (mode == 42) {
					showSavedWords();
				}
			} else {
				currentScreen = 1;
			}
			screens[currentScreen].show();
		} else {
			showWordList();
		}
	}

	private static void computeLayout() {
		// Tile and word rows get a gap of a third of the font height, at least 2 pixels.
		tileRowHeight = letterFont.getHeight() - 2;
		int rowGap = Math.max(2, letterFont.getHeight() / 3);
		tileRowHeight += rowGap;
		letterRowHeight = wordFont.getHeight();
		letterRowHeight += Math.max(2, wordFont.getHeight() / 3);
		// The board is at most 110 wide and centred, so boardX is centre minus 55 even on wider
		// screens.
		boardWidth = Math.min(Device.getWidth(), 110);
		boardHeight = 132;
		boardX = (Device.getWidth() >> 1) - 55;
		boardY = (Device.getHeight() >> 1) - 59;
		tileWidth = 0;
		letterWidth = 0;
		alphabetText = Device.getString(473);
		// In the editor extra characters join the alphabet; updateGame treats the last tile as the
		// word separator key.
		if (mode == 42) alphabetText = alphabetText + Device.getString(480);
		alphabetLength = alphabetText.length();
		alphabetLetters = null;
		alphabetLetters = new String[alphabetLength];
		// Letters are kept as one-character strings so they can be compared with compareTo and
		// drawn directly.
		for (int i = 0; i < alphabetLength; i++) {
			alphabetLetters[i] = alphabetText.substring(i, i + 1);
		}
		letterGroupA = Device.getString(475);
		groupAChars = new String[letterGroupA.length()];
		for (int i = 0; i < letterGroupA.length(); i++) {
			groupAChars[i] = letterGroupA.substring(i, i + 1);
		}
		letterGroupB = Device.getString(476);
		groupBChars = new String[letterGroupB.length()];
		for (int i = 0; i < letterGroupB.length(); i++) {
			groupBChars[i] = letterGroupB.substring(i, i + 1);
		}
		letterGroupC = Device.getString(477);
		groupCChars = new String[letterGroupC.length()];
		for (int i = 0; i < letterGroupC.length(); i++) {
			groupCChars[i] = letterGroupC.substring(i, i + 1);
		}
		letterGroupD = Device.getString(478);
		groupDChars = new String[letterGroupD.length()];
		for (int i = 0; i < letterGroupD.length(); i++) {
			groupDChars[i] = letterGroupD.substring(i, i + 1);
		}
		letterGroupE = Device.getString(479);
		groupEChars = new String[letterGroupE.length()];
		for (int i = 0; i < letterGroupE.length(); i++) {
			groupEChars[i] = letterGroupE.substring(i, i + 1);
		}
		wordLetters = null;
		wordLetters = new String[currentWord.length()];
		for (int i = 0; i < currentWord.length(); i++) {
			wordLetters[i] = currentWord.substring(i, i + 1);
		}
		// Cell width comes from the widest glyph of the alphabet in each font.
		for (int i = 0; i < alphabetLength; i++) {
			tileWidth = Math.max(tileWidth, letterFont.getWidth(alphabetLetters[i]));
			letterWidth = Math.max(letterWidth, wordFont.getWidth(alphabetLetters[i]));
		}
		// Rows are balanced: with a 110 board and 9-pixel glyphs, 12 fit per row, so 26 letters
		// need 3 rows; 26 over 3 rounds up to 9 per row and tileWidth becomes 110 / 9 = 12, an
		// area of 108 starting one pixel in.
		tilesPerRow = boardWidth / tileWidth;
		tileRows = alphabetLength / tilesPerRow;
		if (alphabetLength % tilesPerRow > 0) tileRows++;
		tilesPerRow = alphabetLength / tileRows;
		if (alphabetLength % tileRows > 0) tilesPerRow++;
		tileWidth = boardWidth / tilesPerRow;
		tileAreaWidth = tileWidth * tilesPerRow;
		tileAreaHeight = tileRowHeight * tileRows;
		tileAreaHeight += rowGap;
		tilesLeft = boardX + (boardWidth - tileAreaWidth >> 1);
		// The word uses two rows of eight cells; cells are widened by half when eight such cells
		// fit the board or the screen, for example 8 pixels becoming 12 since 96 < 110.
		lettersPerRow = 8;
		if ((letterWidth + (letterWidth >> 1)) * lettersPerRow < boardWidth
				|| (letterWidth + (letterWidth >> 1)) * lettersPerRow < Device.getWidth()) {
			letterWidth += letterWidth >> 1;
		}
		letterRows = 2;
		letterAreaWidth = letterWidth * lettersPerRow;
		letterAreaHeight = letterRowHeight * letterRows;
		wordLeft = boardX + (boardWidth - letterAreaWidth >> 1);
		// The drawing area is 60 pixels wide, centred then shifted 10 to the right.
		gallowsX = boardX + (boardWidth - 60 >> 1) + 10;
		// Tiles, word rows and the 60-pixel drawing must fit in 132 pixels on a screen at least
		// that tall; otherwise the board grows to the content height, is anchored to the screen
		// bottom and becomes scrollable.
		int contentHeight = tileAreaHeight + letterAreaHeight + 60;
		if (132 <= Device.getHeight() && 132 >= contentHeight) {
			scrollable = false;
		} else {
			boardHeight = Math.max(boardHeight, contentHeight);
			boardY = Device.getHeight() - boardHeight;
			scrollable = true;
			// Shifting by -boardY brings the board top to the screen top; scrollBoardOffset lifts
			// the board bottom above the command bar when it would be hidden.
			scrollWordOffset = -boardY;
			if ((boardY + boardHeight) > (Device.getHeight() - Device.getBarHeight())) {
				scrollBoardOffset = -((boardY + boardHeight) - (Device.getHeight() - Device.getBarHeight()));
			} else {
				scrollBoardOffset = -((boardY + boardHeight) - Device.getHeight());
			}
			scrollOffset = scrollWordOffset;
			scrollTarget = scrollOffset;
			// Always true inside this branch; the in-game menu is rebuilt so it gains the scroll
			// toggle.
			if (scrollable) {
				setupMenuScreen();
			}
		}
		// The free height is split into quarter gaps and the parts stack from the bottom: tiles,
		// gap, word, gap, drawing. With a 132 board and 112 of content the gap is 5.
		layoutGap = boardHeight - contentHeight >> 2;
		tilesTop = boardY + boardHeight - layoutGap - tileAreaHeight;
		wordTop = tilesTop - layoutGap - letterAreaHeight;
		gallowsY = wordTop - layoutGap - 60 + 3;
		if (scrollable) {
			// Shifts bind looser than addition, so this is (2 * wordTop + letterAreaHeight) / 2,
			// the middle of the word rows.
			int wordCenter = wordTop + wordTop + letterAreaHeight >> 1;
			scrollEditOffset = -wordCenter + (Device.getHeight() >> 1);
		}
	}

	private static void setupTiles() {
		// Tiles fill rows left to right; tile 10 with 9 per row lands in column 1 of row 1 at
		// tilesLeft + tileWidth + tileWidth / 2.
		tileX = new int[alphabetLength];
		tileY = new int[alphabetLength];
		for (int i = 0; i < alphabetLength; i++) {
			tileX[i] = tilesLeft;
			tileX[i] += tileWidth * (i % tilesPerRow);
			tileX[i] += tileWidth >> 1;
			tileY[i] = tilesTop;
			tileY[i] += tileRowHeight * (i / tilesPerRow);
			tileY[i] += tileRowHeight >> 1;
		}
	}

	/**
	 * Rebuilds every per-letter array for currentWord with all letters shown; the editor calls it
	 * after each change and startRound before it hides letters again.
	 */
	private static void resetWordState() {
		letterLocked = null;
		letterX = null;
		letterY = null;
		wordLetters = null;
		letterIndex = null;
		letterLocked = new boolean[currentWord.length()];
		letterX = new int[currentWord.length()];
		letterY = new int[currentWord.length()];
		wordLetters = new String[currentWord.length()];
		letterIndex = new int[currentWord.length()];
		for (int i = 0; i < currentWord.length(); i++) {
			letterLocked[i] = true;
			wordLetters[i] = currentWord.substring(i, i + 1);
			int j;
			for (j = 0; j < alphabetLength && wordLetters[i].compareTo(alphabetLetters[j]) != 0; j++) {
			}
			letterIndex[i] = j;
			if (j >= alphabetLength && isLetterInGroups(i)) {
				letterIndex[i] = findGroupLetterIndex(i);
			}
		}
		layoutLetters();
	}

	private static void layoutLetters() {
		// A word longer than eight cells breaks at a space. For TIGER SHARK the scan stops at
		// index 5, the first row holds TIGER starting 1.5 cells in, and the second row starts with
		// the space; the +1 in secondRowX centres SHARK as a five-letter row.
		wrapIndex = lettersPerRow;
		int initialWordY = wordTop;
		if (letterIndex != null && letterIndex.length > wrapIndex) {
			// the second row starts at the last space within the first row
			while ((currentWord.substring(wrapIndex, wrapIndex + 1)).compareTo(" ") != 0) {
				if (wrapIndex > 1) {
					wrapIndex--;
				}
			}
		} else {
			// A one-row word is moved down half a row so it sits between the two row positions.
			wrapIndex = currentWord.length();
			initialWordY += letterRowHeight >> 1;
		}
		int left = wordLeft;
		int initialWordX = left + ((lettersPerRow - wrapIndex) * letterWidth >> 1);
		int secondRowX = left + ((lettersPerRow - (currentWord.length() - wrapIndex + 1)) * letterWidth >> 1);
		for (int i = 0; i < currentWord.length(); i++) {
			letterY[i] = initialWordY;
			if (i < wrapIndex) {
				letterX[i] = initialWordX;
				letterX[i] += letterWidth * (i % wrapIndex);
				letterY[i] = initialWordY;
			} else {
				letterX[i] = secondRowX;
				letterX[i] += letterWidth * (i - wrapIndex);
				letterY[i] += letterRowHeight;
			}
			// Positions are cell centres, matching the centred text anchor used when drawing.
			letterX[i] += letterWidth >> 1;
			letterY[i] += letterRowHeight >> 1;
		}
	}

	/**
	 * Drops per-game resources when leaving a game; releaseFrame returns -1 so the cached slot ids
	 * are reset by the same call that frees them.
	 */
	public final void resetState() {
		gameType = -1;
		resetAnimations(true);
		successIds = null;
		failIds = null;
		penaltyIds = null;
		levelData = null;
		extraImages = null;
		playerImages = null;
		markerImages = null;
		cursorImages = null;
		playerImages = null;
		revealOrder = null;
		bonusPoints = null;
		cachedImageA = releaseFrame(cachedImageA);
		cachedImageB = releaseFrame(cachedImageB);
		if (boardImageIds != null) {
			for (int i = 0; i < boardImageIds.length; i++) {
				releaseFrame(boardImageIds[i]);
			}
			boardImageIds = null;
		}
		tileImages = null;
		letterIndex = null;
	}

	/**
	 * Each offset loads one resource or allocates one array, so loading can be spread over calls;
	 * offsets without a branch do nothing. Arrays are allocated at 19 and 20 before 27 and 32 fill
	 * them, and frame sets are created at 43 before 44 to 53 fill their first images. The null
	 * checks keep images already loaded across rounds.
	 */
	public final void loadLevelStep(int offset) {
		if (offset == 8) {
			if (playerImages == null) {
				playerImages = new Image[2];
			}
			if (playerImages[0] == null) {
				playerImages[0] = Device.loadImage(65556);
			}
		} else if (offset == 11) {
			// Picks currentWord for the chosen category or custom slot; startRound depends on it.
			loadLevel();
		} else if (offset == 12) {
			Device.loadImage(-1);
			Device.loadImage(-1);
			Font font = Font.getFont(32, 0, 8);
			// An IOException ends this step and leaves the fonts as they were.
			try {
				Device.openStream(-1);
				wordFont = new BitmapFont(font);
				Device.openStream(-1);
				letterFont = new BitmapFont(font);
				return;
			} catch (IOException e) {
				return;
			}
		} else if (offset == 13) {
			if (tileImages == null) {
				tileImages = new Image[6];
			}
			if (tileImages[0] == null) {
				tileImages[0] = Device.loadImage(65559);
			}
		} else if (offset == 14) {
			if (tileImages[1] == null) {
				tileImages[1] = Device.loadImage(65560);
			}
		} else if (offset == 15) {
			if (tileImages[2] == null) {
				tileImages[2] = Device.loadImage(65561);
			}
		} else if (offset == 16) {
			if (tileImages[3] == null) {
				tileImages[3] = Device.loadImage(65562);
			}
		} else if (offset == 17) {
			if (tileImages[4] == null) {
				tileImages[4] = Device.loadImage(65563);
			}
		} else if (offset == 18) {
			if (tileImages[5] == null) {
				tileImages[5] = Device.loadImage(65564);
			}
		} else if (offset == 19) {
			if (cursorImages == null) {
				cursorImages = new Image[7];
			}
		} else if (offset == 20) {
			if (markerImages == null) {
				markerImages = new Image[5];
			}
		} else if (offset == 27) {
			if (cursorImages[6] == null) {
				cursorImages[6] = Device.loadImage(65558);
			}
		} else if (offset == 32) {
			if (markerImages[4] == null) {
				markerImages[4] = Device.loadImage(65557);
			}
		} else if (offset == 33) {
			allocateExtraImages();
		} else if (offset == 34) {
			return;
		} else if (offset == 43) {
			if (boardImageIds == null) {
				boardImageIds = new int[6];
			}
			// loadFrameSet returns the existing slot when the resource is already cached, so later
			// rounds reuse the same slots.
			boardImageIds[0] = loadFrameSet(65536);

			boardImageIds[1] = loadFrameSet(65537);

			boardImageIds[2] = loadFrameSet(65538);

			boardImageIds[3] = loadFrameSet(65539);

			boardImageIds[4] = loadFrameSet(65540);

			boardImageIds[5] = loadFrameSet(65541);
		} else if (offset == 44) {
			if (frameImages[boardImageIds[0]][0] == null) {
				frameImages[boardImageIds[0]][0] = Device.loadImage(65546);
			}
		} else if (offset == 45) {
			if (frameImages[boardImageIds[1]][0] == null) {
				frameImages[boardImageIds[1]][0] = Device.loadImage(65547);
			}
		} else if (offset == 46) {
			if (frameImages[boardImageIds[1]][1] == null) {
				frameImages[boardImageIds[1]][1] = Device.loadImage(65548);
			}
		} else if (offset == 47) {
			if (frameImages[boardImageIds[1]][2] == null) {
				frameImages[boardImageIds[1]][2] = Device.loadImage(65549);
			}
		} else if (offset == 48) {
			if (frameImages[boardImageIds[1]][3] == null) {
				frameImages[boardImageIds[1]][3] = Device.loadImage(65550);
			}
		} else if (offset == 49) {
			if (frameImages[boardImageIds[1]][4] == null) {
				frameImages[boardImageIds[1]][4] = Device.loadImage(65551);
			}
		} else if (offset == 50) {
			if (frameImages[boardImageIds[2]][0] == null) {
				frameImages[boardImageIds[2]][0] = Device.loadImage(65552);
			}
		} else if (offset == 51) {
			if (frameImages[boardImageIds[3]][0] == null) {
				frameImages[boardImageIds[3]][0] = Device.loadImage(65553);
			}
		} else if (offset == 52) {
			if (frameImages[boardImageIds[4]][0] == null) {
				frameImages[boardImageIds[4]][0] = Device.loadImage(65554);
			}
		} else if (offset == 53) {
			if (frameImages[boardImageIds[5]][0] == null) {
				frameImages[boardImageIds[5]][0] = Device.loadImage(65555);
			}
		} else if (offset == 64) {
			return;
		} else if (offset == 65) {
			currentScreen = 89;
		}
	}

	/**
	 * A one-element array is kept only as a marker that the step ran.
	 */
	private static void allocateExtraImages() {
		if (extraImages == null) {
			extraImages = new Image[1];
		}
	}

	private static void loadLevel() {
		try {
			// Categories arrive as menu actions 35 to 40, so the category offset is 0 to 5 blocks
			// of ten; custom play always sets menuSelection to 35.
			int setOffset = (menuSelection - 35) * 10;
			// Custom play: the first time a set is played, its slot becomes the first non-empty
			// one. For set 2 with slots 20 and 21 empty and 22 filled, levelSlot[2] becomes 2 and
			// the word index is 22.
			if (mode == 41) {
				int slot = levelSet + (menuSelection - 35);
				int setBase = levelSet * 10;
				if (levelSlot[slot] == -1) {
					int i;
					for (i = 0; i < 10 && levelLetterCodes[setBase + setOffset + i] == -4; i++) {
					}
					levelSlot[slot] = i;
				}
				levelIndex = setBase + setOffset + levelSlot[slot];
				currentWord = savedLevelWords[levelIndex];
			} else {
				// Built-in lists: the stream is read int by int until the group's start marker,
				// then 199 more ints give 200 string ids. Action 40 picks one of the five
				// categories at random.
				DataInputStream is = Device.openStream(131274);
				int actualLevel0;
				if (menuSelection == 40) actualLevel0 = randomIndex(5) + 35;
				else actualLevel0 = menuSelection;
				int wordIndex;
				int group;
				switch (actualLevel0) {
				case 35:
					wordIndex = 606;
					group = 0;
					break;
				case 36:
					wordIndex = 1267;
					group = 1;
					break;
				case 37:
					wordIndex = 202;
					group = 2;
					break;
				case 38:
					wordIndex = 2;
					group = 3;
					break;
				case 39:
					wordIndex = 806;
					group = 4;
					break;
				default:
					wordIndex = 2;
					group = 3;
					break;
				}
				levelData = new int[200];
				// Reaching the end of the stream without the marker throws, which ends loading
				// with currentWord unchanged.
				while (is.readInt() != wordIndex) {
				}
				levelData[0] = wordIndex;
				for (int i = 1; i < 200; i++) {
					levelData[i] = is.readInt();
				}
				is.close();
				// The editor opens the chosen slot, empty when its code is -4.
				if (mode == 42) {
					levelIndex = (levelSet * 10) + setOffset + levelOffset;
					currentWord = (levelLetterCodes[levelIndex] == -4) ? ""
							: savedLevelWords[levelIndex];
				} else {
					// In classic and timed play the first word of a category not yet won is always
					// its first word; every other case draws a random word.
					if (gameType != 0 && gameType != 2
							|| levelStarted[menuSelection - 35]) {
						int idxLength = 0;
						int min = 0;
						// Every third straight win raises the band and every second straight loss
						// lowers it, for example a streak of 3 wins at band 0 moves to band 1.
						if (streakRight > 0 && (streakRight % 3) == 0
								&& difficulty < 2) {
							if (difficulty == 0) difficulty = 1;
							else if (difficulty == 1) difficulty = 2;
						}
						if (streakWrong > 0 && (streakWrong % 2) == 0
								&& difficulty > 0) {
							if (difficulty == 2) difficulty = 1;
							else if (difficulty == 1) difficulty = 0;
						}
						// Bands within a group's 200 words: 0 uses 0 to 49, 1 uses 50 to 149, 2
						// uses 150 to 199.
						if (difficulty == 0) {
							idxLength = 50;
							min = 0;
						} else if (difficulty == 1) {
							idxLength = 100;
							min = 50;
						} else if (difficulty == 2) {
							idxLength = 50;
							min = 150;
						}
						int base = group * 200 + min;
						int[] indices = new int[idxLength];
						int found = 0;
						// the second pass clears the used flags when every word was used
						for (int k = 0; found == 0 && k < 2; k++) {
							for (int i = 0; i < idxLength; i++) {
								int word = base + i;
								if (k == 1)
									unlockedFlags[word] = false;
								if (!unlockedFlags[word]) {
									indices[found++] = i;
								}
							}
						}
						// The pick is relative to the band, so min is added back before the string
						// lookup, then group * 200 makes it the global index that screen 103 marks
						// as used.
						levelIndex = indices[randomIndex(found)];
						levelIndex += min;
					} else {
						levelIndex = 0;
					}
					currentWord = Device.getString(levelData[levelIndex]);
					levelIndex += group * 200;
					levelData = null;
				}
			}
			// Applied to both built-in and custom words so tile matching is case-free and edge
			// spaces never form letter slots.
			currentWord = currentWord.toUpperCase();
			currentWord = currentWord.trim();
		} catch (Exception e) {
		}
	}

	/**
	 * Remainder of the engine's random number; bound must be positive, since a zero bound throws
	 * ArithmeticException.
	 */
	private static int randomIndex(int bound) {
		return (nextRandom() % bound);
	}

	/**
	 * Clearing helpShown lets loadMenuStep rebuild the menu images and screens on the next pass.
	 */
	public final void restart() {
		super.restart();
		helpShown = false;
	}

	public final void loadMenuStep(int idx) {
		// Steps 1 to 17 double as save steps while pendingExit is set; the last one ends the save.
		if (idx > 0 && idx < 18) {
			if (pendingExit) {
				saveStep(false, idx);
				if (idx == 17) {
					pendingExit = false;
					return;
				}
			}
		} else if (helpShown) {
			return;
		} else if (idx == 18) {
			// The main menu entries and dialog images are loaded before initMenuScreen steps 70 to
			// 95, which embed them in the screens.
			Device.addMenuItem(27, 421, Device.loadImage(65545), 0);
			Device.addMenuItem(10000, 563, null, 3);
			if (dialogImages[0] == null) {
				dialogImages[0] = Device.loadImage(65571);
			}
		} else if (idx == 19) {
			if (dialogImages[1] == null) {
				dialogImages[1] = Device.loadImage(65570);
			}
		} else if (idx == 20) {
			if (dialogImages[2] == null) {
				dialogImages[2] = Device.loadImage(65572);
			}
		} else if (idx == 21) {
			if (dialogImages[7] == null) {
				dialogImages[7] = Device.loadImage(65565);
			}
		} else if (idx == 22) {
			if (dialogImages[6] == null) {
				dialogImages[6] = Device.loadImage(65566);
			}
		} else if (idx == 23) {
			if (dialogImages[4] == null) {
				dialogImages[4] = Device.loadImage(65567);
			}
		} else if (idx == 24) {
			if (dialogImages[3] == null) {
				dialogImages[3] = Device.loadImage(65568);
			}
		} else if (idx == 25) {
			if (dialogImages[5] == null) {
				dialogImages[5] = Device.loadImage(65569);
			}
		} else if (idx == 26) {
			if (dialogImages[8] == null) {
				dialogImages[8] = Device.loadImage(65585);
			}
		} else if (idx == 27) {
			if (dialogImages[9] == null) {
				dialogImages[9] = Device.loadImage(65573);
			}
		} else if (idx == 28) {
			if (dialogImages[10] == null) {
				dialogImages[10] = Device.loadImage(65574);
			}
		} else if (idx == 29) {
			if (dialogImages[11] == null) {
				dialogImages[11] = Device.loadImage(65575);
			}
		} else if (idx == 30) {
			if (dialogImages[12] == null) {
				dialogImages[12] = Device.loadImage(65576);
			}
		} else if (idx == 31) {
			if (dialogImages[13] == null) {
				dialogImages[13] = Device.loadImage(65577);
			}
		} else if (idx == 32) {
			if (dialogImages[14] == null) {
				dialogImages[14] = Device.loadImage(65578);
			}
		} else if (idx == 33) {
			if (dialogImages[15] == null) {
				dialogImages[15] = Device.loadImage(65579);
			}
		} else if (idx == 34) {
			if (dialogImages[16] == null) {
				dialogImages[16] = Device.loadImage(65580);
			}
		} else if (idx == 35) {
			if (dialogImages[17] == null) {
				dialogImages[17] = Device.loadImage(65581);
			}
		} else if (idx == 36) {
			if (dialogImages[18] == null) {
				dialogImages[18] = Device.loadImage(65582);
			}
		} else if (idx == 37) {
			if (dialogImages[19] == null) {
				dialogImages[19] = Device.loadImage(65583);
			}
		} else if (idx == 38) {
			if (dialogImages[20] == null) {
				dialogImages[20] = Device.loadImage(65584);
			}
		} else if (idx == 42) {
			// Sets up 15 frame set slots and 15 animation slots; every later frame set load
			// depends on it.
			initImageCache(15, 15);
		} else if (idx == 67) {
			if (accentImages[0] == null) {
				accentImages[0] = Device.loadImage(65586);
			}
		} else if (idx == 68) {
			if (accentImages[1] == null) {
				accentImages[1] = Device.loadImage(65587);
			}
		} else if (idx == 69) {
			if (accentImages[2] == null) {
				accentImages[2] = Device.loadImage(65588);
			}
		} else if (idx > 69 && idx < 96) {
			initMenuScreen(idx);
		}
	}

	/**
	 * Moves scrollOffset linearly toward scrollTarget over 250 ms; going from 0 to -60, after 100
	 * ms it is -24. Once there, the timer resets and the current offset becomes the next start
	 * point.
	 */
	private static void advanceScroll(int dx) {
		if (scrollable) {
			if (scrollOffset != scrollTarget) {
				scrollElapsed += dx;
				scrollElapsed = Math.min(scrollElapsed, 250);
				scrollOffset = scrollFrom + (((scrollTarget - scrollFrom) * scrollElapsed) / 250);
				repaintNeeded = true;
			} else {
				scrollElapsed = 0;
				scrollFrom = scrollOffset;
			}
		}
	}

	/**
	 * A result of 1 from the engine outside the main menu opens the quit confirmation on screen 30
	 * instead; confirming sets screen 31, which the next call turns into a return to the main
	 * menu.
	 */
	public final int update(int delta) {
		int result = super.update(delta);
		if (currentScreen != 1 && result == 1) {
			returnToScreen = currentScreen;
			currentScreen = 30;
			screens[currentScreen].show();
			state = 4;
			result = 0;
		} else if (currentScreen == 31) {
			currentScreen = 1;
			state = 2;
			result = 1;
		}
		return result;
	}

	/**
	 * One frame of board logic, dispatched on currentScreen; screens 26 and 29 only run menus and
	 * animations. Always returns 0.
	 */
	public final int updateGame(int dx) {
		// Reset so updateAnims runs at most once per frame, either from screen 96 with
		// ignoreLooping or from the general call at the end.
		animsUpdated = false;
		advanceScroll(dx);
		// moveProgress counts milliseconds while the drawn cursor has not reached the selected
		// tile; drawPlayer clamps it to 25.
		if (cursorMoving && ((tileX[selectedTile] != cursorDrawX) || (tileY[selectedTile] != cursorDrawY))) {
			moveProgress += dx;
		}
		if (overlayScreens[currentScreen]) {
			updateMenus(dx);
		} else if (currentScreen != 26 && currentScreen != 29) {
			elapsedMs += dx;
			tickMessage(dx);
			if (currentScreen == 89 || currentScreen == 16 || currentScreen == 18 || currentScreen == 20 || currentScreen == 22) {
				if (currentScreen == 89) {
					// The countdown runs only while lives remain; when it ends, lives drop to 0
					// and banner 488 leads to the loss reveal on screen 100. A timed single round
					// also counts as a lost game.
					if ((gameType == 2 || gameType == 1) && savedWordsLeft > 0) {
						timeElapsed += dx;
						if (timeElapsed > timeLimit) {
							if (gameType == 2) {
								if (gamesPlayed < Integer.MAX_VALUE) {
									gamesPlayed++;
								}
								if (streakWrong < Integer.MAX_VALUE) {
									streakWrong++;
									streakRight = 0;
								}
								if (bestStreakWrong < Integer.MAX_VALUE && streakWrong > bestStreakWrong) {
									bestStreakWrong = streakWrong;
								}
								// Accuracy is a whole percentage, for example 3 wins in 4 games
								// gives 75; gamesPlayed was raised just before, so the divisor is
								// at least 1.
								accuracy = (winCount * 100) / gamesPlayed;
							}
							if (gameType == 2 || gameType == 1) savedWordsLeft = 0;
							showMessage(488, 100);
						}
					}
				} else if (moveProgress >= 25) {
					moveProgress = 0;
				}
				if (!cursorMoving) {
					if ((tileX[selectedTile] != cursorDrawX) || (tileY[selectedTile] != cursorDrawY)) {
						moveProgress += dx;
					}
				}
				if (!inRecall) {
					// Each pick sets hintTimer to -1, so the next arming counts an attempt: the
					// waits are 5000, 10000 and 20000 ms, and the third pick turns hints off for
					// the round. A finished animation rearms with the same wait.
					if (hintState == 1) {
						if (hintTimer == -1) hintAttempts++;
						if (hintAttempts < 3) {
							hintTimer = 5000;
							for (int k = 0; k < hintAttempts; k++) {
								hintTimer *= 2;
							}
							hintState = 2;
						} else {
							hintState = 0;
						}
					} else if (hintState == 2) {
						hintTimer -= dx;
						if (hintTimer <= 0) {
							// The hint tile is drawn at random from tiles holding hidden letters,
							// converted from word positions to tile indices; a letter that occurs
							// twice is twice as likely. It stays the same tile until a pick clears
							// it.
							if (hintIndex == -1) {
								int length = currentWord.length();
								int[] indices = new int[length];
								int t2 = -1;
								for (int i = 0; i < length; i++) {
									if (!letterLocked[i] && letterIndex[i] != alphabetLength) {
										t2++;
										indices[t2] = i;
									}
								}
								for (int i = 0; i <= t2; i++) {
									indices[i] = letterIndex[indices[i]];
								}
								if (t2 > -1) {
									hintIndex = ((t2 == 0) ? indices[0]
											: indices[randomIndex(t2 + 1)]);
								} else {
									hintIndex = -1;
								}
							}
							if (hintIndex > -1) {
								hintFrame = 0;
								hintTimer = 0;
								hintState = 3;
							} else {
								hintState = 0;
							}
						}
					} else if (hintState == 3) {
						// Six frames of 100 ms each, then the wait is armed again.
						hintTimer += dx;
						hintFrame = hintTimer / 100;
						if (hintFrame >= 6) {
							hintState = 1;
						}
					}
				}
			} else if (currentScreen == 8) {
				if (letterX[selectedTile] != cursorDrawX || letterY[selectedTile] != cursorDrawY) {
					moveProgress += dx;
				}
			} else if (currentScreen == 90) {
				// Editor input: a second row of eight or more characters after the break shows
				// message 464, an eight-letter word with no space refuses any further letter with
				// 463; otherwise the separator tile appends one space (never leading, never
				// doubled) and other tiles append their letter.
				if (mode == 42) {
					if (currentWord.length() > wrapIndex
							&& currentWord.substring(wrapIndex + 1).length() >= 8) {
						screens[58].clearItem(0);
						screens[58].addItem(0, 1, Device.getString(464), (Image[]) null, 0);
						screens[58].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
						currentScreen = 58;
						screens[currentScreen].show();
					} else if (currentWord.trim().length() == 8
							&& currentWord.lastIndexOf(' ') == -1
							&& selectedTile != alphabetLength - 1) {
						screens[58].clearItem(0);
						screens[58].addItem(0, 1, Device.getString(463), (Image[]) null, 0);
						screens[58].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
						currentScreen = 58;
						screens[currentScreen].show();
					} else {
						if (selectedTile == alphabetLength - 1) {
							if (currentWord.length() > 0) {
								currentWord = currentWord.trim();
								currentWord = currentWord + " ";
							}
						} else {
							if (currentWord.length() == 0) {
								Device.setCommand(8, 3);
							}
							currentWord = currentWord + alphabetLetters[selectedTile];
						}
						// The word length changed, so all letter arrays and positions are rebuilt
						// before returning to the board.
						resetWordState();
						currentScreen = 89;
						scrollTarget = scrollBoardOffset;
					}
				} else {
					// A hit locks every occurrence at once and goes to screen 91; a miss goes to
					// 92, and the tile keeps its marker state either way.
					if (currentWordLettersAllMatched()) {
						tileStates[selectedTile] = 1;
						revealIndex = 0;
						Device.stopSound();
						Device.playSound(65544, 1);
						currentScreen = 91;
					} else {
						tileStates[selectedTile] = 2;
						Device.stopSound();
						Device.playSound(65543, 1);
						currentScreen = 92;
					}
					lastPickedTile = selectedTile;
				}
				if (!inRecall) {
					cursorMoving = true;
				}
			} else if (currentScreen == 91) {
				lastPickedTile = -1;
				// Always true after the line above, so only the reveal decides when the pick is
				// done; an empty reveal order or revealIndex -1 lets it finish on the first frame.
				boolean done = lastPickedTile == -1;
				if (revealIndex > -1) {
					done = revealLetters(dx) && done;
				}
				if (done) {
					revealOrder = null;
					// Each normal right pick adds 5 to pool 0; one that follows another right pick
					// adds 10 to pool 1 and shows a streak banner chosen by min(streak - 1, 4), so
					// the third right pick in a row uses penaltyIds[1].
					if (!retryMode && gameType != 1 && gameType != 3) {
						addPending(5, true);
						bonusPoints[0] += 5;
					}
					if (attemptCount > 0 && !retryMode) {
						if (gameType != 1 && gameType != 3) {
							addPending(10, true);
							bonusPoints[1] += 10;
						}
						resultMessageId = penaltyIds[Math.min(attemptCount - 1, 4)];
						showMessage(resultMessageId, 97);
						if ((gameType != 1 || inRecall) && attemptCount > bestAttempts) {
							bestAttempts = attemptCount;
						}
					} else if (retryMode) {
						currentScreen = 93;
					} else {
						currentScreen = 98;
					}
					if (!retryMode) {
						attemptCount++;
					}
				}
			} else if (currentScreen == 98) {
				// All letters shown: the word is solved, adding 20 to pool 2 and, in classic and
				// timed play, updating the win statistics.
				if (allLettersLocked()) {
					addPending(20, true);
					bonusPoints[2] += 20;
					if (gameType == 0 || gameType == 2) {
						if (winCount < Integer.MAX_VALUE) {
							winCount++;
						}
						if (gamesPlayed < Integer.MAX_VALUE) {
							gamesPlayed++;
						}
						accuracy = (winCount * 100) / gamesPlayed;
						if (streakRight < Integer.MAX_VALUE) {
							streakRight++;
							streakWrong = 0;
						}
						if (bestStreakRight < Integer.MAX_VALUE && streakRight > bestStreakRight) {
							bestStreakRight = streakRight;
						}
						if (totalWins < Integer.MAX_VALUE) {
							totalWins++;
						}
						if (levelWins[menuSelection - 35] < Integer.MAX_VALUE) {
							levelWins[menuSelection - 35]++;
						}
					}
					int stateIndex;
					// Winning category k unlocks category k + 1 of the six; the assignment inside
					// the condition computes that index, for example 2 after winning with action
					// 36.
					if (gameType != 3 && gameType != 1 && (stateIndex = (menuSelection + 1) - 35) < 6
							&& !clearedMenuItems[stateIndex]) {
						clearedMenuItems[stateIndex] = true;
						updateMenuItems();
						screens[2].select(stateIndex);
					}
					// A round with no lives lost shows banner 490 and adds 20 to pool 3.
					if (savedWordsLeft < 6) {
						resultMessageId = 489;
					} else {
						resultMessageId = 490;
						addPending(20, true);
						bonusPoints[3] += 20;
						if (!achievementUnlocked[16]) {
							achievementPending[16] = true;
						}
					}
					if ((gameType == 0 || gameType == 2) && !levelStarted[menuSelection - 35]) {
						levelStarted[menuSelection - 35] = savedWordsLeft > 0;
					}
					// The win banner leads to screen 103.
					showMessage(resultMessageId, 103);
				} else if (inRecall) {
					currentScreen = 21;
					screens[currentScreen].show();
				} else {
					currentScreen = 89;
					scrollTarget = scrollBoardOffset;
				}
			} else if (currentScreen == 92) {
				// A miss ends the right-pick streak before the life is taken.
				lastPickedTile = -1;
				currentScreen = 93;
				attemptCount = 0;
			} else if (currentScreen == 93) {
				// Takes one life and scrolls to the word and drawing. With retryMode the toggle
				// makes the first pass set pressCount to 1 so screen 95 loops back here once, so a
				// letter revealed from the word costs two lives.
				savedWordsLeft--;
				scrollTarget = scrollWordOffset;
				if (retryMode) {
					if (pressCount > 0) pressCount = 0;
					else pressCount++;
				}
				if (!inRecall) {
					Device.clearCommands();
					Device.setCommand(9, 0);
				}
				currentScreen = 94;
			} else if (currentScreen == 94) {
				currentScreen = 95;
			} else if (currentScreen == 95) {
				if (pressCount > 0) {
					currentScreen = savedWordsLeft > 0 ? 93 : 96;
				} else {
					// One animation per lost life, each frame set playing sequence (5 - livesLeft)
					// - i; with three lives left the sets 0, 1 and 2 play sequences 2, 1 and 0.
					if (savedWordsLeft < 6) {
						for (int i = 0; i < 6 - savedWordsLeft; i++) {
							addAnim(boardImageIds[i], (5 - savedWordsLeft) - i, frameX, frameY, 0, true);
						}
					}
					currentScreen = 96;
				}
			} else if (currentScreen == 96) {
				// The frame animations are waited on only once two lives are gone or the board
				// scrolls.
				boolean done = true;
				if (savedWordsLeft < 5 || scrollable) {
					done = updateAnims(dx, true);
				}
				if (done) {
					// No lives left: banner 482 leads to the loss reveal on screen 100, and
					// classic and timed play record a loss.
					if (savedWordsLeft == 0) {
						showMessage(482, 100);
						if (gameType == 0 || gameType == 2) {
							if (streakWrong < Integer.MAX_VALUE) {
								streakWrong++;
								streakRight = 0;
							}
							if (bestStreakWrong < Integer.MAX_VALUE && streakWrong > bestStreakWrong) {
								bestStreakWrong = streakWrong;
							}
							if (gamesPlayed < Integer.MAX_VALUE) {
								gamesPlayed++;
							}
							accuracy = (winCount * 100) / gamesPlayed;
						}
					} else if (inRecall) {
						currentScreen = 19;
						screens[currentScreen].show();
					} else {
						Device.setCommand(27, 0);
						if (retryMode) {
							currentScreen = 98;
							retryMode = false;
						} else {
							currentScreen = 89;
							scrollTarget = scrollBoardOffset;
						}
					}
				}
			} else if (currentScreen == 101) {
				// Reveals the remaining letters one per second, then plays a sound and pauses 3 s
				// on screen 102.
				cursorMoving = false;
				if (revealLetters(dx)) {
					Device.stopSound();
					Device.playSound(65543, 1);
					setDelay(3000);
					currentScreen = 102;
				}
			} else if (currentScreen == 102) {
				if (tickTimer(dx)) {
					revealOrder = null;
					currentScreen = 103;
				}
			} else if (currentScreen == 103) {
				// Reached the frame after a win banner starts, while it still plays, or after the
				// loss reveal. The word is marked as used, or the custom set moves to its next
				// slot.
				cursorMoving = false;
				if (mode == 41) {
					markLevelFilled();
				} else {
					unlockedFlags[levelIndex] = true;
				}
				if (savedWordsLeft > 0) {
					// The match plays two rounds: after the first, startRound begins round two;
					// after the second, the result screen 29 compares them.
					if (gameType == 1) {
						levelWon[levelPart] = true;
						levelTime[levelPart] = timeElapsed / 1000;
						if (levelPart == 0) {
							levelPart = 1;
							startRound();
						} else {
							levelPart = 0;
							showResult();
							currentScreen = 29;
							screens[currentScreen].show();
						}
					} else {
						// Screen 99 holds until the win banner ends, when finishMessage moves on
						// to the score.
						currentScreen = 99;
					}
				} else if (gameType == 1) {
					levelWon[levelPart] = false;
					levelTime[levelPart] = timeElapsed / 1000;
					if (levelPart == 0) {
						levelPart = 1;
						startRound();
					} else {
						levelPart = 0;
						showResult();
						currentScreen = 29;
						screens[currentScreen].show();
					}
				} else {
					updateScoreLine();
					currentScreen = 104;
				}
			} else if (currentScreen == 106) {
				// Leaving after the achievements: classic and timed play save first and then go to
				// 107; the match and custom play leave through the save steps in loadMenuStep.
				if (gameType != 3 && gameType != 1) {
					Device.clearCommands();
					currentScreen = 110;
					saveStepIndex = 0;
					DCLasso.drawReady = false;
					nextScreen = 107;
				} else {
					pendingExit = true;
					markConfirmPending();
				}
			} else if (currentScreen == 107) {
				markCancelPending();
				resetAnimations(true);
			} else if (currentScreen == 104) {
				// After the delay, classic and timed play add all four pools to totalScore, then
				// the score panel is built and a committing save starts on the way to screen 26.
				if (tickTimer(dx)) {
					if (gameType == 0 || gameType == 2) {
						for (int i = 0; i < 4; i++) {
							totalScore += bonusPoints[i];
						}
					}
					updateScoreLine();
					Device.clearCommands();
					currentScreen = 110;
					nextScreen = 26;
					saveStepIndex = 0;
					DCLasso.drawReady = false;
				}
			} else if (currentScreen == 110 && DCLasso.drawReady && saveNextStep(nextScreen == 26)) {
				currentScreen = nextScreen;
				if (currentScreen < 86 && screens[currentScreen] != null) {
					screens[currentScreen].show();
				}
			}
		}
		if (!animsUpdated) {
			updateAnims(dx, false);
		}
		return 0;
	}

	/**
	 * One shared timer serves the reveal, the pauses and the score tally, so only one of them may
	 * use it at a time.
	 */
	private static void setDelay(int ms) {
		delayTimer = ms;
	}

	/**
	 * Returns true once the time set by setDelay has passed, and keeps returning true until it is
	 * set again.
	 */
	private static boolean tickTimer(int dx) {
		delayTimer -= dx;
		if (delayTimer <= 0) {
			return true;
		}
		return false;
	}

	public final int updateMenus(int dx) {
		// Score panel: pages show each non-zero pool in turn and count it into cashScore, then a
		// closing page rates the round.
		if (currentScreen == 26) {
			switch (subState) {
			case 0:
				pageIndex = -1;
				fastForward = false;
				subState = 1;
				break;
			case 1:
				do {
					pageIndex++;
				} while (pageIndex < 4 && bonusPoints[pageIndex] == 0);
				if (pageIndex >= 4) {
					screens[26].addItem(0, 1, Device.getString(546), (Image[]) null, 0);
					// failIds has seven entries, one for each possible number of lives left, so 6
					// lives uses failIds[6].
					screens[26].addItem(2, 1, Device.getString(failIds[savedWordsLeft]), (Image[]) null, 0);
					resumeState = 4;
					Device.clearCommands();
					Device.setCommand(1, 1);
					if (gameType != 3) {
						Device.setCommand(10000, 3);
					}
				} else {
					screens[26].addItem(0, 1, Device.getString(successIds[pageIndex]), (Image[]) null, 0);
					countTimer = 0;
					resumeState = 2;
				}
				// Normally each page holds 1.5 s before counting; after skipScore the tally goes
				// straight to the next step.
				if (!fastForward) {
					setDelay(1500);
					subState = 3;
					break;
				}
				subState = resumeState;
				if (fastForward) {
					screens[26].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
				}
				break;
			case 2:
				if (bonusPoints[pageIndex] <= 0) {
					subState = 1;
				} else {
					countTimer += dx;
					// One point moves every 75 ms, so a pool of 20 takes 1.5 s; the conditional
					// always yields 1 here because the pool is positive.
					if (countTimer >= 75) {
						countTimer -= 75;
						cashScore += bonusPoints[pageIndex] < 1 ? bonusPoints[pageIndex] : 1;
						bonusPoints[pageIndex]--;
					}
				}
				updateScoreLineTicks();
				break;
			case 3:
				if (tickTimer(dx)) subState = resumeState;
				screens[26].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
				break;
			default:
				break;
			}
		} else if (currentScreen == 27) {
			switch (panelState) {
			case 0:
				// Editor achievements: 8 when all ten slots of the set hold words, 15 when all
				// fifty do.
				if (mode == 42) {
					if (currentWord.length() > 0) {
						int setStart = (levelSet * 10) + ((menuSelection - 35) * 10);
						if (!achievementUnlocked[8]) {
							int i;
							for (i = 0; i < 10 && levelLetterCodes[setStart + i] != -4; i++) {
							}
							achievementPending[8] = (i == 10);
						}
						if (!achievementUnlocked[15]) {
							int i;
							for (i = 0; i < levelLetterCodes.length && levelLetterCodes[i] != -4; i++) {
							}
							achievementPending[15] = (i == levelLetterCodes.length);
						}
					}
				} else {
					// Achievement 10 needs a win in classic or timed play within 20 s of round
					// time.
					if ((gameType == 0 || gameType == 2) && !achievementUnlocked[10] && savedWordsLeft > 0) {
						achievementPending[10] = (elapsedMs <= 20000);
					}
					// A match counts as one play of its mode, counted in round one.
					if ((gameType != 1 || gameType == 1 && levelPart == 0) && modePlays[gameType] < Integer.MAX_VALUE) {
						modePlays[gameType]++;
					}
					if (!achievementUnlocked[1]) {
						int i;
						for (i = 0; i < 4 && modePlays[i] > 0; i++) {
						}
						achievementPending[1] = (i == 4);
					}
					if (!achievementUnlocked[11]) {
						achievementPending[11] = (modePlays[2] >= 10);
					}
					if (!achievementUnlocked[12]) {
						achievementPending[12] = (modePlays[1] >= 10);
					}
					if (!achievementUnlocked[13] && firstPlayerWins >= 10) {
						achievementPending[13] = true;
					}
					if (!achievementUnlocked[14] && secondPlayerWins >= 10) {
						achievementPending[14] = true;
					}
					if (!achievementUnlocked[0]) achievementPending[0] = (bestStreakRight >= 3);
					int totalLevelWins = 0;
					// Achievements 2 to 7 need ten wins in each category; 18 and 19 count wins
					// over all six.
					for (int i = 0; i < 6; i++) {
						if (!achievementUnlocked[i + 2]) {
							achievementPending[i + 2] = levelWins[i] >= 10;
						}
						totalLevelWins += levelWins[i];
					}
					if (!achievementUnlocked[18]) {
						achievementPending[18] = (totalLevelWins >= 500);
					}
					if (!achievementUnlocked[19]) {
						achievementPending[19] = (totalLevelWins >= 1000);
					}
					if (!achievementUnlocked[9]) {
						achievementPending[9] = (bestAttempts >= 15);
					}
					if (gameType == 0) {
						// counts flawless wins played through the categories in order
						if (savedWordsLeft == 6) {
							// Category indexes wrap, so after a flawless win in category 5 the
							// next in sequence is 0; six in a row make the chain count 6.
							if (menuSelection - 35 == (lastLevelPlayed + 1) % 6) {
								levelChainCount++;
							} else {
								levelChainCount = 0;
							}
							lastLevelPlayed = menuSelection - 35;
						} else {
							lastLevelPlayed = -1;
							levelChainCount = 0;
						}
						if (!achievementUnlocked[17]) {
							achievementPending[17] = (levelChainCount == 6);
						}
					}
				}
				// Any pending achievement opens the panel and waits for the player; none goes
				// straight on to leaving the round.
				achievementIndex = 0;
				while ((achievementIndex < 20) && !achievementPending[achievementIndex]) {
					achievementIndex++;
				}
				if (achievementIndex < 20) {
					Device.clearCommands();
					screens[27].setKey(1, 0);
					panelState = 1;
				} else {
					currentScreen = 106;
				}
				break;
			case 1:
				// Shows one pending achievement per key press, marking it unlocked as it is shown,
				// with its image chosen by index modulo 3.
				while ((achievementIndex < 20) && !achievementPending[achievementIndex]) {
					achievementIndex++;
				}
				if (achievementIndex < 20) {
					achievementPending[achievementIndex] = false;
					achievementUnlocked[achievementIndex] = true;
					panelState = 2;
					screens[27].clearItem(0);
					screens[27].addItem(0, 1, Device.getString(achievementTitleIds[achievementIndex]), (Image[]) null, 0);
					Image[] images = { accentImages[achievementIndex % 3], accentImages[achievementIndex % 3], null };
					screens[27].addItem(1, 1, null, images, 0);
					screens[27].clearItem(2);
					screens[27].addItem(2, 1, Device.getString(achievementTextIds[achievementIndex]), (Image[]) null, 0);
					screens[27].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
					screens[27].show();
					repaintNeeded = true;
				} else {
					repaintNeeded = false;
					currentScreen = 106;
				}
				break;
			default:
				break;
			}
		}
		// A chosen item reports result[0] 1 and its action id, the last argument given when the
		// item was built in initMenuScreen.
		int[] result;
		if (currentScreen < screens.length
				&& (result = screens[currentScreen].update(dx)) != null
				&& result[0] == 1) {
			if (result[1] == 2) {
				gameType = 0;
				currentScreen = 2;
				updateMenuItems();
				screens[currentScreen].show();
			} else if (result[1] == 108) {
				gameType = 2;
				currentScreen = 2;
				updateMenuItems();
				screens[currentScreen].show();
			} else if (result[1] == 109) {
				gameType = 1;
				currentScreen = 2;
				updateMenuItems();
				screens[currentScreen].show();
			} else if (result[1] < 41 && result[1] >= 35) {
				menuSelection = result[1];
				// Categories are started only when cleared; updateMenuItems disables the rest.
				if (clearedMenuItems[result[1] - 35]) {
					markCancelPending();
				}
			} else if (result[1] == 3) {
				updateLevelStatusMenu();
				gameType = 3;
				currentScreen = 3;
				screens[currentScreen].show();
			} else if (result[1] == 41 || result[1] == 42) {
				// Custom play opens only when item 0 of screen 3 is in state 0, which
				// updateLevelStatusMenu sets when some slot holds a word.
				if (result[1] == 42 || screens[3].getState(0) == 0) {
					mode = result[1];
					updateLevelSelect();
					currentScreen = 4;
					screens[currentScreen].show();
				}
			} else if (result[1] == 4) {
				updateLevelSelect();
				currentScreen = 4;
				screens[currentScreen].show();
			} else if (result[1] < 48 && result[1] >= 43) {
				levelSet = result[1] - 43;
				// Only a set in state 0 opens; playing starts at once, editing lists the set's ten
				// slots.
				if (screens[4].getState(levelSet) == 0) {
					menuSelection = 35;
					if (mode == 41) {
						markCancelPending();
					} else if (mode == 42) {
						showSavedWords();
					}
					screens[currentScreen].show();
				}
			} else if (result[1] == 5) {
				currentScreen = 5;
				screens[currentScreen].show();
			} else if (result[1] < 58 && result[1] >= 48) {
				levelOffset = result[1] - 48;
				markCancelPending();
			} else if (result[1] == 58) {
				currentScreen = 58;
				screens[currentScreen].show();
			} else if (result[1] == 59) {
				gameType = 4;
				showWordList();
			} else if (result[1] == 60) {
				updateCategoryStates();
				screens[60].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
				screens[60].select(0);
				currentScreen = 60;
				screens[currentScreen].show();
			} else if (result[1] < 81 && result[1] >= 61) {
				currentScreen = 81;
				screens[81].clearItem(0);
				screens[81].addItem(0, 1, Device.getString(achievementTextIds[result[1] - 61]), (Image[]) null, 0);
				screens[81].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
				screens[81].show();
			} else if (result[1] == 8) {
				cursorMoving = false;
				startCursorMove();
			} else if (result[1] == 9) {
				currentScreen = 9;
				screens[currentScreen].show();
			} else if (result[1] == 10 && currentScreen == 7) {
				currentScreen = 10;
				screens[currentScreen].show();
			} else if (result[1] == 11) {
				currentScreen = 11;
				screens[currentScreen].show();
			} else if (result[1] == 13) {
				currentScreen = 13;
				screens[currentScreen].show();
			} else if (result[1] == 14) {
				enterRecall();
			} else if (result[1] == 25) {
				if (scrollable) {
					scrollTarget = (scrollBoardOffset == scrollTarget) ? scrollWordOffset
							: scrollBoardOffset;
				}
				Device.clearCommands();
				Device.setCommand(9, 0);
				Device.setCommand(27, 0);
				currentScreen = 89;
			}
		}

		return 0;
	}

	/**
	 * Builds the 20-row score list with the player placed at their rank, so the built-in entries
	 * below shift down a row and the last one drops off. At rank 2, rows 0 and 1 are entries 0 and
	 * 1, row 2 is the player, and rows 3 to 19 are entries 2 to 18.
	 */
	private void showWordList() {
		String playerName = null;
		if (isAccountActive()) {
			playerName = DCLasso.profile.name;
		}
		// A missing name or one shorter than three characters falls back to the 20th built-in
		// name.
		if (playerName == null || playerName.length() < 3) {
			playerName = Device.getString(scoreNameIds[19]);
		}
		int rank = getRank();
		int t3 = scoreList[19];
		// The player's row shows at least the lowest built-in score.
		if (totalScore > t3) {
			t3 = totalScore;
		}
		String a = " " + Device.getString(544);
		int[] widths = { 100, -1 };
		int[] flags = { 2, 6 };
		int i = 0;
		while (i < rank) {
			screens[59].clearItem(i);
			screens[59].setValues(i, widths, flags, new String[]{
					(i + 1) + Device.getString(542) + " "
							+ Device.getString(scoreNameIds[i]),
					scoreList[i] + a }, null);
			System.gc();
			i++;
		}
		i = rank;
		screens[59].clearItem(i);
		screens[59].setValues(i, widths, flags, new String[] {
				(rank + 1) + Device.getString(542) + " " + playerName,
				t3 + a }, null);
		while (i < 19) {
			screens[59].clearItem(i + 1);
			screens[59].setValues(
					i + 1,
					widths,
					flags,
					new String[] {
							(i + 2) + Device.getString(542) + " "
									+ Device.getString(scoreNameIds[i]),
							scoreList[i] + a }, null);
			i++;
		}
		screens[59].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
		currentScreen = 59;
		screens[currentScreen].show();
		screens[59].select(rank);
	}

	/**
	 * Counts built-in entries strictly above the player's total, so ties rank below; a total not
	 * above the lowest entry takes the last row, 19.
	 */
	private static int getRank() {
		int rank;
		int t3 = scoreList[19];
		if (totalScore > t3) {
			int t = totalScore;
			rank = 0;
			while (rank < 20 && scoreList[rank] > t) {
				rank++;
			}
		} else {
			rank = 20;
		}
		if (rank == 20) {
			rank--;
		}
		return rank;
	}

	public final void paintGame(Graphics g) {
		// During the save only a progress bar is drawn, for example step 9 of 18 showing 50.
		if (currentScreen == 110) {
			DCLasso.drawProgress(g, (saveStepIndex * 100) / 18, false);
		} else if (currentScreen != 26 && currentScreen != 83
				&& currentScreen != 30) {
			if (repaintNeeded) {
				int centerX = Device.getWidth() >> 1;
				paintPaper(g);
				// Drawn back to front: paper, lost-life frames, word, tiles with markers, hint,
				// animations, cursor, sprite, banner, clock, then any overlay menu.
				if (savedWordsLeft < 6 && savedWordsLeft > -1) {
					// While screen 96 animates the newest losses, the still frames are left to the
					// animations unless fewer than two lives are lost.
					boolean drawGallows = currentScreen != 96
							|| savedWordsLeft > 4;
					if (drawGallows) {
						for (int t3 = 0; t3 < 6 - savedWordsLeft; t3++) {
							drawFrame(g, boardImageIds[t3], 0, 0, frameX, frameY + scrollOffset);
						}
					}
				}
				g.setColor(0x00232323);
				for (int i = currentWord.length() - 1; i >= 0; i--) {
					// Letters with no tile are always drawn, so spaces and other characters never
					// appear as blanks.
					if (letterLocked[i] || letterIndex[i] == alphabetLength) {
						wordFont.drawText(g, wordLetters[i], letterX[i], letterY[i]
										- (wordFont.getHeight() >> 1) + scrollOffset, 17);
					} else {
						wordFont.drawText(g, "_", letterX[i], letterY[i]
								- (wordFont.getHeight() >> 1) + scrollOffset, 17);
					}
				}
				g.setColor(0x00434343);
				for (int i = alphabetLength - 1; i >= 0; i--) {
					letterFont.drawText(g, alphabetLetters[i], tileX[i], tileY[i]
							- (letterFont.getHeight() >> 1) + scrollOffset, 17);
					if (mode != 42) {
						drawMarker(i, g);
					}
				}
				if (hintState == 3) {
					g.drawImage(tileImages[hintFrame], tileX[hintIndex],
							tileY[hintIndex] + scrollOffset, 3);
				}
				drawAnimations(g);
				drawCursor(g);
				drawPlayer(g);
				drawMessage(g);
				if (gameType == 2 || gameType == 1) {
					g.setColor(0x00ff0000);
					// Remaining time as minutes and seconds, for example 45500 ms left gives
					// 00:45; the width is measured without the leading zeros.
					int seconds = (timeLimit - timeElapsed) / 1000 % 60;
					int minutes = (timeLimit - timeElapsed) / 60000;

					int timeWidth = GameMenu.largeFont.getWidth(minutes + ":" + seconds);
					int y2 = Device.getHeight() - GameMenu.largeFont.getHeight();
					// When the board scrolls, the clock follows it and sits lower by the command
					// bar height.
					if (scrollable) {
						y2 = y2 + scrollOffset + Device.getBarHeight();
					}
					if (minutes < 10) {
						if (seconds < 10) {
							GameMenu.largeFont.drawText(g, "0" + minutes + ":0" + seconds,
									centerX - (timeWidth >> 1), y2, 20);
						} else {
							GameMenu.largeFont.drawText(g, "0" + minutes + ":" + seconds,
									centerX - (timeWidth >> 1), y2, 20);
						}
					} else {
						if (seconds < 10) {
							GameMenu.largeFont.drawText(g, minutes + ":0" + seconds, centerX
									- (timeWidth >> 1), y2, 20);
						} else {
							GameMenu.largeFont.drawText(g, minutes + ":" + seconds, centerX
									- (timeWidth >> 1), y2, 20);
						}
					}
				}
				if (overlayScreens[currentScreen]) {
					paintMenus(g);
				}
			}
		} else {
			paintMenus(g);
		}
	}

	/**
	 * Fills the screen with 8-pixel ruled paper whose horizontal lines move with scrollOffset,
	 * plus one margin line at x 24.
	 */
	private static void paintPaper(Graphics g) {
		int w = Device.getWidth();
		int h = Device.getHeight();

		g.setColor(0x00e0e0f0);
		g.fillRect(0, 0, w, h);
		g.setColor(0x00a0a0ff);
		for (int i = 0; i < w; i += 8) {
			g.fillRect(i, 0, 1, h);
			int k = scrollOffset % 8;
			while (k < h) {
				g.fillRect(0, k, w, 1);
				k += 8;
			}
		}
		g.setColor(0x00ffa0a0);
		g.fillRect(24, 0, 1, h);
	}

	/**
	 * Right picks get one marker and wrong picks another, centred on the tile; the tile being
	 * resolved shows none.
	 */
	private static void drawMarker(int i, Graphics g) {
		if (tileStates[i] == 1 || tileStates[i] == 2) {
			if (lastPickedTile == i) {
				return;
			}
			if (tileStates[i] == 1) {
				g.drawImage(cursorImages[6],
						tileX[i] + -(cursorImages[6].getWidth() >> 1), tileY[i]
								- (cursorImages[6].getHeight() >> 1) + scrollOffset, 20);
			} else if (tileStates[i] == 2) {
				g.drawImage(markerImages[4], tileX[i]
						- (markerImages[4].getWidth() >> 1), tileY[i]
						- (markerImages[4].getHeight() >> 1) + scrollOffset, 20);
			}
		}
	}

	/**
	 * Only on the board and only over a tile not yet picked: a ring one and a half letter heights
	 * wide with the letter redrawn in the word font.
	 */
	private static void drawCursor(Graphics g) {
		if (currentScreen == 89 && tileStates[selectedTile] != 1 && tileStates[selectedTile] != 2) {
			int y = (tileY[selectedTile] + scrollOffset);
			int t3 = (letterFont.getHeight() + (letterFont.getHeight() >> 1));
			g.setColor(0x00727272);
			g.fillArc(tileX[selectedTile] - (t3 >> 1), y - (t3 >> 1), t3, t3, 0,
					360);
			g.setColor(0x00f0f0f0);
			g.fillArc(tileX[selectedTile] - (t3 >> 1) + 1, y - (t3 >> 1) + 1,
					t3 - 2, t3 - 2, 0, 360);
			g.setColor(0x00232323);
			wordFont.drawText(g, alphabetLetters[selectedTile],
					tileX[selectedTile]
							- (wordFont.getWidth(alphabetLetters[selectedTile]) >> 1),
					y - (wordFont.getHeight() >> 1), 20);
		}
	}

	/**
	 * Drawing also advances the slide: the sprite moves from its start toward the target over 25
	 * progress units, so going from x 20 to 44 with progress 10 draws it at 29. Board states aim
	 * at tiles, letter editing at word letters.
	 */
	private static void drawPlayer(Graphics g) {
		if (cursorMoving || currentScreen == 89 || currentScreen == 16
				|| currentScreen == 18 || currentScreen == 20
				|| currentScreen == 22) {
			if ((cursorDrawX != tileX[selectedTile])
					|| (cursorDrawY != tileY[selectedTile])) {
				int t3 = tileX[selectedTile] - cursorFromX;
				int t = tileY[selectedTile] - cursorFromY;
				if (moveProgress > 25) {
					moveProgress = 25;
				}
				cursorDrawX = cursorFromX + ((t3 * moveProgress) / 25);
				cursorDrawY = cursorFromY + ((t * moveProgress) / 25);
			}
			int drawY = cursorDrawY;
			g.drawImage(
					playerImages[playerFrame],
					cursorDrawX - (playerImages[playerFrame].getWidth() >> 1),
					drawY + wordFont.getHeight()
							- (playerImages[playerFrame].getHeight() >> 1) + scrollOffset,
					20);
		} else if (currentScreen == 8) {
			if ((cursorDrawX != letterX[selectedTile])
					|| (cursorDrawY != letterY[selectedTile])) {
				int t3 = letterX[selectedTile] - cursorFromX;
				int t = letterY[selectedTile] - cursorFromY;
				if (moveProgress > 25) {
					moveProgress = 25;
				}
				cursorDrawX = cursorFromX + ((t3 * moveProgress) / 25);
				cursorDrawY = cursorFromY + ((t * moveProgress) / 25);
			}
			g.drawImage(playerImages[playerFrame],
					cursorDrawX - (playerImages[playerFrame].getWidth() >> 1),
					cursorDrawY + wordFont.getHeight()
							- (playerImages[playerFrame].getHeight() >> 1) + scrollOffset,
					20);
		}
	}

	/**
	 * Shows a banner and switches to the given screen id, which finishMessage uses to decide what
	 * follows. Each character's x is the width of the text before it, and the banner lasts 1250 ms
	 * unless skipped.
	 */
	private static void showMessage(int msg, int id) {
		Device.clearCommands();
		// The pause command is left out while the win or loss banner plays.
		if ((id != 103) && (id != 100)) {
			Device.setCommand(9, 0);
		}
		Device.setCommand(15, 0);
		messageId = msg;
		messageX = Device.getWidth() - GameMenu.largeFont.getWidth(Device.getString(msg)) >> 1;
		messageY = Device.getHeight() - GameMenu.largeFont.getHeight() >> 1;
		messageHeight = GameMenu.largeFont.getHeight() - 1;
		messageLength = Device.getString(msg).length();
		messageCharState = new int[messageLength];
		messageCharX = new int[messageLength];
		messageCharY = new int[messageLength];
		for (int i = 0; i < messageLength; i++) {
			messageCharState[i] = 0;
			messageCharX[i] = messageX
					+ GameMenu.largeFont.getWidth(Device.getString(messageId).substring(0, i));
			messageCharY[i] = messageY;
		}
		messageDuration = 250 + 1000;
		messageElapsed = 0;
		GameMenu.largeFont.getHeight();
		currentScreen = id;
		messageSkip = false;
		messageVisible = true;
	}

	/**
	 * Ends the banner after its duration or on a skip request; called only from updateGame, so
	 * banners do not advance while a menu is on top.
	 */
	private void tickMessage(int delta) {
		if (messageVisible) {
			messageElapsed += delta;
			if ((messageElapsed > messageDuration) || messageSkip) {
				finishMessage();
			}
		}
	}

	private static void drawMessage(Graphics g) {
		if (messageVisible) {
			int lineTop = messageHeight;
			g.setColor(0x00f0f0f0);
			g.setColor(0x006a9807);
			int t = (messageHeight - lineTop) >> 1;
			// A band eight pixels taller than the text is drawn behind it across the screen width.
			g.fillRect(0, messageY - 4 + t, Device.getWidth(), lineTop + 8);
			g.setColor(0x00f0f0f0);
			for (int i = 0; i < messageLength; i++) {
				GameMenu.largeFont.drawText(
						g,
						Device.getString(messageId).substring(i, i + 1),
						messageCharX[i], messageCharY[i], 20);
			}
		}
	}

	/**
	 * What follows a banner depends on the screen it set: 100 builds the reveal order of letters
	 * still hidden, 97 continues the pick result, the match records a won round, and anything else
	 * waits 1.5 s on screen 104.
	 */
	private void finishMessage() {
		messageVisible = false;
		if (currentScreen == 100) {
			cursorMoving = false;
			int t = 0;
			int[] temp = new int[currentWord.length()];
			for (int i = 0; i < currentWord.length(); i++) {
				if (!letterLocked[i] && letterIndex[i] != alphabetLength) {
					temp[t] = i;
					t++;
				}
			}
			revealIndex = 0;
			revealOrder = new int[t];
			System.arraycopy(temp, 0, revealOrder, 0, t);
			currentScreen = 101;
			Device.stopSound();
			Device.playSound(65544, 1);
		} else if (currentScreen == 97) {
			if (inRecall) {
				currentScreen = 23;
				screens[currentScreen].show();
			} else {
				currentScreen = 98;
			}
		} else if (gameType == 1) {
			levelWon[levelPart] = true;
			levelTime[levelPart] = timeElapsed / 1000;
			if (levelPart == 0) {
				startRound();
			} else {
				levelPart = 0;
				showResult();
				currentScreen = 29;
				screens[currentScreen].show();
			}
		} else {
			currentScreen = 104;
			setDelay(1500);
			Device.stopSound();
			Device.playSound(65542, 1);
		}
		// The reveal and the score wait run without commands; other outcomes get the key that
		// continues or leaves the guided sequence.
		if (currentScreen != 104 && currentScreen != 101) {
			Device.setCommand(inRecall ? 1 : 27, 1);
			return;
		}
		Device.clearCommands();
	}

	public final void paintMenus(Graphics g) {
		// Menus are centred in the screen; full menus get the engine background, overlays draw
		// over the board.
		int areaX = (Device.getWidth() - GameMenu.screenWidth) >> 1;
		int areaY = (Device.getHeight() - GameMenu.screenHeight) >> 1;
		if (currentScreen == 1 || currentScreen == 2 || currentScreen == 3
				|| currentScreen == 5 || currentScreen == 4
				|| currentScreen == 59 || currentScreen == 60
				|| currentScreen == 81 || currentScreen == 26
				|| currentScreen == 83
				|| currentScreen == 27
				|| currentScreen == 30) {
			paintBackground(g);
		}
		g.setColor(0x00b2b74e);
		Menu.drawPanel(g, areaX, areaY, GameMenu.screenWidth, GameMenu.screenHeight,
				0x009ea876, 0x00c0c233, 4);
		if (dialogOpen) {
			screen.paint(g, areaX, areaY);
		} else {
			GameEngine.drawFrame(g, areaX, areaY, GameMenu.screenWidth, GameMenu.screenHeight);
			screens[currentScreen].paint(g, areaX, areaY);
		}
	}

	public final int getLevelStepCount() {
		return 66;
	}

	public final int getMenuStepCount() {
		return 97;
	}

	/**
	 * Type 3 events are commands set with Device.setCommand; type 0 events are keys mapped to
	 * Canvas digit codes.
	 */
	public final void handleGameKey(int eventType, int keyCode) {
		if (overlayScreens[currentScreen]) {
			handleMenuKey(eventType, keyCode);
			return;
		}
		if (eventType == 3) {
			if (keyCode == 9) {
				setDialogOpen(true);
			} else if (keyCode == 27) {
				// The pause menu remembers whether it was opened from the board or from letter
				// editing.
				if (currentScreen == 89 || currentScreen == 8) {
					previousScreen = currentScreen;
					currentScreen = 7;
					screens[currentScreen].show();
				}
			} else if (keyCode == 8) {
				// Deletes the last character in the editor; once the word is empty only the
				// confirm command remains.
				if (currentWord.length() > 0) {
					currentWord = currentWord.substring(0,
							currentWord.length() - 1);
					resetWordState();
				}
				if (currentWord.length() == 0) {
					Device.clearCommands();
					Device.setCommand(10, 1);
				}
			} else if (keyCode == 14) {
				if (inRecall) {
					exitRecall();
				}
			} else if (keyCode == 11) {
				// Leaves letter editing: the sprite slides back from the word letter to the tile
				// saved by startCursorMove.
				currentScreen = 89;
				cursorFromX = letterX[selectedTile];
				cursorFromY = letterY[selectedTile];
				moveProgress = 0;
				selectedTile = savedTile;
				cursorMoving = true;
				scrollTarget = scrollBoardOffset;
				Device.clearCommands();
				Device.setCommand(9, 0);
				Device.setCommand(27, 0);
			} else if (keyCode == 15) {
				messageSkip = true;
			} else if (keyCode == 10) {
				// Confirming an edited word trims it and collapses runs of spaces, so A  B becomes
				// A B, then checks every character against the allowed set.
				currentWord = currentWord.trim();
				int index = currentWord.indexOf("  ");
				while (index != -1) {
					currentWord = currentWord
							.substring(0, index)
							+ currentWord.substring(index + 1);
					index = currentWord.indexOf("  ");
				}
				boolean valid = true;
				int idx = 0;
				while (idx < currentWord.length() && valid) {
					String letter = currentWord.substring(idx, idx + 1);
					int tindex;
					for (tindex = 0; tindex < hintAlphabetLength
							&& !hintAlphabet
									.substring(tindex, tindex + 1)
									.equals(letter); tindex++) {
					}
					valid = (tindex < hintAlphabetLength);
					idx++;
				}
				if (!valid) {
					screens[58].clearItem(0);
					screens[58].addItem(0, 1, Device.getString(492), (Image[]) null, 0);
					screens[58].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
					currentScreen = 58;
					screens[currentScreen].show();
				} else {
					int setStart = (levelSet * 10) + ((menuSelection - 35) * 10);
					// An empty word empties its slot; when markLevelFilled finds no word left in
					// the set, all ten codes are set to -4.
					if (currentWord.length() == 0) {
						levelLetterCodes[levelIndex] = -4;
						savedLevelWords[levelIndex] = Device.getString(462);
						if (markLevelFilled()) {
							for (int i = 0; i < 10; i++) {
								levelLetterCodes[setStart + i] = -4;
							}
						}
					} else {
						levelLetterCodes[levelIndex] = 1;
						savedLevelWords[levelIndex] = currentWord;
						markLevelFilled();
					}
					// Either way the achievement panel runs next and then the round is left.
					panelState = 0;
					currentScreen = 27;
				}
			}
		}
		if (eventType == 0) {
			int key = Device.getGameKey(keyCode);
			if (cursorMoving) {
				cursorNav(key);
			}
			if (messageVisible && key == Canvas.KEY_NUM5) {
				messageSkip = true;
			}
			if (currentScreen == 89) {
				// Key 1 enters letter editing, except in the match and the editor; key 3 toggles
				// the scroll view.
				if (gameType != 1 && mode != 42 && key == Canvas.KEY_NUM1) {
					cursorMoving = false;
					if (scrollable) {
						scrollTarget = scrollWordOffset;
					}
					startCursorMove();
					return;
				} else if (key == Canvas.KEY_NUM3 && scrollable) {
					scrollTarget = (scrollBoardOffset == scrollTarget) ? scrollWordOffset : scrollBoardOffset;
					return;
				}
			} else if (currentScreen == 8) {
				navKey(key);
			}
		}
	}

	/**
	 * Left and right wrap around the whole alphabet. Down is allowed only where a tile exists
	 * below: with 26 tiles and 9 per row, m is 2 and k is 1, so only tiles below 17 move down.
	 */
	private static void cursorNav(int key) {
		if (key == Canvas.KEY_NUM6) {
			cursorFromX = tileX[selectedTile];
			cursorFromY = tileY[selectedTile];
			moveProgress = 0;
			selectedTile = (selectedTile + 1) % alphabetLength;
		} else if (key == Canvas.KEY_NUM4) {
			cursorFromX = tileX[selectedTile];
			cursorFromY = tileY[selectedTile];
			moveProgress = 0;
			if (selectedTile == 0) {
				selectedTile = alphabetLength - 1;
			} else {
				selectedTile = (selectedTile - 1) % alphabetLength;
			}
		}
		if (key == Canvas.KEY_NUM2) {
			cursorFromX = tileX[selectedTile];
			cursorFromY = tileY[selectedTile];
			moveProgress = 0;
			// Up is ignored on the first row.
			if (selectedTile >= tilesPerRow) {
				selectedTile = (selectedTile - tilesPerRow) % alphabetLength;
			}
		} else if (key == Canvas.KEY_NUM8) {
			cursorFromX = tileX[selectedTile];
			cursorFromY = tileY[selectedTile];
			moveProgress = 0;
			int m = alphabetLength / tilesPerRow;
			int k = tilesPerRow - alphabetLength % tilesPerRow;
			if (selectedTile < (m * tilesPerRow) - k) {
				selectedTile = (selectedTile + tilesPerRow) % alphabetLength;
			}
		} else if (key == Canvas.KEY_NUM5 && (currentScreen == 89 || currentScreen == 8 || inRecall)
				&& tileStates[selectedTile] == 0) {
			if (!inRecall) {
				cursorMoving = false;
			}
			currentScreen = 90;
			// A pick cancels any hint and rearms it, counting one more attempt.
			if (hintState != 0) {
				hintTimer = -1;
				hintIndex = -1;
				hintState = 1;
			}
		}
	}

	/**
	 * Enters letter editing on screen 8 at the first hidden word letter, remembering the tile to
	 * return to; an active hint is cancelled.
	 */
	private static void startCursorMove() {
		if (hintState == 3) {
			hintIndex = -1;
			hintState = 1;
		}
		cursorFromX = tileX[selectedTile];
		cursorFromY = tileY[selectedTile];
		moveProgress = 0;
		savedTile = selectedTile;
		selectedTile = 0;
		// The word is expected to still hold a hidden letter, which the scan stops on.
		while ((letterLocked[selectedTile]
				|| letterIndex[selectedTile] == alphabetLength)
				&& selectedTile < currentWord.length()) {
			selectedTile++;
		}
		scrollTarget = scrollEditOffset;
		Device.clearCommands();
		Device.setCommand(11, 0);
		Device.setCommand(27, 0);
		currentScreen = 8;
	}

	/**
	 * Moves between hidden word letters: left and right skip shown ones and wrap; up and down jump
	 * rows to the nearest hidden letter on the other row by x, falling back to any hidden one on
	 * that row.
	 */
	private static void navKey(int key) {
		if (key == Canvas.KEY_NUM6) {
			cursorFromX = letterX[selectedTile];
			cursorFromY = letterY[selectedTile];
			moveProgress = 0;
			do {
				selectedTile = (selectedTile + 1) % currentWord.length();
			} while (letterLocked[selectedTile]
					|| letterIndex[selectedTile] == alphabetLength);
		} else if (key == Canvas.KEY_NUM4) {
			cursorFromX = letterX[selectedTile];
			cursorFromY = letterY[selectedTile];
			moveProgress = 0;
			do {
				if (selectedTile == 0) {
					selectedTile = currentWord.length() - 1;
				} else {
					selectedTile = (selectedTile - 1) % currentWord.length();
				}
			} while (letterLocked[selectedTile]
					|| letterIndex[selectedTile] == alphabetLength);
		}
		if (key == Canvas.KEY_NUM2) {
			if (selectedTile >= wrapIndex) {
				cursorFromX = letterX[selectedTile];
				cursorFromY = letterY[selectedTile];
				moveProgress = 0;
				int lowestIndex = wrapIndex - 1;
				while (lowestIndex > 0
						&& (letterX[lowestIndex] > letterX[selectedTile]
								|| letterIndex[lowestIndex] == alphabetLength || letterLocked[lowestIndex])) {
					lowestIndex--;
				}
				if (lowestIndex == 0
						&& (letterLocked[lowestIndex] || letterIndex[lowestIndex] == alphabetLength)) {
					while (lowestIndex < wrapIndex
							&& (letterIndex[lowestIndex] == alphabetLength || letterLocked[lowestIndex])) {
						lowestIndex++;
					}
				}
				if (lowestIndex < wrapIndex) {
					selectedTile = lowestIndex;
				}
			}
		} else if (key == Canvas.KEY_NUM8) {
			if (selectedTile <= wrapIndex - 1 && currentWord.length() > wrapIndex) {
				cursorFromX = letterX[selectedTile];
				cursorFromY = letterY[selectedTile];
				moveProgress = 0;
				int greatestIndex = wrapIndex;
				while (greatestIndex < currentWord.length() - 1
						&& (letterX[greatestIndex] < letterX[selectedTile]
								|| letterIndex[greatestIndex] == alphabetLength || letterLocked[greatestIndex])) {
					greatestIndex++;
				}
				if (greatestIndex == currentWord.length() - 1
						&& (letterLocked[greatestIndex] || letterIndex[greatestIndex] == alphabetLength)) {
					while (greatestIndex > wrapIndex - 1
							&& (letterIndex[greatestIndex] == alphabetLength || letterLocked[greatestIndex])) {
						greatestIndex--;
					}
				}
				if (greatestIndex > wrapIndex - 1) {
					selectedTile = greatestIndex;
				}
			}
		} else if (key == Canvas.KEY_NUM5) {
			// Reveals the chosen letter and every other occurrence, marks its tile as right and
			// takes the retry path, which costs two lives on screen 93.
			cursorFromX = letterX[selectedTile];
			cursorFromY = letterY[selectedTile];
			moveProgress = 0;
			letterLocked[selectedTile] = true;
			int i;
			int holderIndex = 0;
			// Keeps the last matching tile, or tile 0 when none matches.
			for (i = 0; i < alphabetLength; i++) {
				if (wordLetters[selectedTile].compareTo(alphabetLetters[i]) == 0) {
					holderIndex = i;
				}
			}
			selectedTile = holderIndex;
			for (i = 0; i < currentWord.length(); i++) {
				if (wordLetters[i].compareTo(alphabetLetters[selectedTile]) == 0) {
					letterLocked[i] = true;
				}
			}
			cursorMoving = true;
			retryMode = true;
			pressCount = 0;
			tileStates[holderIndex] = 1;
			revealIndex = -1;
			currentScreen = 91;
			Device.clearCommands();
			Device.setCommand(9, 0);
			Device.setCommand(27, 0);
		}
	}

	/**
	 * Events go to the current menu first; fire means key 5 pressed.
	 */
	public final void handleMenuKey(int eventType, int keyCode) {
		screens[currentScreen].handleEvent(keyCode, eventType);
		boolean fire = eventType == 0 && Device.getGameKey(keyCode) == Canvas.KEY_NUM5;
		if (eventType == 3) {
			// Back (command 5) climbs one level; from screens without a parent it leaves the game.
			if (keyCode == 5) {
				screens[currentScreen].select(0);
				if (currentScreen == 2 || currentScreen == 3
						|| currentScreen == 60) {
					currentScreen = 1;
					screens[currentScreen].show();
				} else if (currentScreen == 81) {
					currentScreen = 60;
					screens[currentScreen].show();
				} else if (currentScreen == 4) {
					updateLevelStatusMenu();
					mode = -1;
					currentScreen = 3;
					screens[currentScreen].show();
				} else if (currentScreen == 5) {
					updateLevelSelect();
					currentScreen = 4;
					screens[currentScreen].show();
				} else if (currentScreen == 7) {
					currentScreen = previousScreen;
					if (currentScreen == 89) {
						Device.clearCommands();
						Device.setCommand(9, 0);
						Device.setCommand(27, 0);
						scrollTarget = scrollBoardOffset;
					} else {
						Device.clearCommands();
						Device.setCommand(11, 0);
						Device.setCommand(27, 0);
						scrollTarget = scrollEditOffset;
					}
				} else if (currentScreen == 9 || currentScreen == 10
						|| currentScreen == 11 || currentScreen == 13) {
					currentScreen = 7;
					screens[currentScreen].show();
				} else {
					gameType = -1;
					markConfirmPending();
				}
			} else if (keyCode == 13) {
				markConfirmPending();
				state = 2;
				currentScreen = 1;
				screens[currentScreen].show();
				gameType = -1;
				markConfirmPending();
			} else if (keyCode == 14) {
				if (inRecall) {
					exitRecall();
				} else if (currentScreen == 26) {
					skipScore();
				}
			} else if (keyCode == 10) {
				if (currentScreen == 83) {
					restoreScreen();
				}
			} else if (currentScreen == 30 && (keyCode == 2 || fire)) {
				currentScreen = 31;
			} else if (currentScreen == 30 && keyCode == 7) {
				dialogOpen = true;
				Device.clearCommands();
				Device.setCommand(0, 1);
				Device.setCommand(13, 3);
				currentScreen = returnToScreen;
			}
		}
		// Continue or fire advances the current screen: through the guided sequence 14, 15, 17,
		// 19, 21, 23, 24 and out, and from info screens back to play.
		if (eventType == 3 && keyCode == 1 || fire) {
			if (currentScreen == 59) {
				currentScreen = gameType == 4 ? 1 : 2;
				screens[currentScreen].show();
			} else if (currentScreen == 26 || currentScreen == 29) {
				// A first press during the tally skips to its end; the next one moves on to
				// achievements.
				if (currentScreen == 26 && subState != 4) {
					skipScore();
				} else {
					repaintNeeded = false;
					panelState = 0;
					currentScreen = 27;
				}
			} else if (currentScreen == 27) {
				panelState = 1;
			} else if (currentScreen == 14) {
				currentScreen = 15;
				screens[currentScreen].show();
			} else if (currentScreen == 15) {
				currentScreen = 17;
				screens[currentScreen].show();
			} else if (currentScreen == 17) {
				currentScreen = 19;
				screens[currentScreen].show();
			} else if (currentScreen == 19) {
				currentScreen = 21;
				screens[currentScreen].show();
			} else if (currentScreen == 21) {
				currentScreen = 23;
				screens[currentScreen].show();
			} else if (currentScreen == 23) {
				currentScreen = 24;
				screens[currentScreen].show();
			} else if (currentScreen == 24) {
				exitRecall();
			} else if (currentScreen == 58) {
				currentScreen = 89;
				scrollTarget = scrollBoardOffset;
				if (currentWord.length() > 0) {
					Device.setCommand(8, 3);
				}
				Device.setCommand(10, 1);
			} else if (currentScreen == 28) {
				currentScreen = 89;
				scrollTarget = scrollBoardOffset;
				Device.clearCommands();
				Device.setCommand(9, 0);
				Device.setCommand(27, 0);
			} else if (currentScreen == 83) {
				restoreScreen();
			}
		} else if (eventType == 3 && keyCode == 10000) {
			showStatisticsPage();
		}
	}

	/**
	 * The pause dialog cannot open during the save, and engine states 101, 103 and 104 bypass it
	 * entirely. Closing it in state 4 restores the commands that the current screen uses.
	 */
	public final void setDialogOpen(boolean open) {
		if (open && currentScreen == 110
				&& state == 4) {
			return;
		}
		if (state != 103 && state != 104 && state != 101) {
			super.setDialogOpen(open);
			if (state == 4 && !dialogOpen) {
				Device.clearCommands();
				if (currentScreen == 7) {
					Device.setCommand(0, 1);
					Device.setCommand(5, 3);
				} else if (currentScreen == 9 || currentScreen == 10
						|| currentScreen == 11 || currentScreen == 13) {
					Device.setCommand(5, 3);
				} else if (currentScreen == 83) {
					Device.setCommand(10, 3);
				} else if (currentScreen == 26) {
					Device.setCommand((gameType != 3 && subState != 4)
							? 14
							: 1, 1);
					if (gameType != 3) {
						Device.setCommand(10000, 3);
					}
				} else if (currentScreen == 58) {
					Device.setCommand(1, 1);
				} else if (currentScreen == 28 || currentScreen == 29
						|| currentScreen == 27) {
					Device.setCommand(1, 1);
				} else if (currentScreen == 30) {
					Device.setCommand(2, 1);
					Device.setCommand(7, 3);
				} else if (mode == 42) {
					if (currentWord.length() > 0) {
						Device.setCommand(8, 3);
					}
					Device.setCommand(10, 1);
				} else if (currentScreen == 103) {
					Device.clearCommands();
				} else {
					if (currentScreen == 8) {
						Device.setCommand(11, 3);
					} else {
						Device.setCommand(9, 0);
					}
					if (messageVisible) {
						Device.setCommand(15, 0);
					} else {
						if (inRecall) {
							Device.setCommand(14, 3);
							if (currentScreen == 23 || currentScreen == 24
									|| currentScreen == 14
									|| currentScreen == 15
									|| currentScreen == 17
									|| currentScreen == 19
									|| currentScreen == 21) {
								Device.setCommand(1, 1);
							}
						} else if (!(currentScreen == 104
								|| currentScreen == 101
								|| (currentScreen >= 94 && currentScreen <= 96))) {
							Device.setCommand(27, 0);
						}
					}
				}
			} else if (dialogOpen) {
				if (currentScreen == 30) {
					currentScreen = returnToScreen;
				}
			}
		}
	}

	/**
	 * Action 85 is the end-game item: outside the match it counts a loss and jumps to screen 103,
	 * and the match returns to the category list. Action 1 also counts a loss and clears the game
	 * type.
	 */
	public final void handleDialogResult(int[] result) {
		if (result[1] == 85) {
			savedWordsLeft = 0;
			if (gameType == 1) {
				levelPart = 0;
				currentScreen = 2;
				screens[currentScreen].show();
				resetAnimations(true);
				markConfirmPending();
			} else {
				currentScreen = 103;
				if (gamesPlayed < Integer.MAX_VALUE) gamesPlayed++;
				if (streakWrong < Integer.MAX_VALUE) {
					streakWrong++;
					streakRight = 0;
				}
				if (bestStreakWrong < Integer.MAX_VALUE && streakWrong > bestStreakWrong) {
					bestStreakWrong = streakWrong;
				}
				accuracy = (winCount * 100) / gamesPlayed;
			}
			setDialogOpen(false);
			repaintNeeded = false;
		} else if (result[1] == 1) {
			if (gamesPlayed < Integer.MAX_VALUE) {
				gamesPlayed++;
			}
			if (streakWrong < Integer.MAX_VALUE) {
				streakWrong++;
				streakRight = 0;
			}
			if (bestStreakWrong < Integer.MAX_VALUE && streakWrong > bestStreakWrong) {
				bestStreakWrong = streakWrong;
			}
			accuracy = (winCount * 100) / gamesPlayed;
			gameType = -1;
		}
	}

	/**
	 * Returns at most one new trophy per call, in priority order: all categories cleared, 50 wins,
	 * top rank; -1 when none is due.
	 */
	public final int takeNewTrophy() {
		int result = -1;
		boolean cleared = true;
		for (int i = 0; i < clearedMenuItems.length && cleared; i++) {
			if (!clearedMenuItems[i]) {
				cleared = false;
			}
		}
		if (!allDoneAwarded && cleared) {
			result = 0;
			allDoneAwarded = true;
		} else if (!perfectAwarded && totalWins >= 50) {
			result = 1;
			perfectAwarded = true;
		} else if (!bonusAwarded && getRank() == 0) {
			result = 2;
			bonusAwarded = true;
		}
		return result;
	}

	/**
	 * Built anew on each call so it shows current values; the screen it was opened from is kept
	 * for restoreScreen.
	 */
	public final void showStatisticsPage() {
		screens[83] = new Menu();
		screens[83].setLayout(1, 6, 1);
		screens[83].setTitle(Device.getString(495), null, 1);
		String winCountStr = Device.format(Device.getString(496),
				new String[] { "" + bestAttempts });
		String accuracyStr = Device.format(Device.getString(497),
				new String[] { "" + accuracy });
		String playCountStr = Device.format(Device.getString(498),
				new String[] { "" + gamesPlayed });
		String streakStr = Device.format(Device.getString(499),
				new String[] { "" + bestStreakRight });
		String errorStreakStr = Device.format(Device.getString(500),
				new String[] { "" + bestStreakWrong });

		screens[83].addItem(0, 1, winCountStr, (Image[]) null, 0);
		screens[83].addItem(1, 1, accuracyStr, (Image[]) null, 0);
		screens[83].addItem(2, 1, playCountStr, (Image[]) null, 0);
		screens[83].addItem(3, 1, streakStr, (Image[]) null, 0);
		screens[83].addItem(4, 1, errorStreakStr, (Image[]) null, 0);
		screens[83].setKey(10, 0);
		screens[83].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
		statsReturnScreen = currentScreen;
		currentScreen = 83;
		screens[currentScreen].show();
	}

	public final int getStatisticsPageCount() {
		return 1;
	}

	public final void paintStatistics(Graphics g) {
		paintMenus(g);
	}

	public final void handleStatisticsKey(int eventType, int keyCode) {
		handleMenuKey(eventType, keyCode);
	}

	public final void updateStatistics(int dt) {
		updateMenus(dt);
	}

	/**
	 * Returns to the board or letter editing with their commands, or from the score panel onward
	 * to achievements.
	 */
	private static void restoreScreen() {
		if (statsReturnScreen == 89 || statsReturnScreen == 8) {
			currentScreen = statsReturnScreen;
			Device.clearCommands();
			if (statsReturnScreen == 89) {
				Device.setCommand(9, 0);
			} else {
				Device.setCommand(11, 0);
			}
			Device.setCommand(27, 0);
		} else if (statsReturnScreen == 26) {
			repaintNeeded = false;
			panelState = 0;
			currentScreen = 27;
		}
	}

	public final void resetMenus() {
		gameType = -1;
		mode = -1;
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] != null) {
				screens[i].select(0);
			}
		}
	}

	/**
	 * Resets all progress and runs the save step that follows saveStepIndex.
	 */
	public final void clearProgress() {
		resetProgress();
		saveNextStep(false);
		updateMenuItems();
	}

	public final void addEndGameItem(Menu menu, int type) {
		menu.addItem(type, 0, Device.getString(562), new Image[] {
				dialogImages[2], dialogImages[2], null }, 85);
	}

	private void showBackButton(boolean show) {
		if (show) {
			screen.addItem(7, 0, Device.getString(562),
					new Image[] { dialogImages[2], dialogImages[2], null },
					85);
		} else {
			screen.clearItem(7);
		}
		screen.setSize(GameMenu.screenWidth, GameMenu.screenHeight);
		screen.select(0);
	}

	/**
	 * Builds one screen per step. The number after each item's images is the action id that
	 * updateMenus receives when the item is chosen.
	 */
	private static void initMenuScreen(int screenId) {
		switch (screenId - 70) {
		case 0: {
			screens[1] = GameMenu.createMenu(0, 6, 403);
			screens[1].addItem(0, 0, Device.getString(422),
					new Image[] { dialogImages[9], dialogImages[9], null }, 2);
			screens[1].addItem(1, 0, Device.getString(423),
					new Image[] { dialogImages[10], dialogImages[10], null },
					109);
			screens[1].addItem(2, 0, Device.getString(424),
					new Image[] { dialogImages[11], dialogImages[11], null },
					108);
			screens[1].addItem(3, 0, Device.getString(425),
					new Image[] { dialogImages[12], dialogImages[12], null }, 3);
			screens[1].addItem(4, 0, Device.getString(426),
					new Image[] { dialogImages[13], dialogImages[13], null },
					59);
			screens[1].addItem(5, 0, Device.getString(427),
					new Image[] { dialogImages[13], dialogImages[13], null },
					60);
			screens[1].setKey(0, 0);
			screens[1].setKey(13, 1);
			screens[1].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 1: {
			screens[2] = GameMenu.createMenu(0, 6, 428);
			// The six category items; their enabled states are set by updateMenuItems.
			screens[2].addItem(0, 0, Device.getString(429),
					new Image[] { dialogImages[3], dialogImages[3], dialogImages[17] },
					35);
			screens[2].addItem(1, 0, Device.getString(430),
					new Image[] { dialogImages[4], dialogImages[4], dialogImages[17] },
					36);
			screens[2].addItem(2, 0, Device.getString(431),
					new Image[] { dialogImages[5], dialogImages[5], dialogImages[17] },
					37);
			screens[2].addItem(3, 0, Device.getString(432), new Image[] {
					dialogImages[6], dialogImages[6], dialogImages[17] }, 38);
			screens[2].addItem(4, 0, Device.getString(433), new Image[] {
					dialogImages[7], dialogImages[7], dialogImages[17] }, 39);
			screens[2].addItem(5, 0, Device.getString(434), new Image[] {
					dialogImages[8], dialogImages[8], dialogImages[17] }, 40);
			screens[2].setKey(0, 0);
			screens[2].setKey(5, 1);
			screens[2].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			updateMenuItems();
			break;
		}
		case 2: {
			screens[3] = GameMenu.createMenu(0, 2, 455);
			screens[3].addItem(0, 0, Device.getString(459), new Image[] {
					dialogImages[0], dialogImages[0], dialogImages[17] }, 41);
			// Item 0, custom play, starts in state 1 until updateLevelStatusMenu finds a stored
			// word.
			screens[3].setEnabled(0, 1);
			screens[3].addItem(1, 0, Device.getString(460), new Image[] {
					dialogImages[0], dialogImages[0], dialogImages[17] }, 42);
			screens[3].setKey(0, 0);
			screens[3].setKey(5, 1);
			screens[3].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 3: {
			screens[4] = GameMenu.createMenu(0, 5, 456);
			for (int i = 0; i < 5; i++) {
				screens[4].addItem(i, 0, Device.getString(461) + " " + (i + 1),
						new Image[] { dialogImages[0], dialogImages[0], dialogImages[17] }, 43 + i);
				screens[4].setEnabled(0, 1);
			}
			screens[4].setKey(0, 0);
			screens[4].setKey(5, 1);
			screens[4].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 4: {
			screens[5] = GameMenu.createMenu(0, 10, 457);
			for (int i = 0; i < 10; i++) {
				screens[5].addItem(i, 0, "", (Image[]) null, 48 + i);
			}
			screens[5].setKey(0, 0);
			screens[5].setKey(5, 1);
			screens[5].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 5: {
			screens[58] = GameMenu.createTextItem(458, -1, null, 1, 0);
			screens[58].addItem(0, 1, Device.getString(463), (Image[]) null, 0);
			screens[58].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 6: {
			screens[59] = GameMenu.createMenu(1, 2, 426);
			screens[59].setLayout(1, 20, 0);
			screens[59]
					.setTitle(Device.getString(426), null, 1);
			break;
		}
		case 7: {
			if (scoreNameIds == null) {
				// Built-in names and scores come from strings; the score list is first filled with
				// string ids, then each is replaced by the parsed number.
				scoreNameIds = new int[] { 502, 503, 504, 505, 506, 507, 508, 509, 510,
						511, 512, 513, 514, 515, 516, 517, 518, 519, 520, 521 };
			}
			scoreList = new int[] { 522, 523, 524, 525, 526, 527, 528, 529,
					530, 531, 532, 533, 534, 535, 536, 537, 538, 539, 540, 541 };
			for (int i = 0; i < 20; i++) {
				scoreList[i] = Integer.parseInt(Device
						.getString(scoreList[i]));
				screens[59].addItem(
						i,
						1,
						(i + 1) + Device.getString(542) + " "
								+ Device.getString(scoreNameIds[i]) + " "
								+ Device.getString(543) + " " + scoreList[i]
								+ " " + Device.getString(544), (Image[]) null,
						0);
			}
			screens[59].setKey(1, 0);
			screens[59].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 8: {
			// Titles and descriptions for the 20 achievements, indexed like achievementUnlocked.
			if (achievementTitleIds == null) {
				achievementTitleIds = new int[] { 564, 565, 566, 567, 568, 569, 570, 571, 572,
						573, 574, 575, 576, 577, 578, 579, 580, 581, 582, 583 };
			}
			if (achievementTextIds == null) {
				achievementTextIds = new int[] { 584, 585, 586, 587, 588, 589, 590, 591, 592,
						593, 594, 595, 596, 597, 598, 599, 600, 601, 602, 603 };
			}
			screens[60] = GameMenu.createMenu(0, 20, 427);
			for (int i = 0; i < 20; i++) {
				screens[60].addItem(i, 0, Device.getString(achievementTitleIds[i]),
						new Image[] { dialogImages[17], dialogImages[17], accentImages[i % 3] },
						61 + i);
			}
			screens[60].setKey(0, 0);
			screens[60].setKey(5, 1);
			screens[60].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 9: {
			screens[81] = GameMenu.createMenu(1, 1, 427);
			screens[81].setLayout(1, 1, 0);
			screens[81].addItem(0, 1, Device.getString(605), (Image[]) null, 0);
			screens[81].setTitle(Device.getString(605), null, 1);
			screens[81].setKey(5, 0);
			screens[81].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 10: {
			screens[27] = GameMenu.createMenu(1, 1, 427);
			screens[27].setLayout(1, 3, 3);
			screens[27].addItem(0, 1, Device.getString(605), (Image[]) null, 0);
			Image[] images = { accentImages[0], accentImages[0], null };
			screens[27].addItem(1, 1, null, images, 0);
			screens[27].addItem(2, 1, Device.getString(605), (Image[]) null, 0);
			screens[27].setTitle(Device.getString(605), null, 1);
			screens[27].setKey(1, 0);
			screens[27].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 11: {
			screens[7] = GameMenu.createMenu(0, 7, 436);
			screens[7].addItem(0, 0, Device.getString(437), new Image[] {
					dialogImages[14], dialogImages[14], null }, 8);
			screens[7].addItem(1, 0, Device.getString(438), new Image[] {
					dialogImages[1], dialogImages[1], null }, 9);
			screens[7].addItem(2, 0, Device.getString(439), new Image[] {
					dialogImages[1], dialogImages[1], null }, 10);
			screens[7].addItem(3, 0, Device.getString(440), new Image[] {
					dialogImages[1], dialogImages[1], null }, 11);
			screens[7].addItem(4, 0, Device.getString(441), new Image[] {
					dialogImages[1], dialogImages[1], null }, 13);
			screens[7].addItem(5, 0, Device.getString(442), new Image[] {
					dialogImages[1], dialogImages[1], null }, 14);
			screens[7].setKey(0, 0);
			screens[7].setKey(5, 1);
			screens[7].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 12: {
			screens[9] = GameMenu.createTextItem(438, -1, null, 0, 5);
			screens[9].addItem(0, 1, Device.getString(410), (Image[]) null, 0);
			screens[9].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 13: {
			screens[10] = GameMenu.createTextItem(439, -1, null, 0, 5);
			screens[10].addItem(0, 1, Device.getString(408), (Image[]) null, 0);
			screens[10].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 14: {
			screens[11] = GameMenu.createTextItem(440, -1, null, 0,
					5);
			screens[11].addItem(0, 1, Device.getString(413), (Image[]) null, 0);
			screens[11].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 15: {
			screens[13] = GameMenu.createTextItem(441, -1, null, 0, 5);
			screens[13].addItem(0, 1, Device.getString(415), (Image[]) null, 0);
			screens[13].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 16: {
			screens[14] = GameMenu.createTextItem(444, -1, null, 1,
					14);
			screens[14].addItem(0, 1, Device.getString(445), (Image[]) null, 0);
			screens[14].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 17: {
			screens[15] = GameMenu.createTextItem(444, 446, null, 1,
					14);
			screens[15].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 18: {
			screens[17] = GameMenu.createTextItem(444, 447, null, 1,
					14);
			screens[17].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 19: {
			screens[19] = GameMenu.createTextItem(444, 448, null, 1,
					14);
			screens[19].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 20: {
			screens[21] = GameMenu.createTextItem(444, 449, null, 1,
					14);
			screens[21].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 21: {
			screens[23] = GameMenu.createTextItem(444, 450, null, 1,
					14);
			screens[23].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 22: {
			screens[24] = GameMenu.createTextItem(444, 451, null, 1,
					14);
			screens[24].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 23: {
			screens[28] = GameMenu.createTextItem(465, -1, null, 1, 0);
			screens[28].addItem(0, 1, Device.getString(466), (Image[]) null, 0);
			screens[28].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 24: {
			screens[29] = GameMenu.createTextItem(482, -1, null, 1, 0);
			screens[29].addItem(0, 1, Device.getString(468), (Image[]) null, 0);
			screens[29].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			break;
		}
		case 25: {
			screens[30] = GameMenu.createTextItem(403, -1, null, 2, 7);
			screens[30].addItem(0, 1, Device.getString(491),
					(Image[]) null, 0);
			screens[30].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
			// This is the last screen built, so loadMenuStep skips further menu work after it.
			helpShown = true;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Rebuilds the in-game menu: the match has no letter-editing item, and the scroll toggle
	 * appears only when the board scrolls, giving 5 to 7 items.
	 */
	private static void setupMenuScreen() {
		int i;
		screens[7].clear();
		if (gameType == 1) {
			if (scrollable) {
				screens[7] = GameMenu.createMenu(0, 6, 436);
			} else {
				screens[7] = GameMenu.createMenu(0, 5, 436);
			}
			i = 0;
			screens[7].addItem(i, 0, Device.getString(438),
					new Image[] { dialogImages[1], dialogImages[1], null }, 9);
			i++;
			screens[7].addItem(i, 0, Device.getString(439),
					new Image[] { dialogImages[1], dialogImages[1], null }, 10);
			i++;
			screens[7].addItem(i, 0, Device.getString(440),
					new Image[] { dialogImages[1], dialogImages[1], null }, 11);
			i++;
			screens[7].addItem(i, 0, Device.getString(441),
					new Image[] { dialogImages[1], dialogImages[1], null }, 13);
			i++;
			screens[7].addItem(i, 0, Device.getString(442),
					new Image[] { dialogImages[1], dialogImages[1], null }, 14);
			i++;
			if (scrollable) {
				screens[7].addItem(i, 0, Device.getString(443), new Image[] {
						dialogImages[15], dialogImages[15], null }, 25);
			}
			screens[7].setKey(0, 0);
			screens[7].setKey(5, 1);
			screens[7].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
		} else {
			if (scrollable) {
				screens[7] = GameMenu.createMenu(0, 7, 436);
			} else {
				screens[7] = GameMenu.createMenu(0, 6, 436);
			}
			i = 0;
			screens[7].addItem(i, 0, Device.getString(437),
					new Image[] { dialogImages[14], dialogImages[14], null }, 8);
			i++;
			screens[7].addItem(i, 0, Device.getString(438),
					new Image[] { dialogImages[1], dialogImages[1], null }, 9);
			i++;
			screens[7].addItem(i, 0, Device.getString(439),
					new Image[] { dialogImages[1], dialogImages[1], null }, 10);
			i++;
			screens[7].addItem(i, 0, Device.getString(440),
					new Image[] { dialogImages[1], dialogImages[1], null }, 11);
			i++;
			screens[7].addItem(i, 0, Device.getString(441),
					new Image[] { dialogImages[1], dialogImages[1], null }, 13);
			i++;
			screens[7].addItem(i, 0, Device.getString(442),
					new Image[] { dialogImages[1], dialogImages[1], null }, 14);
			i++;
			if (scrollable) {
				screens[7].addItem(i, 0, Device.getString(443),
						new Image[] { dialogImages[15], dialogImages[15], null }, 25);
			}
			screens[7].setKey(0, 0);
			screens[7].setKey(5, 1);
			screens[7].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
		}
	}

	/**
	 * Item 0 is left as built; items 1 to 5 get state 0 when cleared and 1 otherwise, and only
	 * state 0 items are started by updateMenus.
	 */
	private static void updateMenuItems() {
		if (screens[2] != null) {
			for (int i = 1; i < screens[2].itemCount; i++) {
				screens[2].setEnabled(i,
						clearedMenuItems[i] ? 0 : 1);
			}
		}
	}

	/**
	 * The intro text differs between round one and round two of the match.
	 */
	private static void setupSelectScreen() {
		screens[28].clear();
		if (levelPart == 0) {
			screens[28] = createScreen(3, 465, 466, (String[]) null, 1, 0);
		} else {
			screens[28] = createScreen(3, 465, 467, (String[]) null, 1, 0);
		}
	}

	/**
	 * Lists the ten slots of the chosen set, empty slots showing the placeholder string.
	 */
	private static void showSavedWords() {
		int setStart = (levelSet * 10) + ((menuSelection - 35) * 10);
		for (int i = 0; i < 10; i++) {
			screens[5].clearItem(i);
			screens[5].addItem(i, 0,
					(levelLetterCodes[setStart + i] == -4) ? Device
							.getString(462) : savedLevelWords[setStart + i],
					(Image[]) null, 48 + i);
		}
		screens[5].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
		screens[5].select(0);
		screens[5].show();
		currentScreen = 5;
	}

	private static void updateCategoryStates() {
		for (int i = 0; i < 20; i++) {
			screens[60].setEnabled(i, achievementUnlocked[i] ? 1
					: 0);
		}
	}

	/**
	 * Builds a one-item text screen; a zero focus row or scroll position sets no key.
	 */
	private static Menu createScreen(int layout, int titleId, int textId,
			String[] format, int focusRow, int scrollPos) {
		Menu menu;
		menu = new Menu();
		menu.setLayout(1, 1, layout);
		if (titleId != -1) {
			menu.setTitle(Device.getString(titleId),
					null, 1);
		}
		if (textId != -1) {
			String text = Device.getString(textId);
			if (format != null) {
				text = Device.format(text, format);
			}
			menu.addItem(0, 1, text, (Image[]) null, 0);
		}
		menu.setSize(GameMenu.screenWidth, GameMenu.screenHeight);
		if (scrollPos != 0) {
			menu.setKey(scrollPos, 1);
		}
		if (focusRow != 0) {
			menu.setKey(focusRow, 0);
		}
		return menu;
	}

	/**
	 * Both rounds lost, or both won in the same seconds, is a draw; otherwise the round won, or
	 * won faster, wins. Both won in 30 s and 42 s gives round one.
	 */
	private void showResult() {
		showBackButton(false);
		messageVisible = false;
		screens[29].clear();
		if (!levelWon[0] && !levelWon[1] || levelWon[0] && levelWon[1] && levelTime[0] == levelTime[1]) {
			screens[29] = createScreen(3, 482, 470, null, 1, 0);
			return;
		}
		if (levelWon[0] && !levelWon[1] || levelWon[0] && levelWon[1] && levelTime[0] < levelTime[1]) {
			if (firstPlayerWins < Integer.MAX_VALUE) {
				firstPlayerWins++;
			}
			screens[29] = createScreen(3, 482, 468, null, 1, 0);
			return;
		}
		if (!levelWon[0] && levelWon[1] || levelWon[0] && levelWon[1] && levelTime[0] > levelTime[1]) {
			if (secondPlayerWins < Integer.MAX_VALUE) {
				secondPlayerWins++;
			}
			screens[29] = createScreen(3, 482, 469, null, 1, 0);
		}
	}

	/**
	 * Item 0 gets state 0 only when some of the fifty slots holds a word.
	 */
	private static void updateLevelStatusMenu() {
		int i;
		for (i = 0; i < levelLetterCodes.length && levelLetterCodes[i] == -4; i++) {
		}
		screens[3].setEnabled(0, i < levelLetterCodes.length ? 0 : 1);
	}

	/**
	 * When playing custom words a set is selectable only if it holds a word; when editing every
	 * set is.
	 */
	private static void updateLevelSelect() {
		for (int i = 0; i < 5; i++) {
			boolean hasWords = true;
			if (mode == 41) {
				int setStart = i * 10;
				int j;
				for (j = 0; j < 10 && levelLetterCodes[setStart + j] == -4; j++) {
				}
				hasWords = j < 10;
			}
			screens[4].setEnabled(i, hasWords ? 0 : 1);
		}
	}

	/**
	 * Builds the score panel: custom play shows only a win or loss line and marks the tally
	 * finished; other types add a time line and a score row to count into.
	 */
	private void updateScoreLine() {
		showBackButton(false);
		screens[26] = new Menu();
		int rows;
		if (mode == 41) {
			rows = 2;
		} else {
			rows = 3;
		}
		screens[26].setLayout(1, rows, 3);
		screens[26].setTitle(Device.getString(545), null, 1);
		if (mode == 41) {
			screens[26].addItem(0, 1, Device.getString(savedWordsLeft == 0 ? 549 : 548), (Image[]) null, 0);
			subState = 4;
		} else {
			screens[26].addItem(0, 1, null, (Image[]) null, 0);
			int hours = 0;
			int seconds;
			int minutes;
			// Timed rounds show the time left; others show elapsed time, with hours only when
			// present, so 75000 ms gives 01:15.
			if (gameType == 2) {
				seconds = (timeLimit - timeElapsed) / 1000 % 60;
				minutes = (timeLimit - timeElapsed) / 60000;
			} else {
				seconds = elapsedMs / 1000 % 60;
				minutes = elapsedMs / 60000 % 60;
				hours = elapsedMs / 3600000;
			}
			timeText = "";
			if (hours > 0) {
				if (hours >= 10) {
					timeText = timeText + hours + ":";
				} else {
					timeText = "0" + timeText + hours + ":";
				}
			}
			if (minutes >= 10) {
				timeText = timeText + minutes + ":";
			} else {
				timeText = timeText + "0" + minutes + ":";
			}
			if (seconds >= 10) {
				timeText = timeText + seconds;
			} else {
				timeText = timeText + "0" + seconds;
			}
			timeText = " " + timeText;
			updateScoreLineTicks();
			screens[26].addItem(2, 1, " ", (Image[]) null, 0);
			subState = 0;
		}
		screens[26].setKey(14, 0);
		if (gameType != 3) {
			screens[26].setKey(14, 0);
			screens[26].setKey(10000, 1);
		} else {
			screens[26].setKey(1, 0);
		}
		screens[26].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
	}

	/**
	 * The score is zero-padded to three digits, so 7 shows as 007.
	 */
	private void updateScoreLineTicks() {
		String score;
		for (score = "" + cashScore; score.length() < 3; score = "0" + score) {
		}
		screens[26].setValues(1, new int[] { 17, 20, 15, 10, 35 }, new int[] { 6, 3, 3, 3, 2 },
				new String[] { null, score, null, null, timeText },
				new Image[] { dialogImages[19], null, dialogImages[20], dialogImages[18], null });
		screens[26].setSize(GameMenu.screenWidth, GameMenu.screenHeight);
	}

	/**
	 * Adds every remaining pool to cashScore at once; with fastForward set, step 1 then finds no
	 * page left and shows the closing page.
	 */
	private void skipScore() {
		if (subState == 0 || pageIndex < 0) {
			pageIndex = 0;
		}
		while (pageIndex < 4) {
			cashScore += bonusPoints[pageIndex];
			pageIndex++;
		}
		if (screens[26] != null) {
			updateScoreLineTicks();
		}
		fastForward = true;
		subState = 1;
	}

	/**
	 * True when the character at that word position belongs to any letter group.
	 */
	private static boolean isLetterInGroups(int index) {
		boolean found = false;
		for (int i = 0; i < letterGroupA.length(); i++) {
			if (groupAChars[i].compareTo(wordLetters[index]) == 0) {
				found = true;
			}
		}
		for (int i = 0; i < letterGroupB.length(); i++) {
			if (groupBChars[i].compareTo(wordLetters[index]) == 0) {
				found = true;
			}
		}
		for (int i = 0; i < letterGroupC.length(); i++) {
			if (groupCChars[i].compareTo(wordLetters[index]) == 0) {
				found = true;
			}
		}
		for (int i = 0; i < letterGroupD.length(); i++) {
			if (groupDChars[i].compareTo(wordLetters[index]) == 0) {
				found = true;
			}
		}
		for (int i = 0; i < letterGroupE.length(); i++) {
			if (groupEChars[i].compareTo(wordLetters[index]) == 0) {
				found = true;
			}
		}
		return found;
	}

	// the first character of a letter group stands for every letter of that group
	private static int findGroupLetterIndex(int index) {
		// Returns -1 when the character is in no group or the group's first character is not a
		// tile; later groups are searched only until one matches.
		int result = -1;
		String base = null;
		for (int i = 0; i < letterGroupA.length(); i++) {
			if (groupAChars[i].compareTo(wordLetters[index]) == 0) {
				base = groupAChars[0];
			}
		}
		for (int i = 0; i < letterGroupB.length() && base == null; i++) {
			if (groupBChars[i].compareTo(wordLetters[index]) == 0) {
				base = groupBChars[0];
			}
		}
		for (int i = 0; i < letterGroupC.length() && base == null; i++) {
			if (groupCChars[i].compareTo(wordLetters[index]) == 0) {
				base = groupCChars[0];
			}
		}
		for (int i = 0; i < letterGroupD.length() && base == null; i++) {
			if (groupDChars[i].compareTo(wordLetters[index]) == 0) {
				base = groupDChars[0];
			}
		}
		for (int i = 0; i < letterGroupE.length() && base == null; i++) {
			if (groupEChars[i].compareTo(wordLetters[index]) == 0) {
				base = groupEChars[0];
			}
		}
		if (base != null) {
			for (int i = 0; i < alphabetLength && result == -1; i++) {
				if (alphabetLetters[i].compareTo(base) == 0) {
					result = i;
				}
			}
		}
		return result;
	}

	/**
	 * Locks every word position whose tile is the picked one and returns whether there was one;
	 * the empty reveal order lets screen 91 finish at once.
	 */
	private static boolean currentWordLettersAllMatched() {
		boolean found = false;
		int[] order = new int[currentWord.length()];
		for (int i = 0; i < currentWord.length(); i++) {
			if (letterIndex[i] == selectedTile) {
				found = true;
				letterLocked[i] = true;
			}
		}
		if (found) {
			setRevealOrder(0, order);
		}
		return found;
	}

	/**
	 * Letters without a tile never block a win.
	 */
	private static boolean allLettersLocked() {
		boolean locked = true;
		for (int i = 0; i < currentWord.length(); i++) {
			if (!letterLocked[i] && letterIndex[i] != alphabetLength) {
				locked = false;
			}
		}
		return locked;
	}

	/**
	 * Replaces all frame set and animation arrays; every animation slot starts free.
	 */
	private static void initImageCache(int setCount, int animCount) {
		releaseAnimations();
		frameImages = new Image[setCount][];
		frameSetIds = new int[setCount];
		frameData = new byte[setCount][];
		frameCounts = new int[setCount][];
		frameStride = new int[setCount];
		frameSetCount = -1;
		animSet = new int[animCount];
		animSequence = new int[animCount];
		animFrame = new int[animCount];
		animTime = new int[animCount];
		animX = new int[animCount];
		animY = new int[animCount];
		animCapacity = animCount;
		animActive = new int[animCount];
		animLoop = new int[animCount];
		animScrolls = new boolean[animCount];
		for (int i = 0; i < animCount; i++) {
			animFrame[i] = -1;
			animActive[i] = 0;
			animLoop[i] = 0;
		}
	}

	private static void releaseAnimations() {
		// Runs before the arrays are dropped, while animCapacity still matches them.
		resetAnimations(true);
		frameImages = null;
		frameSetIds = null;
		frameData = null;
		frameCounts = null;
		frameStride = null;
		animSet = null;
		animSequence = null;
		animFrame = null;
		animTime = null;
		animX = null;
		animY = null;
		animActive = null;
		animLoop = null;
		animScrolls = null;
		frameSetCount = -1;
		animCapacity = 0;
	}

	/**
	 * Slots outside 0 to 14 are ignored; the return value lets callers clear their stored id in
	 * the same statement.
	 */
	private static int releaseFrame(int id) {
		if (id > -1 && id < 15) {
			frameImages[id] = null;
			frameData[id] = null;
			frameSetIds[id] = -1;
			if (frameSetCount > -1) {
				frameSetCount--;
			}
		}
		return -1;
	}

	// frame records are 6 bytes: x, y, visible flag, ?, image index, ?
	private static int loadFrameSet(int resourceId) {
		// Records hold x and y offsets at bytes 0 and 1, a visible flag at 2 and an image index at
		// 4. The image of the last invisible record separates sequences, and the stride is the
		// longest sequence plus one, so sequence s frame f is record f + stride * s. Records 1, 2,
		// 9, 3, 4, 9 with 9 invisible give sequences of 2 frames and stride 3.
		int slot;
		for (slot = 0; slot <= frameSetCount && frameSetIds[slot] != resourceId; slot++) {
		}
		if (slot > frameSetCount) {
			frameSetCount++;
			frameSetIds[frameSetCount] = resourceId;
			frameData[frameSetCount] = Device.loadBytes(resourceId);
			int frameCount = frameData[frameSetCount].length / 6;
			int maxImage = 0;
			int markerImage = 0;
			for (int i = 0; i < frameCount; i++) {
				int image = frameData[frameSetCount][i * 6 + 4] & 0xff;
				if (maxImage < image) {
					maxImage = image;
				}
				if ((frameData[frameSetCount][i * 6 + 2] & 0xff) == 0) {
					markerImage = frameData[frameSetCount][i * 6 + 4] & 0xff;
				}
			}
			frameImages[frameSetCount] = new Image[maxImage + 1];
			int[] lengths = new int[frameCount];
			int length = 0;
			int sequence = 0;
			int i = 0;
			// Counts the records between runs of the separator image; a separator at the end
			// closes the last sequence again.
			while (i < frameCount) {
				if (markerImage == (frameData[frameSetCount][i * 6 + 4] & 0xff)) {
					lengths[sequence] = length;
					int j;
					for (j = i; j < frameCount && markerImage == (frameData[frameSetCount][j * 6 + 4] & 0xff); j++) {
					}
					i = j;
					sequence++;
					if (i == frameCount) {
						lengths[sequence] = length;
						continue;
					}
					length = 0;
					continue;
				}
				length++;
				i++;
			}
			frameCounts[frameSetCount] = new int[sequence + 1];
			System.arraycopy(lengths, 0, frameCounts[frameSetCount], 0, sequence + 1);
			frameStride[frameSetCount] = frameCounts[frameSetCount][0];
			for (int j = 1; j < frameCounts[frameSetCount].length; j++) {
				if (frameCounts[frameSetCount][j] > frameStride[frameSetCount]) {
					frameStride[frameSetCount] = frameCounts[frameSetCount][j];
				}
			}
			frameStride[frameSetCount]++;
			return frameSetCount;
		}
		return slot;
	}

	/**
	 * With all false, looping animations keep playing.
	 */
	private static void resetAnimations(boolean all) {
		for (int i = 0; i < animCapacity; i++) {
			if (all || animLoop[i] != 1) {
				animFrame[i] = -1;
			}
		}
	}

	private static void restartAnim(int index) {
		animActive[index] = 1;
		animFrame[index] = 0;
		animTime[index] = 0;
	}

	/**
	 * Uses the first free slot; when the pool is full nothing is added and animCapacity is
	 * returned.
	 */
	private static int addAnim(int set, int sequence, int x, int y, int loop, boolean scrolls) {
		int slot;
		for (slot = 0; slot < animCapacity && animFrame[slot] > -1; slot++) {
		}
		if (slot < animCapacity) {
			animTime[slot] = 0;
			animSet[slot] = set;
			animSequence[slot] = sequence;
			animFrame[slot] = 0;
			animX[slot] = x;
			animY[slot] = y;
			animLoop[slot] = loop;
			animActive[slot] = 1;
			animScrolls[slot] = scrolls;
		}
		return slot;
	}

	/**
	 * Each animation advances one frame per 100 ms; non-looping ones free their slot at the end.
	 * Returns false while any non-looping animation runs, and with ignoreLooping false also while
	 * a looping one runs.
	 */
	private static boolean updateAnims(int delta, boolean ignoreLooping) {
		boolean finished = true;
		if (!animsUpdated) {
			animsUpdated = true;
			for (int i = 0; i < animCapacity; i++) {
				if (animFrame[i] > -1 && animActive[i] == 1) {
					animTime[i] += delta;
					animFrame[i] = animTime[i] / 100;
					if (animFrame[i] >= frameCounts[animSet[i]][animSequence[i]]) {
						if (animLoop[i] == 1) {
							restartAnim(i);
						} else {
							animFrame[i] = -1;
						}
					} else if (!ignoreLooping || animLoop[i] != 1) {
						finished = false;
					}
				}
			}
		}
		return finished;
	}

	/**
	 * Draws the current frame record of every running animation, skipping invisible records.
	 */
	private static void drawAnimations(Graphics g) {
		for (int i = 0; i < animCapacity; i++) {
			if (animActive[i] != 0 && animFrame[i] > -1 && animFrame[i] < frameCounts[animSet[i]][animSequence[i]]) {
				int offset = (animFrame[i] + frameStride[animSet[i]] * animSequence[i]) * 6;
				if (frameData[animSet[i]][offset + 2] != 0) {
					g.drawImage(frameImages[animSet[i]][frameData[animSet[i]][offset + 4] & 0xff],
							frameData[animSet[i]][offset] + animX[i],
							frameData[animSet[i]][offset + 1] + animY[i] + (animScrolls[i] ? scrollOffset : 0), 20);
				}
			}
		}
	}

	/**
	 * Draws one frame of a set; paintGame uses frame 0 of sequence 0 for each lost life.
	 */
	private static void drawFrame(Graphics g, int set, int sequence, int frame, int x, int y) {
		int offset = (frame + frameStride[set] * sequence) * 6;
		if (frameData[set][offset + 2] != 0) {
			g.drawImage(frameImages[set][frameData[set][offset + 4] & 0xff], frameData[set][offset] + x,
					frameData[set][offset + 1] + y, 20);
		}
	}

	/**
	 * Arrays are allocated first so resetProgress can fill them; with no save the defaults are
	 * written. Fields are read in the order saveStep writes them, and a read failure keeps what
	 * was read so far.
	 */
	private void loadSaveData() {
		DataInputStream stream = null;
		if (hasSaveData()) {
			stream = openSaveStream();
		}
		if (levelStarted == null) {
			levelStarted = new boolean[6];
		}
		if (clearedMenuItems == null) {
			clearedMenuItems = new boolean[6];
		}
		if (unlockedFlags == null) {
			unlockedFlags = new boolean[1000];
		}
		if (levelSlot == null) {
			levelSlot = new int[5];
		}
		if (levelLetterCodes == null) {
			levelLetterCodes = new int[50];
		}
		if (savedLevelWords == null) {
			savedLevelWords = new String[50];
		}
		if (levelWins == null) {
			levelWins = new int[6];
		}
		if (modePlays == null) {
			modePlays = new int[4];
		}
		if (achievementUnlocked == null) {
			achievementUnlocked = new boolean[20];
		}
		if (stream == null) {
			resetProgress();
			saveNextStep(false);
			return;
		}
		try {
			totalScore = stream.readInt();
			firstVisit = stream.readBoolean();
			allDoneAwarded = stream.readBoolean();
			perfectAwarded = stream.readBoolean();
			bonusAwarded = stream.readBoolean();
			for (int i = 0; i < 6; i++) {
				levelStarted[i] = stream.readBoolean();
				clearedMenuItems[i] = stream.readBoolean();
			}
			totalWins = stream.readInt();
			streakRight = stream.readInt();
			streakWrong = stream.readInt();
			difficulty = stream.readInt();
			for (int i = 0; i < 1000; i++) {
				unlockedFlags[i] = stream.readBoolean();
			}
			for (int i = 0; i < 5; i++) {
				levelSlot[i] = stream.readInt();
			}
			for (int i = 0; i < 50; i++) {
				levelLetterCodes[i] = stream.readInt();
			}
			for (int i = 0; i < 50; i++) {
				savedLevelWords[i] = stream.readUTF();
			}
			bestAttempts = stream.readInt();
			accuracy = stream.readInt();
			gamesPlayed = stream.readInt();
			winCount = stream.readInt();
			bestStreakRight = stream.readInt();
			bestStreakWrong = stream.readInt();
			for (int i = 0; i < 6; i++) {
				levelWins[i] = stream.readInt();
			}
			for (int i = 0; i < 4; i++) {
				modePlays[i] = stream.readInt();
			}
			for (int i = 0; i < 20; i++) {
				achievementUnlocked[i] = stream.readBoolean();
			}
			firstPlayerWins = stream.readInt();
			secondPlayerWins = stream.readInt();
			lastLevelPlayed = stream.readInt();
			levelChainCount = stream.readInt();
		} catch (Exception e) {
		}
	}

	/**
	 * Only the first category starts cleared; category index 5, the random choice, counts as
	 * started so it never forces the first word.
	 */
	private static void resetProgress() {
		totalScore = 0;
		firstVisit = true;
		allDoneAwarded = false;
		perfectAwarded = false;
		bonusAwarded = false;
		clearedMenuItems[0] = true;
		for (int i = 0; i < 6; i++) {
			levelStarted[i] = i == 5;
			if (i > 0) {
				clearedMenuItems[i] = false;
			}
		}
		totalWins = 0;
		streakRight = 0;
		streakWrong = 0;
		difficulty = 0;
		for (int i = 0; i < 1000; i++) {
			unlockedFlags[i] = false;
		}
		for (int i = 0; i < 5; i++) {
			levelSlot[i] = -1;
		}
		for (int i = 0; i < 50; i++) {
			levelLetterCodes[i] = -4;
		}
		for (int i = 0; i < 50; i++) {
			savedLevelWords[i] = Device.getString(462);
		}
		bestAttempts = 0;
		accuracy = 0;
		gamesPlayed = 0;
		winCount = 0;
		bestStreakRight = 0;
		bestStreakWrong = 0;
		for (int i = 0; i < 6; i++) {
			levelWins[i] = 0;
		}
		for (int i = 0; i < 4; i++) {
			modePlays[i] = 0;
		}
		for (int i = 0; i < 20; i++) {
			achievementUnlocked[i] = false;
		}
		firstPlayerWins = 0;
		secondPlayerWins = 0;
		lastLevelPlayed = -1;
		levelChainCount = 0;
	}

	/**
	 * Runs the next step and reports true once all 17 steps have run, which takes 18 calls from 0.
	 */
	private boolean saveNextStep(boolean commit) {
		saveStepIndex++;
		if (saveStepIndex < 18) {
			saveStep(commit, saveStepIndex);
		}
		if (saveStepIndex >= 18) {
			return true;
		}
		return false;
	}

	/**
	 * Step 1 creates the buffer, steps 2 to 13 write fields in the order loadSaveData reads them,
	 * 14 takes the bytes, 15 stores them, 16 commits only when asked, and 17 releases the buffer.
	 * A failing step skips the rest of that step.
	 */
	private void saveStep(boolean commit, int step) {
		if (step == 1) {
			saveBuffer = new ByteArrayOutputStream();
			saveOutput = new DataOutputStream(saveBuffer);
		}
		try {
			if (step == 2) {
				saveOutput.writeInt(totalScore);
				saveOutput.writeBoolean(firstVisit);
				saveOutput.writeBoolean(allDoneAwarded);
				saveOutput.writeBoolean(perfectAwarded);
				saveOutput.writeBoolean(bonusAwarded);
			} else if (step == 3) {
				for (int i = 0; i < clearedMenuItems.length; i++) {
					saveOutput.writeBoolean(levelStarted[i]);
					saveOutput.writeBoolean(clearedMenuItems[i]);
				}
			} else if (step == 4) {
				saveOutput.writeInt(totalWins);
				saveOutput.writeInt(streakRight);
				saveOutput.writeInt(streakWrong);
				saveOutput.writeInt(difficulty);
			} else if (step == 5) {
				for (int i = 0; i < 1000; i++) {
					saveOutput.writeBoolean(unlockedFlags[i]);
				}
			} else if (step == 6) {
				for (int i = 0; i < 5; i++) {
					saveOutput.writeInt(levelSlot[i]);
				}
			} else if (step == 7) {
				for (int i = 0; i < 50; i++) {
					saveOutput.writeInt(levelLetterCodes[i]);
				}
			} else if (step == 8) {
				for (int i = 0; i < 50; i++) {
					saveOutput.writeUTF(savedLevelWords[i]);
				}
			} else if (step == 9) {
				saveOutput.writeInt(bestAttempts);
				saveOutput.writeInt(accuracy);
				saveOutput.writeInt(gamesPlayed);
				saveOutput.writeInt(winCount);
				saveOutput.writeInt(bestStreakRight);
				saveOutput.writeInt(bestStreakWrong);
			} else if (step == 10) {
				for (int i = 0; i < 6; i++) {
					saveOutput.writeInt(levelWins[i]);
				}
			} else if (step == 11) {
				for (int i = 0; i < 4; i++) {
					saveOutput.writeInt(modePlays[i]);
				}
			} else if (step == 12) {
				for (int i = 0; i < 20; i++) {
					saveOutput.writeBoolean(achievementUnlocked[i]);
				}
			} else if (step == 13) {
				saveOutput.writeInt(firstPlayerWins);
				saveOutput.writeInt(secondPlayerWins);
				saveOutput.writeInt(lastLevelPlayed);
				saveOutput.writeInt(levelChainCount);
			} else if (step == 14) {
				saveData = saveBuffer.toByteArray();
			} else if (step == 15) {
				saveAll();
			} else if (step == 16 && commit) {
				DCLasso.saveState(true);
			} else if (step == 17) {
				DCLasso.saveSession();
				saveOutput = null;
				saveBuffer = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Backs up the round, swaps in a fixed word with six lives and every tile unpicked, and shows
	 * the first guided screen.
	 */
	private static void enterRecall() {
		inRecall = true;
		savedLives = savedWordsLeft;
		savedSelectedTile = selectedTile;
		savedWordsLeft = 6;
		moveProgress = 0;
		selectedTile = alphabetLength >> 1;
		cursorDrawX = tileX[selectedTile];
		cursorDrawY = tileY[selectedTile];
		cursorFromX = cursorDrawX;
		cursorFromY = cursorDrawY;
		savedLetterLocked = new boolean[currentWord.length()];
		System.arraycopy(letterLocked, 0, savedLetterLocked, 0, letterLocked.length);
		savedLetterX = new int[currentWord.length()];
		System.arraycopy(letterX, 0, savedLetterX, 0, letterX.length);
		savedLetterY = new int[currentWord.length()];
		System.arraycopy(letterY, 0, savedLetterY, 0, letterY.length);
		savedLetterIndex = new int[currentWord.length()];
		System.arraycopy(letterIndex, 0, savedLetterIndex, 0, letterIndex.length);
		savedWordLetters = new String[currentWord.length()];
		System.arraycopy(wordLetters, 0, savedWordLetters, 0, wordLetters.length);
		savedWord = currentWord;
		currentWord = Device.getString(452).toUpperCase();
		currentWord = currentWord.toUpperCase();
		currentWord = currentWord.trim();
		wordLetters = new String[currentWord.length()];
		for (int i = 0; i < currentWord.length(); i++) {
			wordLetters[i] = currentWord.substring(i, i + 1);
		}
		letterLocked = new boolean[currentWord.length()];
		letterX = new int[currentWord.length()];
		letterY = new int[currentWord.length()];
		letterIndex = new int[currentWord.length()];
		for (int i = 0; i < currentWord.length(); i++) {
			int j;
			for (j = 0; j < alphabetLength && wordLetters[i].compareTo(alphabetLetters[j]) != 0; j++) {
			}
			letterIndex[i] = j;
			if (j >= alphabetLength && isLetterInGroups(i)) {
				letterIndex[i] = findGroupLetterIndex(i);
			}
		}
		layoutLetters();
		savedTileStates = new int[alphabetLength];
		System.arraycopy(tileStates, 0, savedTileStates, 0, tileStates.length);
		for (int i = 0; i < alphabetLength; i++) {
			tileStates[i] = 0;
		}
		currentScreen = 14;
		screens[currentScreen].show();
		savedBestAttempts = bestAttempts;
		savedAttemptCount = attemptCount;
		cursorMoving = false;
	}

	/**
	 * Restores the backed-up round; after the very first sequence play starts, otherwise the pause
	 * menu returns.
	 */
	private static void exitRecall() {
		savedWordsLeft = savedLives;
		selectedTile = savedSelectedTile;
		cursorDrawX = tileX[selectedTile];
		cursorDrawY = tileY[selectedTile];
		cursorFromX = cursorDrawX;
		cursorFromY = cursorDrawY;
		cursorMoving = true;
		currentWord = savedWord;
		letterIndex = new int[currentWord.length()];
		System.arraycopy(savedLetterIndex, 0, letterIndex, 0, savedLetterIndex.length);
		letterLocked = new boolean[currentWord.length()];
		letterX = new int[currentWord.length()];
		letterY = new int[currentWord.length()];
		System.arraycopy(savedLetterLocked, 0, letterLocked, 0, savedLetterLocked.length);
		System.arraycopy(savedLetterX, 0, letterX, 0, savedLetterX.length);
		System.arraycopy(savedLetterY, 0, letterY, 0, savedLetterY.length);
		System.arraycopy(savedTileStates, 0, tileStates, 0, savedTileStates.length);
		wordLetters = new String[currentWord.length()];
		System.arraycopy(savedWordLetters, 0, wordLetters, 0, savedWordLetters.length);
		inRecall = false;
		bestAttempts = savedBestAttempts;
		attemptCount = savedAttemptCount;
		if (firstVisit) {
			firstVisit = false;
			if (gameType == 1) {
				setupSelectScreen();
				currentScreen = 28;
				screens[currentScreen].show();
			} else {
				currentScreen = 89;
				scrollTarget = scrollBoardOffset;
				Device.clearCommands();
				Device.setCommand(27, 0);
				Device.setCommand(9, 0);
			}
		} else {
			currentScreen = 7;
			screens[currentScreen].show();
		}
		resetAnimations(false);
	}

	private static void setRevealOrder(int count, int[] order) {
		revealIndex = 0;
		revealOrder = new int[count];
		System.arraycopy(order, 0, revealOrder, 0, count);
	}

	/**
	 * Locks one letter each time the shared timer runs out, then waits 1000 ms; returns true once
	 * every letter is shown. The first letter shows as soon as the timer is already at or below
	 * zero.
	 */
	private static boolean revealLetters(int dx) {
		boolean done = false;
		if (revealIndex <= revealOrder.length) {
			if (revealIndex < revealOrder.length) {
				if (tickTimer(dx)) {
					letterLocked[revealOrder[revealIndex]] = true;
					setDelay(1000);
					revealIndex++;
				}
			} else {
				done = true;
			}
		}
		return done;
	}

	// moves the set's slot to its next stored word; true when the set has none
	private static boolean markLevelFilled() {
		// Steps the slot forward cyclically, skipping empty ones, for example from slot 3 past an
		// empty 4 to slot 5; ten misses in a row mean the set holds no word.
		int setStart = (levelSet * 10) + ((menuSelection - 35) * 10);
		int slot = levelSet + (menuSelection - 35);
		int tries = -1;
		do {
			tries++;
			levelSlot[slot]++;
			levelSlot[slot] %= 10;
		} while (tries < 10 && levelLetterCodes[setStart + levelSlot[slot]] == -4);
		if (tries == 10) {
			return true;
		}
		return false;
	}
}
