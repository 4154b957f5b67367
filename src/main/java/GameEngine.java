/*
 * Runs the game as a numbered state machine whose content comes from a subclass through abstract
 * hooks: state 1 loads menus step by step, 2 runs the menus, 3 loads a level, 4 runs the round and
 * 5 shows statistics pages. The caller calls loadStep for each index below getLoadStepCount, then
 * calls update, paint and handleKeyEvent every frame; update returns a nonzero code whenever it
 * switches state. While dialogOpen is set, the pause dialog in screen takes updates, painting and
 * keys ahead of every state.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//游戏逻辑、状态机、游戏引擎
public abstract class GameEngine {
    /**
     * Current phase: 1 and 3 are loading phases, 2 the menus, 4 the round, 5 statistics.
     */
    public int state;
    /**
     * Read once when the engine is built; a null saveData means no save exists, which hasSaveData
     * and openSaveStream report.
     */
    public byte[] saveData = Device.readStore("GAME_SAVE");
    public byte[] settingsData = Device.readStore("GAME_SETS");
    /**
     * 0 means nothing pending; markConfirmPending sets 1 and markCancelPending sets 2, and update
     * resets it to 0 when it acts on it in state 2 or 4.
     */
    private int pendingChoice;
    private int pendingPoints;
    private int pendingBonus;
    public Menu screen;
    public boolean dialogOpen;
    private boolean exitRequested;
    public static Random random = new Random();
    public static int selectedIndex; // 当前选中的单元索引
    private static int elapsedTicks;
    private static int savedState; // 用来记录进入某些界面之前的游戏状态
    private static Banner topBanner;
    private static Banner bottomBanner;
    private static GameEngine instance;
    private static final int[] swatches = new int[]{15773712, 5607491, 14183187, 14406684, 6990282, 11354692, 8816652, 7234229};


	/**
	 * Lazily creates the single engine as a WordGame, so every later caller shares that instance.
	 */
	public static GameEngine getInstance() {
        if (instance == null) {
            instance = new WordGame();
        } // 没有游戏引擎则创建它
        return instance;
    }

	public GameEngine() {
        this.state = 1; // For game like wordgame since class 'WordGame' extends
                        // 'GameEngine'
        loadStrings();
    }

	/**
	 * The save store is skipped while DCLasso.skipGameSave is set, but settings are written on
	 * every call.
	 */
	public final void saveAll() {
        if (!DCLasso.skipGameSave) {
            Device.writeStore("GAME_SAVE", this.saveData);
        }
        Device.writeStore("GAME_SETS", this.settingsData);
    }

	// the number of steps of the current loading phase (menus or level)
    public final int getLoadStepCount() {
        int count = 0;
        if (this.state == 3) {
            count = getLevelStepCount();
        } else if (this.state == 1) {
            count = getMenuStepCount();
        }
        return count;
    }

	// runs one loading step; the last one moves on to the menus or the round
	public final void loadStep(int index) {
        if (this.state == 1) {
            loadMenuStep(index);
            // Only the last index switches state, so the caller must reach count - 1; e.g. with 4
            // level steps, loadStep(3) moves state 3 to 4.
            if (index == getLoadStepCount() - 1) {
                this.state = 2;
            }
        } else if (this.state == 3) {
            loadLevelStep(index);
            if (index == getLoadStepCount() - 1) {
                this.state = 4;
            }
        }
    }

	public int update(int delta) {
        int result = 0;
        // While the dialog is open it takes every update, so the menus or round underneath are
        // frozen.
        if (this.dialogOpen) {
            MainMidlet.refreshBacklight();
            int[] res = this.screen.update(delta);
            if (res != null) {
                if (res[1] == 100) {
                    setDialogOpen(false);
                } else if (res[1] == 102) {
                    // Result 102 applies the screen's value at index 4 to both vibration and
                    // music, then plays a sound.
                    Device.setVibration(this.screen.getValue(4));
                    Device.setMusic(this.screen.getValue(4));
                    Device.playSound(65599, 1);
                } else if (res[1] == 1 || (res[0] == 0 && res[1] == 13)) {

                    this.dialogOpen = false;
                    this.state = 2;
                    result = 1;

                } else {
                    handleDialogResult(res);
                }
            }
        } else if (this.state == 2) {
            // A pending confirm keeps state 2 but returns 1; a pending cancel starts level loading
            // in state 3 and returns 2; otherwise the subclass menus run.
            if (this.pendingChoice == 1) {

                this.pendingChoice = 0;
                this.state = 2;
                result = 1;

            } else if (this.pendingChoice == 2) {

                this.pendingChoice = 0;
                this.state = 3;
                result = 2;

            } else {
                updateMenus(delta);
            }
        } else if (this.state == 4) {
            // In the round, a pending confirm returns 3 and restarts menu loading in state 1; a
            // pending cancel returns 4 and goes straight to the menus.
            if (this.pendingChoice == 1) {

                this.pendingChoice = 0;
                this.state = 1;
                result = 3;

            } else if (this.pendingChoice == 2) {

                this.pendingChoice = 0;
                this.state = 2;
                result = 4;

            } else {
                updateGame(delta);
            }
        } else if (this.state == 5) {
            // Exit is flagged by handleKeyEvent and applied here, restoring the state
            // openStatistics saved.
            if (this.exitRequested) {
                this.exitRequested = false;
                this.state = savedState;
                result = 5;
            } else {
                advanceTime(delta);
            }
        }
        return result;
    }

	public final void paint(Graphics g) {
        if (this.dialogOpen) {
            paintBackground(g);
            // Centers the dialog: with Device.getWidth() 240 and a menu width of 176, left is (240
            // - 176) >> 1 = 32.
            int left = (Device.getWidth() - GameMenu.screenWidth) >> 1;
            int top = (Device.getHeight() - GameMenu.screenHeight) >> 1;
            Menu.drawPanel(g, left, top, GameMenu.screenWidth, GameMenu.screenHeight, 10397814, 12632627, 4);
            drawFrame(g, left, top, GameMenu.screenWidth, GameMenu.screenHeight);
            this.screen.paint(g, left, top);
        } else if (this.state == 2) {
            paintMenus(g);
        } else if (this.state == 4) {
            paintGame(g);
        } else if (this.state == 5) {
            paintStatistics(g);
        }
    }

	// 键盘事件的出入口
    public final void handleKeyEvent(int eventType, int keyCode) {
        // Confirm comes from the center key on event type 0 or from command type 0 on event type
        // 3; cancel only from command type 2.
        boolean confirm = false;
        boolean cancel = false;
        int gameKey = Device.getGameKey(keyCode);
        if (eventType == 0 && gameKey == Canvas.KEY_NUM5) {
            confirm = true;
        }
        if (eventType == 3) {
            int commandType = Device.getCommandType(keyCode);
            confirm |= commandType == 0;
            cancel = commandType == 2;
        }
        if (this.dialogOpen) {
            this.screen.handleEvent(keyCode, eventType);
            return;
        } else if (this.state == 2) {
            handleMenuKey(eventType, keyCode);
            return;
        } else if (this.state == 4) {
            handleGameKey(eventType, keyCode);
            return;
        } else if (this.state == 5) {
            // Confirm pages forward only when pages exist and is ignored with a single page;
            // cancel flags the exit for the next update, and other keys go to the subclass.
            if (!confirm || getStatisticsPageCount() <= 0) {
                if (cancel) {
                    this.exitRequested = true;
                    return;
                } else {
                    handleStatisticsKey(eventType, keyCode);
                    return;
                }
            } else if (getStatisticsPageCount() != 1) {
                // Pages wrap: with 3 pages, index 2 becomes (2 + 1) % 3 = 0; enter is false so
                // savedState is kept.
                selectedIndex = (selectedIndex + 1) % getStatisticsPageCount();
                openStatistics(selectedIndex, false);
                return;
            } else {
                return;
            }
        } else {
        	return;
        }
    }

	/**
	 * Read-and-clear: the chosen total is returned once and reset to 0 until addPending adds more.
	 */
	public final int takePending(boolean usePoints) {
        int tmp;
        if (usePoints) {
            tmp = this.pendingPoints;
            this.pendingPoints = 0;
            return tmp;
        }
        tmp = this.pendingBonus;
        this.pendingBonus = 0;
        return tmp;
    }

	public static int nextRandom() {
        // The mask clears the top four bits, so the result is never negative and lies in 0 to
        // 268435455.
        return random.nextInt() & 268435455;
    }

	/**
	 * Draws three one-pixel rectangles just outside the box, leaving the box itself for the caller
	 * to fill.
	 */
	public static void drawFrame(Graphics g, int left, int top, int width, int height) {
        g.setColor(16777215);
        g.drawRect(left - 1, top - 1, width + 1, height + 1);
        g.drawRect(left - 2, top - 2, width + 3, height + 3);
        g.setColor(0);
        g.drawRect(left - 3, top - 3, width + 5, height + 5);
    }

	public final boolean hasSaveData() {
        return this.saveData != null;
    }

	public final DataInputStream openSaveStream() {
        if (this.saveData != null) {
            return new DataInputStream(new ByteArrayInputStream(this.saveData));
        }
        return null;
    }

	public final void markConfirmPending() {
        this.pendingChoice = 1;
    }

	public final void markCancelPending() {
        this.pendingChoice = 2;
    }

	public static final boolean isAccountActive() {
        return DCLasso.profile.isActive();
    }

	public final void addPending(int i, boolean usePoints) {
        if (usePoints) {
            this.pendingPoints += i;
        } else {
            this.pendingBonus += i;
        }
    }

	public void setDialogOpen(boolean open) {
        // Only the round can open or close the dialog; closing restores command 9, the same
        // command startRound sets.
        if (this.state == 4) {
            this.dialogOpen = open;
            if (this.dialogOpen) {
                this.screen.show();
                return;
            }
            Device.clearCommands();
            Device.setCommand(9, 0);
        }
    }

	public abstract void handleDialogResult(int[] result);

	public abstract int getLevelStepCount();

	public abstract int getMenuStepCount();

	public abstract void loadLevelStep(int index);

	public abstract void loadMenuStep(int index);

	public abstract int updateMenus(int delta);

	public abstract int updateGame(int delta);

	public abstract void paintGame(Graphics g);

	public abstract void paintMenus(Graphics g);

	public abstract void handleGameKey(int eventType, int keyCode);

	public abstract void handleMenuKey(int eventType, int keyCode);

	public abstract void resetState();

	public abstract void addEndGameItem(Menu menu, int row);

	public static void paintBackground(Graphics g) {
        Menu.drawPanel(g, 0, 0, Device.getWidth(), Device.getHeight(), 11890982, 9913351, 4);
    }

	public void startRound() {
        Device.setCommand(9, 0);
    }

	/**
	 * Builds the dialog setDialogOpen shows: item 100 closes it, row 7 gets the subclass end-game
	 * entry, and its size matches the frame paint draws.
	 */
	public void buildPauseMenu() {
        // Build the menu layout
        this.screen = new Menu();
        this.screen.setLayout(0, 20, 0);
        this.screen.setTitle(Device.getString(1055), null, 1);
        this.screen.addItem(0, 0, Device.getString(1047), GameMenu.sprites[125], 100);
        addEndGameItem(this.screen, 7);

        this.screen.setKey(0, 0);
        this.screen.setKey(13, 1);
        GameMenu.addSoundOption(this.screen);
        this.screen.setSize(GameMenu.screenWidth, GameMenu.screenHeight);
    }

	public abstract int takeNewTrophy();

	public final boolean isInMenus() {
        return this.state == 2;
    }

	public abstract int getStatisticsPageCount();

	public abstract void paintStatistics(Graphics g);

	public abstract void updateStatistics(int delta);

	public abstract void handleStatisticsKey(int eventType, int keyCode);

	public abstract void resetMenus();

	public void showStatisticsPage() {
    }

	/**
	 * enter records the state to return to and creates each banner once; page changes pass false
	 * so the saved state survives. Command 12 is added only when several pages can be cycled.
	 */
	public final void openStatistics(int page, boolean enter) {
        if (enter) {
            savedState = this.state;
            if (topBanner == null) {
                topBanner = new Banner(Banner.loadFrames(131256), false);
            }
            if (bottomBanner == null) {
                bottomBanner = new Banner(Banner.loadFrames(131254), false);
            }
        }
        this.state = 5;
        selectedIndex = page;
        showStatisticsPage();
        Device.clearCommands();
        Device.setCommand(10, 0);
        if (getStatisticsPageCount() > 1) {
            Device.setCommand(12, 0);
        }
    }

	/**
	 * elapsedTicks is static and never reset in this class, so it keeps counting across restarts.
	 */
	public final void advanceTime(int steps) {
        elapsedTicks += steps;
        updateStatistics(steps);
    }

	public abstract void clearProgress();

	/**
	 * Back in state 1, the next loadStep calls run the menu loading steps again.
	 */
	public void restart() {
        this.state = 1;
        loadStrings();
    }

	public static void loadStrings() {
        Device.getString(1105);
    }
}
