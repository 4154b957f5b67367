import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//游戏逻辑、状态机、游戏引擎
public abstract class GameEngine {
    public int state;
    public byte[] saveData = Device.readStore("GAME_SAVE");
    public byte[] settingsData = Device.readStore("GAME_SETS");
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

	public final void saveAll() {
        if (!DCLasso.skipGameSave) {
            Device.writeStore("GAME_SAVE", this.saveData);
        }
        Device.writeStore("GAME_SETS", this.settingsData);
    }

	// 获取选项(Option)的数量
    public final int getItemCount() {
        int i2 = 0;
        if (this.state == 3) {
            i2 = getMainCount();
        } else if (this.state == 1) {
            i2 = getAltCount();
        }
        return i2;
    }

	// 选定某个选项
	public final void confirmSelection(int index) {
        if (this.state == 1) {
            chooseItem(index);
            if (index == getItemCount() - 1) {
                this.state = 2;
            }
        } else if (this.state == 3) {
            chooseOption(index);
            if (index == getItemCount() - 1) {
                this.state = 4;
            }
        }
    }

	public int handleKey(int input) {
        int rt = 0;
        if (this.dialogOpen) {
            MainMidlet.refreshBacklight();
            int[] res = this.screen.update(input);
            if (res != null) {
                if (res[1] == 100) {
                    setDialogOpen(false);
                } else if (res[1] == 102) {
                    Device.setVibration(this.screen.getValue(4));
                    Device.setMusic(this.screen.getValue(4));
                    Device.playSound(65599, 1);
                } else if (res[1] == 1 || (res[0] == 0 && res[1] == 13)) {

                    this.dialogOpen = false;
                    this.state = 2;
                    rt = 1;

                } else {
                    applyResult(res);
                }
            }
        } else if (this.state == 2) {
            if (this.pendingChoice == 1) {

                this.pendingChoice = 0;
                this.state = 2;
                rt = 1;

            } else if (this.pendingChoice == 2) {

                this.pendingChoice = 0;
                this.state = 3;
                rt = 2;

            } else {
                getItemY(input);
            }
        } else if (this.state == 4) {
            if (this.pendingChoice == 1) {

                this.pendingChoice = 0;
                this.state = 1;
                rt = 3;

            } else if (this.pendingChoice == 2) {

                this.pendingChoice = 0;
                this.state = 2;
                rt = 4;

            } else {
                getItemX(input);
            }
        } else if (this.state == 5) {
            if (this.exitRequested) {
                this.exitRequested = false;
                this.state = savedState;
                rt = 5;
            } else {
                advanceTime(input);
            }
        }
        return rt;
    }

	public final void paint(Graphics g) {
        if (this.dialogOpen) {
            paintBackground(g);
            int left = (Device.getWidth() - GameMenu.screenWidth) >> 1;
            int top = (Device.getHeight() - GameMenu.screenHeight) >> 1;
            Menu.drawPanel(g, left, top, GameMenu.screenWidth, GameMenu.screenHeight, 10397814, 12632627, 4);
            drawFrame(g, left, top, GameMenu.screenWidth, GameMenu.screenHeight);
            this.screen.paint(g, left, top);
        } else if (this.state == 2) {
            paintInfo(g);
        } else if (this.state == 4) {
            paintMenu(g);
        } else if (this.state == 5) {
            paintOverlay(g);
        }
    }

	// 键盘事件的出入口
    public final void handleKeyEvent(int eventType, int keyCode) {
        boolean isRepeat = false;
        boolean isRelease = false;
        int gameWizKey = Device.getGameKey(keyCode);
        if (eventType == 0 && gameWizKey == 53) {
            isRepeat = true;
        }
        if (eventType == 3) {
            int action = Device.getKeyType(keyCode);
            isRepeat |= action == 0;
            isRelease = action == 2;
        }
        if (this.dialogOpen) {
            this.screen.handleEvent(keyCode, eventType);
            return;
        } else if (this.state == 2) {
            handlePointerRelease(eventType, keyCode);
            return;
        } else if (this.state == 4) {
            handlePointerPress(eventType, keyCode);
            return;
        } else if (this.state == 5) {
            if (!isRepeat || getEntryCount() <= 0) {
                if (isRelease) {
                    this.exitRequested = true;
                    return;
                } else {
                    handleKeyAction(eventType, keyCode);
                    return;
                }
            } else if (getEntryCount() != 1) {
                selectedIndex = (selectedIndex + 1) % getEntryCount();
                openConfirm(selectedIndex, false);
                return;
            } else {
                return;
            }
        } else {
        	return;
        }
    }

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
        return random.nextInt() & 268435455;
    }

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

	public void setDialogOpen(boolean z) {
        if (this.state == 4) {
            this.dialogOpen = z;
            if (this.dialogOpen) {
                this.screen.show();
                return;
            }
            Device.clearCommands();
            Device.setCommand(9, 0);
        }
    }

	public abstract void applyResult(int[] iArr);

	public abstract int getMainCount();

	public abstract int getAltCount();

	public abstract void chooseOption(int index);

	public abstract void chooseItem(int index);

	public abstract int getItemY(int y);

	public abstract int getItemX(int x);

	public abstract void paintMenu(Graphics g);

	public abstract void paintInfo(Graphics g);

	public abstract void handlePointerPress(int x, int y);

	public abstract void handlePointerRelease(int x, int y);

	public abstract void resetState();

	public abstract void attachScreen(Menu menu, int i);

	public static void paintBackground(Graphics g) {
        Menu.drawPanel(g, 0, 0, Device.getWidth(), Device.getHeight(), 11890982, 9913351, 4);
    }

	public void exitToMenu() {
        Device.setCommand(9, 0);
    }

	public void buildMenu() {
        // Build the menu layout
        this.screen = new Menu();
        this.screen.setLayout(0, 20, 0);
        this.screen.setTitle(Device.getString(1055), (Image) null, 1);
        this.screen.addItem(0, 0, Device.getString(1047), GameMenu.sprites[125], 100);
        attachScreen(this.screen, 7);

        this.screen.setKey(0, 0);
        this.screen.setKey(13, 1);
        GameMenu.addSoundOption(this.screen);
        this.screen.setSize(GameMenu.screenWidth, GameMenu.screenHeight);
    }

	public abstract int getCurrentLevel();

	public final boolean isConfirmState() {
        return this.state == 2;
    }

	public abstract int getEntryCount();

	public abstract void paintOverlay(Graphics g);

	public abstract void onAdvance(int i);

	public abstract void handleKeyAction(int i, int i2);

	public abstract void updateFrame();

	public void onSelectionChanged() {
    }

	public final void openConfirm(int cur, boolean clicked) {
        if (clicked) {
            savedState = this.state;
            if (topBanner == null) {
                topBanner = new Banner(Banner.loadFrames(131256), false);
            }
            if (bottomBanner == null) {
                bottomBanner = new Banner(Banner.loadFrames(131254), false);
            }
        }
        this.state = 5;
        selectedIndex = cur;
        onSelectionChanged();
        Device.clearCommands();
        Device.setCommand(10, 0);
        if (getEntryCount() > 1) {
            Device.setCommand(12, 0);
        }
    }

	public final void advanceTime(int steps) {
        elapsedTicks += steps;
        onAdvance(steps);
    }

	public abstract void finish();

	public void restart() {
        this.state = 1;
        loadStrings();
    }

	public static void loadStrings() {
        Device.getString(1105);
    }
}
