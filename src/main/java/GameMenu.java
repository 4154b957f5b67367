/*
 * Runs the front-end menus as a screen state machine. Screen ids below 1000 index a table of Menu
 * objects, and 1000 and above are special states, chiefly 1001, a carousel of top-level commands
 * drawn over a layered background. Loading is split across loadStep calls: they read a table of
 * frame resource ids, load one sprite per call and finish by building every menu and the carousel.
 * Each frame the caller feeds keys to handleKey, calls update, then paint. Moves between screens
 * are made by writing nextScreen, which update applies first through switchScreen. Requests for
 * outside work go into pendingCommand, which update hands back as its return value, with any text
 * left in callbackArgs.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {

    /**
     * Screen shown now. Below 1000 it indexes menuItems, 1000 runs the start-up checks in
     * updateMenuState, and 1001 is the command carousel.
     */
    public int currentScreen;
    /**
     * Screen queued for the next update, or -1 when none is queued; while one is queued handleKey
     * ignores input and paint draws nothing.
     */
    public int nextScreen;
    /**
     * Screen that was current when saveScreen switched to screen 99; screen 99's code 15 returns
     * here.
     */
    public int lastScreen;

    /**
     * When true, switchScreen does not refocus the menu it shows, so a screen reached through back
     * codes 5 or 15 keeps its earlier focus; handleInput clears it whenever a menu returns a
     * result.
     */
    private boolean inputHandled;

    /**
     * Background layers that paintBackground draws in index order; loadStep steps 1 and 2 fill
     * entries 0 to 10 and 25, and tabs[0] alone decides where the whole background is centred.
     */
    private Banner[] tabs;

    /**
     * Shared sprite table for indices 0 to 137, filled one entry per loadStep call; fixed indices
     * serve as icons, tabs and arrows throughout this class.
     */
    public static Banner[] sprites;

    /**
     * Load state per sprite. 0 is not wanted, 1 and 4 are wanted and become 2 and 5 once loaded.
     * release frees only state 2, so sprites marked through disableSprite survive it.
     */
    private byte[] spriteFlags;

    /**
     * Progress target per session level, read by buildStatsPanel for an owned session outside
     * login mode 1; the bar shows the share of the target still to reach.
     */
    public static int[] levelThresholds = {
        0, 28500, 48000, 60000, 120000
    };
    /**
     * Progress target per level for the other case in buildStatsPanel, login mode 1 or a session
     * that is not owned.
     */
    public static int[] levelTimes = {
        0, 2700, 4500, 5600, 11100
    };
    /**
     * Carousel titles indexed by command id, not by carousel position; only ids that buildCommands
     * fills have text.
     */
    private String[] labels;
    /**
     * Command ids in carousel order; selectedIndex indexes this array and subMenus together.
     */
    private static byte[] menuIds;

    /**
     * Carousel position in focus. handleCommand runs the command at this position, and many back
     * paths reopen the carousel here through openSubMenu(selectedIndex, true).
     */
    private int selectedIndex;

    /**
     * Command requested during the current update; update moves it into lastCommand, returns it
     * and resets this field to 0.
     */
    private int pendingCommand;
    /**
     * Command most recently returned to the caller. handleKey stops forwarding keys to menus while
     * it is 21, and switchScreen checks it for 2.
     */
    private int lastCommand;

    /**
     * Menus keyed by screen id, 107 slots. buildMenu replaces the whole array, so only the groups
     * built since the last replacement exist.
     */
    private Menu[] menuItems;
    private int scrollY;

    private static Image backgroundImage;

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Vertical space kept above slot and option menus, set in the final load step to the profile's
     * maximum height plus 20; those menus subtract it from their height.
     */
    private int topOffset;

    public String[] playerNames;
    public String[] messages;

    /**
     * Text arguments that go with the command set in pendingCommand; filled in the same
     * handleInput pass that sets the command, so the caller can read them when update returns it.
     */
    public String[] callbackArgs;

    /**
     * For each of the five slot screens, the item position that carries the selection icon, so the
     * icon can be removed when another row is picked.
     */
    private int[] selectedRows;
    /**
     * Frame resource id for each sprite index, read in load step 0. A value of 0 or -1 means the
     * sprite has no data, and the sprite steps skip it.
     */
    private int[] frameData;
    /**
     * Byte table loaded in step 1. Each background tab and each progress drawing in
     * paintBackground receives it with its own entry index.
     */
    private static byte[] stringBytes;

    /**
     * One single-title menu per carousel command, aligned with menuIds by index.
     */
    private Menu[] subMenus;

    /**
     * Banner with the session name and level, built for owned sessions and shown over the carousel
     * states until overlayTimer runs out.
     */
    private Menu overlay;
    private boolean overlayVisible;
    /**
     * Set to 10000 in the final load step and reduced by the delta passed to update; the overlay
     * hides once it reaches 0 or less.
     */
    private int overlayTimer;
    private static Image lockIcon;

    /**
     * Text typed on screen 77, stored when that screen requests command 6.
     */
    public static String pendingName;

    /**
     * Screen that screen 101's back code returns to; setCommand sets it, as do the 504 and 66
     * choices on screens 68 and 74.
     */
    private int returnScreen;

    /**
     * Makes the bonusLevel increment in switchScreen happen at most once per GameMenu instance.
     */
    private boolean countAwarded;
    /**
     * Set when screen 102 leads on to screen 93, so the first back from 93 with a count of 0
     * returns to 102 once instead of going to 82.
     */
    private boolean awardPending;

    /**
     * Result picked by updateMenuState: -1 means none. Values 5 and 6 decide what key code 102
     * does in handleInput.
     */
    private int resultCode;

    private boolean stateChanged;
    /**
     * Set by the action key on the carousel and consumed by the next updateSubScreen, so
     * handleCommand runs inside update instead of inside the key handler.
     */
    private static boolean deferredAction;
    /**
     * Height of the header bands in paintHeader: half the profile's maximum height plus 5.
     */
    private int rowHeight;

    public boolean resetNeeded;

    /**
     * With social linking on, buildMenu adds screens 76 and 77 while this is set, and the next
     * command 3 opens 76 once and clears it.
     */
    public static boolean bonusReady;


    /**
     * True until the first updateMenuState pass with social linking, so the saved-session check
     * runs at most once per process.
     */
    public static boolean firstEntry;
    public static BitmapFont smallFont;
    public static BitmapFont largeFont;

    /**
     * Lets paintHeader draw the centre box once while scrollY is positive; it is set again when
     * scrollY drops back to 0 or below.
     */
    private static boolean headerDirty;

    static {
        firstEntry = true;
        headerDirty = true;
    }


    /**
     * Both screens start at -1, and the final load step queues screen 1000 if nothing else is
     * queued by then; the screen size is cached in statics that every menu builder uses.
     */
    public GameMenu() {
        currentScreen = -1;
        nextScreen = -1;

        resetNeeded = true;

        callbackArgs = new String[3];

        // pendingCommand and lastCommand start equal, so the first update reports command 0.
        pendingCommand = 0;
        lastCommand = pendingCommand;

        screenWidth = Device.getWidth();
        screenHeight = Device.getHeight();
    }


    /**
     * Marks which sprites the sprite load steps must load: enableSprite for sprites that release
     * frees again, disableSprite for ones it keeps. It must run after spriteFlags is allocated and
     * before step 3, and both calls act only on flags still at 0, so the first mark wins.
     */
    private void initFlags() {
        ProgressState.markRegions(this);

        enableSprite(2);

        enableSprite(118);
        enableSprite(114);

        enableSprite(115);
        enableSprite(116);

        enableSprite(121);
        enableSprite(122);


        enableSprite(119);
        enableSprite(120);


        enableSprite(127);
        enableSprite(126);

        enableSprite(135);

        disableSprite(125);

        enableSprite(134);

        enableSprite(131);
        enableSprite(130);
        disableSprite(132);
        enableSprite(128);
        enableSprite(124);
        enableSprite(123);
        enableSprite(129);
        enableSprite(133);
        disableSprite(136);
        enableSprite(137);

    }


    /**
     * Runs while the screen is 1000 and queues the carousel at command 0, so the state lasts one
     * update. It sets resultCode to 5 when the one-time check finds a saved active session, 25
     * when a changed hot code has a label, or 6 by chance. Each later check runs only if no popup
     * text was picked yet, so the first match wins.
     */
    private void updateMenuState() {
        String popup = null;
        resultCode = -1;

        if (DCLasso.socialLink && DCLasso.loginMode != 1) {

            // The saved-session check happens on the first entry only and only if the session was
            // not checked already; when nothing is saved, the session's active flag is cleared
            // instead.
            if (firstEntry && !DCLasso.session.checked) {
                boolean hasSaved = DCLasso.session.checkActive(true);
                if (hasSaved) {
                    popup = Device.getString(1130);
                    Device.getString(1023);
                    resultCode = 5;
                } else {
                    DCLasso.session.setActive(false);
                }
                DCLasso.session.checked = true;
            }
            firstEntry = false;
        }

        if (popup == null && DCLasso.hotChanged) {
            DCLasso.hotChanged = false;
            popup = DCLasso.hotCode;
            if (DCLasso.hotLabel != null) {
                resultCode = 25;
            }
        }

        if (DCLasso.socialLink && popup == null && DCLasso.profile.isActive()
                && DCLasso.loginMode != 1 && !DCLasso.session.isOwned()) {
            // An even random number picks this branch, so roughly half of the eligible entries get
            // resultCode 6.
            if (GameEngine.nextRandom() % 2 == 0) {
                Device.getString(1220);
                Device.getString(1008);
                resultCode = 6;
            }
        }

        openSubMenu(0, false);
    }

    /**
     * which is a carousel command id (2 slots, 3 hub, 4 garage, 5 settings, 6 levels, 7 about) or
     * -1 for all of them. The array is replaced first, so every group not named is gone
     * afterwards. Screens 46 and 99, the social text screens and, while the profile is inactive,
     * the option screens are rebuilt on every call.
     */
    public final void buildMenu(int which) {
        menuItems = new Menu[107];

        if (which == -1 || which == 2) {
            buildSlotMenu();
        }
        if (which == -1 || which == 4) {
            buildGarageMenu();
        }
        if (which == -1 || which == 3) {
            buildMainMenu();
        }
        if (which == -1 || which == 6) {
            buildLevelMenu();
        }
        if (which == -1 || which == 5) {
            buildSettingsMenu();
        }
        if (which == -1 || which == 7) {
            buildAboutMenu();
        }
        // menuItems was just replaced, so entry 36 is always null here and the option screens are
        // built whenever the profile is inactive.
        if (!DCLasso.profile.isActive() && menuItems[36] == null) {
            buildOptionsMenu();
        }

        // Screen 46: key 0 returns code 2 and key 1 returns code 7. handleInput maps these to
        // setting GameCore's backToMenu flag and to reopening the carousel.
        menuItems[46] = createTextItem(1048, 1049, null, 2, 7);

        if (DCLasso.socialLink && (!DCLasso.session.isOwned() || DCLasso.loginMode == 1)) {
            menuItems[40] = createTextItem(1138, 1139, null, 2, 7);
            menuItems[41] = createTextItem(1138, 1140, null, 2, 7);
        }

        if (DCLasso.socialLink) {
            if (bonusReady) {
                menuItems[76] = createTextItem(1165, 1166, null, 2, 7);

                // Screen 77 has a text field and a button returning 504; handleInput turns a
                // non-empty entry into command 6 and stores the text in pendingName.
                menuItems[77] = createMenu(0, 2, 1168);
                menuItems[77].setField(0, 0, "", Device.getString(1203), null, 20, 0);
                menuItems[77].addItem(1, 0, Device.getString(1202), (Image[]) null, 504);
                menuItems[77].setKey(1, 0);
                menuItems[77].setKey(5, 1);
                menuItems[77].setSize(screenWidth, screenHeight);
            }
        }

        if (DCLasso.socialLink) {

            menuItems[19] = createTextItem(1164, 1129, null, 2, 7);

            menuItems[20] = createTextItem(1216, 1128, null, 2, 7);

            menuItems[100] = createTextItem(1250, 1251, null, 1, 0);

            menuItems[101] = createTextItem(1164, 1253, null, 1, 5);

            menuItems[102] = createTextItem(1222, 1255, null, 2, 7);

            menuItems[103] = createTextItem(1222, 1057, null, 1, 0);
        }

        // Screen 99, opened by saveScreen. Key 0 returns code 15, which handleInput uses to resume
        // lastScreen.
        menuItems[99] = new Menu();
        menuItems[99].setLayout(1, 1, 3);
        menuItems[99].addItem(0, 1, Device.getString(1055), (Image[]) null, 0);
        menuItems[99].setSize(screenWidth, screenHeight);
        menuItems[99].setKey(15, 0);
        menuItems[99].setKey(-1, 1);

        // In offline mode, screen 70 gets key code 20, which opens the link in setting 10, only
        // when that setting exists and is not "nolink"; otherwise key 0 has no code.
        if (DCLasso.offline) {
            String link;
            if ((link = Device.getSetting(10)) == null || link.equals("nolink")) {
                menuItems[70] = createTextItem(1031, 1045, null, 0, 5);
            } else {
                menuItems[70] = createTextItem(1031, 1032, null, 20, 5);
            }
        }
    }

    /**
     * Builds screen 36 and the options screen 16, whose two choices return 500 and 501. With
     * social linking it also builds the name entry 90, the choice screen 80 and the form 83, whose
     * button returns 509.
     */
    private void buildOptionsMenu() {
        menuItems[36] = createTextItem(1136, 1137, null, 1, 5);

        menuItems[16] = createMenu(0, 3, 1098);
        menuItems[16].addChoice(0, Device.getString(1102), (Image[]) null, new String[]{
                    Device.getString(1103), Device.getString(1104)}, (Image[]) null, 501);
        String[] choiceLabels =
                {
                    Device.getString(1100), Device.getString(1101)
                };
        int y = 0;

        // The height leaves room for the header band and the device bar, matching paintSlots,
        // which places this menu at the bottom of the screen.
        int h = Device.getHeight() - topOffset - Device.getBarHeight();

        menuItems[16].addChoice(1, Device.getString(1099), (Image[]) null, choiceLabels, (Image[]) null, 500);
        menuItems[16].setSize(screenWidth, h);
        menuItems[16].setKey(0, 0);
        // Key 1 returns code 10, which handleInput treats as confirming the options.
        menuItems[16].setKey(10, 1);

        if (DCLasso.socialLink) {
            menuItems[90] = createMenu(0, 1, 1181);
            menuItems[90].setField(0, 0, null, Device.getString(1167), null, 12, 0);
            menuItems[90].setSize(Device.getWidth(), Device.getHeight());
            menuItems[90].setKey(1, 0);
            menuItems[90].setKey(5, 1);

            menuItems[80] = createMenu(0, 2, 1173);
            menuItems[80].addItem(0, 0, Device.getString(1174), (Image[]) null, 16);
            menuItems[80].addItem(1, 0, Device.getString(1175), (Image[]) null, 83);
            menuItems[80].setSize(screenWidth, screenHeight);
            menuItems[80].setKey(0, 0);
            menuItems[80].setKey(5, 1);

            menuItems[83] = new Menu();
            menuItems[83].setLayout(0, 3, 0);
            menuItems[83].setTitle(Device.getString(1194), null, 1);
            menuItems[83].setField(0, 0, "", Device.getString(1167), null, 12, 0);
            menuItems[83].setField(1, 3, "", Device.getString(1195), null, 4, 0);
            menuItems[83].addItem(2, 0, Device.getString(1194), (Image[]) null, 509);
            menuItems[83].setKey(0, 0);
            menuItems[83].setKey(5, 1);
            menuItems[83].setSize(screenWidth, screenHeight);
        }
    }

    /**
     * Screen 17 shows an about text, an image row and a closing line; in offline mode one extra
     * string is formatted into the text.
     */
    private void buildAboutMenu() {
        Menu m = new Menu();
        m.setLayout(1, 3, 1);
        m.setTitle(Device.getString(1110), null, 1);
        m.addItem(0, 1,
                (DCLasso.offline) ? Device.format(Device.getString(1111), new String[]{"\\n" + Device.getString(1263)}) : Device.format(Device.getString(1111), new String[]{""}), (Image[]) null, 0);

        // The icon is loaded only once and kept in a static until release clears it.
        if (lockIcon == null) {
            lockIcon = Device.loadImage(65594);
        }
        m.addItem(1, 1, null, new Image[]{
                    lockIcon}, 0);
        m.addItem(2, 1, Device.getString(1112), (Image[]) null, 0);
        m.setKey(5, 1);
        m.setSize(screenWidth, screenHeight);

        menuItems[17] = m;
    }

    /**
     * Screen 78 holds the sound choice (value 102), the level list 79 when Device.getMenuRows has
     * more than one entry, and an entry opening text screen 37; key 1 returns 5 to go back.
     */
    private void buildSettingsMenu() {
        int r;

        Menu m = createMenu(0, 20, 1046);

        addSoundOption(m);

        if (Device.getMenuRows().length > 1) {
            m.addItem(7, 0, Device.getString(1050), sprites[130], 79);
        }

        r = 8;

        m.addItem(r, 0, Device.getString(1135), sprites[136], 37);

        if (DCLasso.socialLink) {
            menuItems[37] = createTextItem(1159, 1160, null, 2, 7);
        } else {
            menuItems[37] = createTextItem(1159, 1161, null, 2, 7);
        }

        GameEngine.getInstance();
        m.setSize(screenWidth, screenHeight);
        m.setKey(0, 0);
        m.setKey(5, 1);
        menuItems[78] = m;

        // Screen 79 lists the first string of each entry. Picking one stores its focus position as
        // the sound level and returns to 78.
        if (Device.getMenuRows().length > 1) {
            r = 79;
            String[][] levelList = Device.getMenuRows();
            Menu l = createMenu(0, levelList.length, 1050);
            l.setKey(0, 0);
            l.setKey(5, 1);
            for (int i = 0; i < levelList.length; i++) {
                l.addItem(i, 0, levelList[i][0], (Image[]) null, 101);
            }
            l.setSize(screenWidth, screenHeight);
            menuItems[r] = l;
        }

    }

    /**
     * Screen 75 has up to five text entries in rows 0 to 4, each opening screen 26 plus its row,
     * and flag-dependent extras in rows 10 to 12. textIds holds title and body pairs: entry i uses
     * textIds[2i] and textIds[2i+1], so entry 1 uses 412 and 410.
     */
    private void buildLevelMenu() {
        int[] textIds = {
            409, 408, 412, 410, 414, 413, 416, 415, 418, 417, 420, 419, -1, -1, -1, -1, -1, -1, -1, -1
        };

        menuItems[75] = createMenu(0, 13, 1142);
        for (int i = 0; i < 5; i++) {
            addEntry(i, textIds[i << 1], textIds[(i << 1) + 1]);
        }

        menuItems[75].addItem(10, 0, Device.getString(1143), sprites[131], 23);

        if (DCLasso.socialLink) {
            menuItems[23] = createTextItem(1143, 1144, null, 0, 5);
        } else {
            menuItems[23] = createTextItem(1143, 1145, null, 0, 5);
        }

        if (DCLasso.storeEnabled && DCLasso.socialLink) {
            menuItems[75].addItem(11, 0, Device.getString(1146), sprites[131], 24);
            menuItems[24] = createTextItem(1146, 1147, null, 0, 5);
        }

        if (DCLasso.socialLink) {
            menuItems[75].addItem(12, 0, Device.getString(1148), sprites[131], 25);
            menuItems[25] = createTextItem(1148, 1149, null, 0, 5);
        }

        menuItems[75].setSize(screenWidth, screenHeight);
        menuItems[75].setKey(0, 0);
        menuItems[75].setKey(5, 1);
    }

    /**
     * Screen 68 is the account hub. Item values below 107 open that screen, and 502, 504, 507 and
     * 513 are actions in handleInput. Outside login mode 1 it also builds the account screens 93
     * to 98, 66, 38 and, through buildSaveMenu, 67 and 89.
     */
    private void buildMainMenu() {
        menuItems[68] = createMenu(0, 8, 1151);
        if (DCLasso.socialLink) {
            if (DCLasso.storeEnabled && DCLasso.loginMode != 1 && DCLasso.session.isOwned()) {

                menuItems[68].addItem(0, 0, Device.getString(1114), (Image[]) null, 502);
            }

            if (DCLasso.loginMode == 1) {
                if (ServiceRequest.baseUrl == null || ServiceRequest.baseUrl.length() > 0 || ServiceRequest.baseUrl == null) {
                    menuItems[68].addItem(1, 0, Device.getString(1216), (Image[]) null, 41);
                }
            } else {

                menuItems[68].addItem(2, 0, Device.getString(1221), (Image[]) null, 513);

                menuItems[98] = createTextItem(1222, 1237, null, 2, 7);

                menuItems[94] = createTextItem(1222, 1231, null, 1, 0);

                menuItems[95] = createTextItem(1222, 1232, null, 1, 0);

                menuItems[97] = new Menu();
                menuItems[97].setLayout(0, 2, 0);
                menuItems[97].setTitle(Device.getString(1222), null, 1);

                menuItems[97].addItem(0, 0, Device.getString(1233), (Image[]) null, 93);
                menuItems[97].addItem(1, 0, Device.getString(1234), (Image[]) null, 96);
                menuItems[97].setKey(0, 0);
                menuItems[97].setKey(5, 1);
                menuItems[97].setSize(screenWidth, screenHeight);

                menuItems[93] = new Menu();
                menuItems[93].setLayout(0, 3, 0);
                menuItems[93].setTitle(Device.getString(1222), null, 1);
                menuItems[93].setField(0, 2, Device.getSetting(8), Device.getString(1193), null, 12, 0);
                menuItems[93].addItem(1, 0, Device.getString(1192), (Image[]) null, 510);
                menuItems[93].setKey(0, 0);
                menuItems[93].setKey(5, 1);
                menuItems[93].setSize(screenWidth, screenHeight);


                menuItems[96] = new Menu();
                menuItems[96].setLayout(0, 3, 0);
                menuItems[96].setTitle(Device.getString(1222), null, 1);
                menuItems[96].setField(0, 3, "", Device.getString(1195), null, 4, 0);
                menuItems[96].addItem(1, 0, Device.getString(1192), (Image[]) null, 514);
                menuItems[96].setKey(0, 0);
                menuItems[96].setKey(5, 1);
                menuItems[96].setSize(screenWidth, screenHeight);


                // Value 504 detours to screen 101 while returnToMenu is set; otherwise it rebuilds
                // and opens the save list 67.
                menuItems[68].addItem(4, 0, Device.getString(1116), (Image[]) null, 504);

                menuItems[68].addItem(5, 0, Device.getString(1115), (Image[]) null, 66);

                // Screen 66's button returns 503, which requests command 8 with the field text in
                // callbackArgs[0].
                menuItems[66] = createMenu(0, 2, 1115);
                menuItems[66].setField(0, 1, "", Device.getString(1119), null, 24, 0);
                menuItems[66].setKey(1, 0);
                menuItems[66].setKey(5, 1);
                menuItems[66].addItem(1, 0, Device.getString(1115), (Image[]) null, 503);
                menuItems[66].setSize(screenWidth, screenHeight);


                menuItems[38] = createTextItem(1121, 1122, null, 2, 7);

                buildSaveMenu();
            }
        }

        menuItems[68].addItem(3, 0, Device.getString(1117), (Image[]) null, 69);

        buildStatsPanel();

        if (DCLasso.achievementsEnabled) {
            menuItems[68].addItem(6, 0, Device.getString(1030), (Image[]) null, 507);
        }
        menuItems[68].setKey(0, 0);
        menuItems[68].setKey(5, 1);
        menuItems[68].setSize(screenWidth, screenHeight);
    }

    /**
     * Adds level entry s to screen 75 with its own text screen 26+s. An empty or missing body
     * string drops the whole entry and leaves that row unused. Entry 4 gets one more string
     * appended when store and social linking are both on.
     */
    private void addEntry(int s, int l, int txt) {
        String label = Device.getString(txt);

        if (label == null || label.length() <= 0) {
            return;
        }

        if (s == 4 && DCLasso.socialLink && DCLasso.storeEnabled) {
            label += Device.getString(1150);
        }

        menuItems[75].addItem(s, 0, Device.getString(l), sprites[131], 26 + s);
        menuItems[26 + s] = createTextItem(l, -1, null, 0, 5);
        menuItems[26 + s].addItem(0, 1, label, (Image[]) null, 0);

        menuItems[26 + s].setSize(screenWidth, screenHeight);
    }

    /**
     * Adds choice row 4, which returns 102; it starts at option 0 when music is 0 and at 1
     * otherwise. handleInput reads option 4 back from screen 78, so the row number must stay 4.
     */
    public static void addSoundOption(Menu m) {
        m.addChoice(4, Device.getString(1051), sprites[132], new String[]{Device.getString(1052), Device.getString(1053)}, null, 102);
        m.setOption(4, Device.getMusic() == 0 ? 0 : 1);
    }

    /**
     * Builds a single text screen. r and c are the codes for keys 0 and 1, and 0 leaves that key
     * without a code. A text of -1 leaves the body out so the caller can add its own, as addEntry
     * does.
     */
    public static Menu createTextItem(int title, int text, String[] args, int r, int c) {
        Menu m = createMenu(1, 1, title);
        if (text != -1) {
            String s = Device.getString(text);
            if (args != null) {
                s = Device.format(s, args);
            }
            m.addItem(0, 1, s, (Image[]) null, 0);
        }
        m.setSize(screenWidth, screenHeight);
        if (c != 0) {
            m.setKey(c, 1);
        }
        if (r != 0) {
            m.setKey(r, 0);
        }
        return m;
    }

    /**
     * Screen 85: values 516 and 511 are actions and other values open screens. With social
     * linking, screen 86 lists slot 0 and each other slot whose counts sum above 0, each opening
     * its own list at 48 plus the slot.
     */
    public final void buildGarageMenu() {
        menuItems[85] = createMenu(0, 5, 1169);
        menuItems[85].addItem(0, 0, Device.getString(1217), (Image[]) null, 516);

        menuItems[48] = buildPlayerList(0);

        if (DCLasso.socialLink) {
            menuItems[85].addItem(1, 0, Device.getString(1171), (Image[]) null, 86);
            // Rows are sized for every slot plus two; rows of slots with no counts stay empty.
            menuItems[86] = createMenu(0, 2 + DCLasso.session.slotCount, 0);
            menuItems[86].setTitle(Device.getString(1197), null, 1);
            menuItems[86].addItem(0, 0, Device.getString(1201), (Image[]) null, 48);

            if (DCLasso.session.isOwned()) {
                for (int i = 1; i < DCLasso.session.slotCount; i++) {
                    if (DCLasso.session.getProgress(i).sumCounts() > 0) {
                        menuItems[86].addItem(i, 0, DCLasso.session.getProgress(i).name, (Image[]) null, 48 + i);
                        menuItems[48 + i] = buildPlayerList(i);
                    }
                }
            }
            menuItems[86].setKey(0, 0);
            menuItems[86].setKey(5, 1);
            menuItems[86].setSize(screenWidth, screenHeight);
        } else {
            menuItems[85].addItem(1, 0, Device.getString(1201), (Image[]) null, 48);
        }

        if (DCLasso.socialLink && DCLasso.loginMode != 1) {
            menuItems[85].addItem(2, 0, Device.getString(1196), (Image[]) null, 511);
        }
        menuItems[85].setKey(0, 0);
        menuItems[85].setKey(5, 1);
        menuItems[85].setSize(screenWidth, screenHeight);
    }

    /**
     * Makes two passes over DCLasso.tableRows. The first counts rows with a positive count for
     * this slot to size the menu; the second adds one formatted line with the name and count of
     * each such row. count starts at 2, so for slot 0 with no such rows it stays 2 and a
     * placeholder line is shown instead.
     */
    private static Menu buildPlayerList(int slot) {
        Menu m = new Menu();
        int count = 2;

        Vector row;
        Integer k;
        String name;
        int value;

        if (DCLasso.tableRows != null) {
            Enumeration e = DCLasso.tableRows.keys();

            while (e.hasMoreElements()) {
                k = (Integer) e.nextElement();
                if ((row = (Vector) DCLasso.tableRows.get(k)) != null) {
                    value = DCLasso.session.getProgress(slot).getCount(k.intValue());

                    if (value > 0) {
                        count++;
                    }
                }
            }
        }

        m.setLayout(2, count + 1, 0);

        if (slot == 0) {
            m.setTitle(Device.getString(1201), null, 1);
            if (count == 2) {
                m.addItem(0, 1, Device.getString(1254), (Image[]) null, 0);
            }
        } else {
            m.setTitle(DCLasso.session.getName(slot), null, 1);
        }

        // count above 2 means at least one row qualified; it is then reused as the next item
        // position, starting at 0. Lines follow the table's key enumeration order.
        if (DCLasso.tableRows != null && count > 2) {
            Enumeration e = DCLasso.tableRows.keys();
            count = 0;

            while (e.hasMoreElements()) {
                k = (Integer) e.nextElement();
                if ((row = (Vector) DCLasso.tableRows.get(k)) != null) {
                    name = (String) row.elementAt(0);

                    value = ((Integer) row.elementAt(1)).intValue();

                    value = DCLasso.session.getProgress(slot).getCount(k.intValue());

                    if (value > 0) {
                        name = Device.format(Device.getString(1154), new String[]{name, "" + value});
                        m.addItem(count++, 1, name, (Image[]) null, 0);
                    }
                }
            }
        }

        m.setSize(screenWidth, screenHeight);
        m.setKey(5, 1);
        return m;
    }

    /**
     * Builds screen 69 with five rank pips lit up to the session level. Below level 5 it adds a
     * bar whose clipped fill shows the remaining target, and outside login mode 1 it adds the
     * passcode lines and key code 29.
     */
    private void buildStatsPanel() {
        menuItems[69] = new Menu();
        menuItems[69].setLayout(1, 7, 1);

        if (DCLasso.loginMode != 1) {
            menuItems[69].setTitle(DCLasso.session.name, null, 1);
        } else {
            menuItems[69].setTitle(Device.getString(1210), null, 1);
        }

        int level = DCLasso.session.level;

        // One cell per level, each the pip width plus a 2 pixel gap. Cells below the level use
        // tableBar and the rest use rankBar.
        Image d = Image.createImage(5 * (DCLasso.tableBar.getWidth() + 2), DCLasso.tableBar.getHeight() + 3);

        Graphics g = d.getGraphics();
        g.setColor(11712334);
        g.fillRect(0, 0, d.getWidth(), d.getHeight());

        int x = DCLasso.tableBar.getOriginX();

        for (int i = 0; i < 5; i++) {
            if (i < level) {
                DCLasso.tableBar.paint(g, x, 0);
            } else {
                DCLasso.rankBar.paint(g, x, 0);
            }
            x += DCLasso.tableBar.getWidth() + 2;
        }
        menuItems[69].addItem(2, 1, null, new Image[]{d}, 0);

        if (level < 5) {
            menuItems[69].addItem(3, 1, Device.getString(1207), (Image[]) null, 0);

            Image i = Image.createImage(DCLasso.balanceBar.getWidth() + 2, DCLasso.balanceBar.getHeight() + 3);

            int plays = DCLasso.session.score;
            int playsSince = plays - DCLasso.session.baseCount;
            int threshold;

            if (DCLasso.loginMode == 1 || !DCLasso.session.isOwned()) {
                // threshold is the fill width for the part of the target not yet reached. Example:
                // at level 1 with an owned session, target 28500, 8500 gained since baseCount and
                // barWidth 100, it gives 100*20000/28500 = 70 after integer division.
                threshold = DCLasso.barWidth * (levelTimes[level] - playsSince) / levelTimes[level];
            } else {
                threshold = DCLasso.barWidth * (levelThresholds[level] - playsSince) / (levelThresholds[level]);
            }

            g = i.getGraphics();
            g.setColor(11712334);
            g.fillRect(0, 0, i.getWidth(), i.getHeight());

            DCLasso.balanceBar.paint(g, DCLasso.balanceBar.getOriginX(), 0);
            // Clipping to threshold makes chipBar cover balanceBar only on that left-hand width.
            g.setClip(0, 0, threshold, DCLasso.balanceBar.getHeight());

            DCLasso.chipBar.paint(g, DCLasso.balanceBar.getOriginX(), 0);
            menuItems[69].addItem(4, 1, null, new Image[]{i}, 0);
        }

        if (DCLasso.loginMode != 1) {
            menuItems[69].addItem(5, 1, Device.format(Device.getString(1206),
                    new String[]{DCLasso.session.passcode}), (Image[]) null, 0);
            menuItems[69].addItem(6, 1, Device.getString(1264), (Image[]) null, 0);
            menuItems[69].setKey(29, 0);
        }
        menuItems[69].setKey(5, 1);
        menuItems[69].setSize(screenWidth, screenHeight);
    }

    /**
     * Screen 67 lists the known names except the session's own, each returning its array index,
     * then row count-2 opening 89 and row count-1 returning 505. Screen 89's button returns 504
     * and, with text present, requests command 9.
     */
    private void buildSaveMenu() {
        int count = 2;

        if (playerNames != null) {
            count += playerNames.length;
        }

        menuItems[67] = createMenu(0, count, 1123);

        if (playerNames != null) {
            for (int i = 0; i < playerNames.length; i++) {
                // A skipped name leaves its row empty, so each row's value still equals its index,
                // which handleInput uses to read messages.
                if (!playerNames[i].equals(DCLasso.session.name)) {
                    menuItems[67].addItem(i, 0, playerNames[i], (Image[]) null, i);
                }
            }
        }

        menuItems[67].addItem(count - 2, 0, Device.getString(1127), (Image[]) null, 89);

        menuItems[67].addItem(count - 1, 0, Device.getString(1205), (Image[]) null, 505);

        menuItems[67].setKey(0, 0);
        menuItems[67].setKey(5, 1);
        menuItems[67].setSize(screenWidth, screenHeight);

        menuItems[89] = createMenu(0, 2, -1);
        menuItems[89].setTitle(Device.getString(1202), null, 1);
        menuItems[89].setField(0, 0, "", Device.getString(1203), null, 24, 0);
        menuItems[89].addItem(1, 0, Device.getString(1202), (Image[]) null, 504);
        menuItems[89].setKey(0, 0);
        menuItems[89].setKey(5, 1);
        menuItems[89].setSize(screenWidth, screenHeight);
    }

    /**
     * Builds slot screens 11 to 15, one per column, from the profile's rows. Each non-empty row
     * goes to the column that getSlotColumn gives, at positions counted from 1 in row order. Rows
     * after getPreviousRow are disabled with sprite 116; among the others, the row equal to the
     * column's slot gets sprite 115 and its position is stored. Example: rows 0, 3 and 4 in column
     * 2 take positions 1, 2 and 3, and if row 4 is the slot, selectedRows[2] becomes 3.
     */
    private void buildSlotMenu() {
        int[] g;
        // Allocated once and kept across rebuilds; only columns whose current slot is found get a
        // new entry.
        if (selectedRows == null) {
            selectedRows = new int[5];
        }

        g = new int[5];
        int row;

        for (int i = 11; i < 16; i++) {
            menuItems[i] = createMenu(0, 15, 0);
            menuItems[i].setTitle(ProgressState.getItemName(i - 11), null, 1);
        }

        String n;

        for (int i = 0; i < ProgressState.getRowCount(); i++) {

            if ((n = DCLasso.profile.getRowName(i)).length() > 0) {
                row = DCLasso.profile.getSlotColumn(i);
                // The counter is raised before use, so a column's first item sits at position 1
                // and position 0 stays empty.
                g[row]++;
                if (i > DCLasso.profile.getPreviousRow()) {
                    menuItems[11 + row].addItem(g[row], 0, n, sprites[116], i);
                    menuItems[11 + row].setEnabled(g[row], 1);
                } else {
                    boolean selected = (DCLasso.profile.getSlot(row) == i);

                    if (selected) {
                        selectedRows[row] = g[row];
                    }
                    menuItems[11 + row].addItem(g[row], 0, n, selected ? sprites[115] : null, i);
                }
            }
        }

        for (int i = 11; i < 16; i++) {
            int h = Device.getHeight() - topOffset - Device.getBarHeight();

            menuItems[i].setSize(screenWidth, h);
            menuItems[i].setKey(0, 0);
            menuItems[i].setKey(10, 1);
        }
    }

    /**
     * Passes the first two arguments to setLayout with 0 as the third. s is a string id for the
     * title, and -1 gives no title.
     */
    public static Menu createMenu(int r, int c, int s) {
        Menu m = new Menu();
        m.setLayout(r, c, 0);

        if (s != -1) {
            m.setTitle(Device.getString(s), null, 1);
        }
        return m;
    }

    /**
     * Steps 0 to 2 set up data and background layers, steps 3 to 140 cover sprite indices 0 to
     * 137, and step 141 builds the menus.
     */
    public static int getLoadStepCount() {
        return 142;
    }

    /**
     * Runs one loading step and returns the index of the step to run next; a sprite step can
     * return a later index when it passes over sprites without data.
     */
    public final int loadStep(int i) {

        switch (i) {
            case 0:
                if (sprites == null) {
                    sprites = new Banner[138];
                }
                DCLasso.profile.frames = sprites;
                // Index 0 is never read, so its frameData entry stays 0 and sprite 0 is always
                // skipped.
                DataInputStream in = Device.openStream(131273);
                try {
                    frameData = new int[138];
                    spriteFlags = new byte[138];
                    for (int h = 1; h < 138; h++) {
                        frameData[h] = in.readInt();
                    }
                    in.close();
                } catch (IOException e) {
                }
                for (int h = 0; h < sprites.length; h++) {
                    if (spriteFlags[h] == 3) {
                        sprites[h] = null;
                        spriteFlags[h] = 0;
                    }
                }
                // Flags must be set here, before step 3, because the sprite steps load only
                // entries whose flag is 1 or 4.
                initFlags();
                break;
            case 1:
                int j;
                boolean animate;

                // Each tab below takes an entry index into this table, and paintBackground passes
                // it to the progress drawings as well.
                stringBytes = Device.loadBytes(131272);

                tabs = new Banner[26];

                tabs[0] = new Banner(Banner.loadFrames(131245), false);
                tabs[0].setSource(stringBytes, 0);

                tabs[1] = new Banner(Banner.loadFrames(131239), false);
                tabs[1].setSource(stringBytes, 2);

                tabs[2] = new Banner(Banner.loadFrames(131238), false);
                tabs[2].setSource(stringBytes, 11);

                tabs[7] = new Banner(Banner.loadFrames(131237), false);
                tabs[7].setSource(stringBytes, 4);

                tabs[8] = new Banner(Banner.loadFrames(131237), false);
                tabs[8].setSource(stringBytes, 8);

                tabs[9] = new Banner(Banner.loadFrames(65649), false);
                tabs[9].setSource(stringBytes, 7);

                tabs[10] = new Banner(Banner.loadFrames(65649), false);
                tabs[10].setSource(stringBytes, 9);

                break;
            case 2:
                // Step 1 created the tabs array, so this step only fills more of its entries.
                DCLasso.session.applySprites(sprites);

                tabs[4] = new Banner(Banner.loadFrames(131235), false);
                tabs[4].setSource(stringBytes, 3);

                tabs[25] = new Banner(Banner.loadFrames(131233), false);
                tabs[25].setSource(stringBytes, 5);

                tabs[3] = new Banner(Banner.loadFrames(131231), false);
                tabs[3].setSource(stringBytes, 6);

                tabs[5] = new Banner(Banner.loadFrames(131229), false);
                tabs[5].setSource(stringBytes, 1);

                tabs[6] = new Banner(Banner.loadFrames(131229), false);
                tabs[6].setSource(stringBytes, 10);

                break;
            default:
                // The sprite index for step i is i - 3; the last step index falls through to the
                // final build below.
                if (i < getLoadStepCount() - 1) {
                    j = i - 3;

                    // skip entries without data; load at most one sprite per step
                    while (true) {

                        // An entry with data is loaded here and ends the step. An empty entry
                        // falls through, clears its sprite and moves on to the next index within
                        // the same call.
                        if (frameData[j] != -1 && frameData[j] != 0) {

                            if (frameData[j] == -1) {
                                sprites[j] = null;
                                return i + 1;
                            }

                            // These fixed indices get a Banner holding the same frames three
                            // times, animated only for 129. All other indices get a plain Banner,
                            // animated only for 119 to 122.
                            if (j != 115 && j != 127 && j != 126
                                    && j != 135 && j != 125 && j != 134
                                    && j != 131 && j != 130 && j != 132
                                    && j != 128 && j != 124 && j != 123
                                    && j != 129 && j != 136 && j != 137
                                    && j != 133 && j != 115 && j != 116 && j != -1) {
                                if (spriteFlags[j] == 1 || spriteFlags[j] == 4) {
                                    animate = j == -1 || j == -1 || j == 121
                                            || j == 122 || j == 120 || j == 119
                                            || j == -1 || j == -1 || j == -1;

                                    // An existing Banner is reused, so only its flag moves from
                                    // wanted to loaded.
                                    if (sprites[j] == null) {
                                        sprites[j] = new Banner(Banner.loadFrames(frameData[j]), animate);
                                    }

                                    if (spriteFlags[j] == 1) {
                                        spriteFlags[j] = 2;
                                    } else {
                                        spriteFlags[j] = 5;
                                    }
                                }
                            } else {
                                if (spriteFlags[j] == 1 || spriteFlags[j] == 4) {

                                    if (sprites[j] == null) {
                                        short[] p = Banner.loadFrames(frameData[j]);
                                        sprites[j] = new Banner(new short[][]{p, p, p},
                                                j == 129);
                                    }

                                    if (spriteFlags[j] == 1) {
                                        spriteFlags[j] = 2;
                                    } else {
                                        spriteFlags[j] = 5;
                                    }
                                }
                            }
                            return i + 1;
                        }
                        sprites[j] = null;

                        // Raising i here uses up a step. Example: with entries 50 and 51 empty and
                        // 52 present, loadStep(53) loads 52 and returns 56. Reaching step 141
                        // stops the walk and returns 141, so the final build runs next.
                        j = ++i - 3;

                        if (i == getLoadStepCount() - 1) {
                            break;
                        }
                    }
                    return i;
                }

                // Final step: sizes come from the profile before buildMenu runs, because the slot
                // and option menus subtract topOffset.
                topOffset = DCLasso.profile.getMaxHeight() + 20;

                rowHeight = ((DCLasso.profile.getMaxHeight()) >> 1) + 5;

                buildMenu(-1);
                buildCommands();

                // Screen 1000 is queued only if no screen is queued yet, so a screen requested
                // during loading is kept.
                if (nextScreen == -1) {
                    resetNeeded = true;
                    nextScreen = 1000;
                }

                selectedIndex = 0;

                subMenus[selectedIndex].focus();

                // For an owned session the name and level banner appears right after loading.
                if (DCLasso.session.isOwned()) {
                    buildOverlay();
                    overlayVisible = true;
                    overlayTimer = 10000;
                }


        }

        return i + 1;
    }

    /**
     * Builds the banner title from the session name and level; for a session that is not owned the
     * earlier overlay is left as it was.
     */
    public final void buildOverlay() {
        if (DCLasso.session.isOwned()) {
            overlay = null;
            overlay = new Menu();
            overlay.setLayout(1, 1, 1);
            overlay.setTitle(Device.format(Device.getString(1214), new String[]{DCLasso.session.name,
                        "" + DCLasso.session.level}), null, 1);
            overlay.setSize(Device.getWidth(), Device.getHeight());
        }
    }

    /**
     * Fills menuIds in display order: 9 first when offline, then 0, 3, 2, then 8 and 10 when
     * enabled, then 5, 4, 6, 7, giving 7 to 10 entries. Each entry gets a single-title sub-menu
     * labelled from labels by command id.
     */
    public final void buildCommands() {
        int choice = 0;

        byte[] commands = new byte[14];

        if (DCLasso.offline) {
            commands[choice++] = 9;
        }

        commands[choice++] = 0;
        commands[choice++] = 3;
        commands[choice++] = 2;

        if (DCLasso.achievementsEnabled) {
            commands[choice++] = 8;
        }

        if (DCLasso.storeEnabled) {
            commands[choice++] = 10;
        }

        commands[choice++] = 5;
        commands[choice++] = 4;
        commands[choice++] = 6;
        commands[choice++] = 7;

        menuIds = new byte[choice];
        for (int h = 0; h < menuIds.length; h++) {
            menuIds[h] = commands[h];
        }

        labels = new String[14];
        labels[0] = Device.getString(1106);
        labels[2] = Device.getString(1107);
        labels[3] = Device.getString(1108);
        labels[4] = Device.getString(1109);
        labels[7] = Device.getString(1110);

        labels[6] = Device.getString(1142);
        labels[5] = Device.getString(1046);

        if (DCLasso.achievementsEnabled) {
            labels[8] = Device.getString(1030);
        }

        if (DCLasso.storeEnabled) {
            labels[10] = Device.getString(1035);
        }
        if (DCLasso.offline) {
            labels[9] = Device.getString(1031);
        }

        // Sub-menu width is 15/16 of the screen, narrowed further if needed so arrow sprite 121
        // fits twice. Example: a 240 pixel screen and a 20 pixel arrow give min(225, 200) = 200.
        int maxWidth = Device.getWidth() - ((Device.getWidth() >> 4));

        int w = (sprites[121] != null) ? ((Math.min(maxWidth, Device.getWidth() - (sprites[121].getWidth() << 1)))) : Device.getWidth() - (Device.getWidth() >> 4);

        subMenus = new Menu[menuIds.length + 1];
        for (int h = 0; h < menuIds.length; h++) {
            subMenus[h] = new Menu();
            subMenus[h].setLayout(2, 1, 1);
            subMenus[h].setTitle(labels[menuIds[h]], null, 1);
            subMenus[h].setSize(w, 100);
            subMenus[h].setKey(6, 1);
        }
    }

    /**
     * Marks sprite i to be loaded and later freed by release; indices outside 1 to 137 and sprites
     * already marked are ignored.
     */
    public final void enableSprite(int i) {
        if (i > 0 && i < 138) {
            if (spriteFlags[i] == 0) {
                spriteFlags[i] = 1;
            }
        }
    }

    /**
     * Marks sprite i to be loaded and kept by release; it follows the same range and
     * first-mark-wins rule as enableSprite.
     */
    private void disableSprite(int i) {
        if (i > 0 && i < 138) {
            if (spriteFlags[i] == 0) {
                spriteFlags[i] = 4;
            }
        }
    }

    /**
     * type 0 is a key press and type 3 a command, as the checks below show; input is dropped while
     * a screen change is queued. On menu screens the key goes to the menu shown. On the carousel,
     * 2 and 8 move, the action key defers the command and back opens screen 46.
     */
    public final void handleKey(int type, int key) {
        if (nextScreen != -1) {
            return;
        }

        int g = Device.getGameKey(key);
        boolean action = type == 0 && g == Canvas.KEY_NUM5;
        // fire also requires getKeyChars to return null for the key; it confirms the name on
        // screen 90.
        boolean fire = action && Device.getKeyChars(key, 1) == null;

        boolean back = false;

        if (type == 3) {
            int p = Device.getCommandType(key);
            // Command type 0 counts as the action key and types 2 and 3 as back.
            action |= p == 0;
            back = p == 2 || p == 3;
        }

        if (currentScreen < 1000) {
            // On slot screens, 4 and 6 switch the column instead of reaching the menu.
            if (type == 0 && isSlotId(currentScreen) && (g == Canvas.KEY_NUM4 || g == Canvas.KEY_NUM6)) {
                changeSelection(g);
                return;
            }
            if ((fire || (type == 3 && key == 1)) && currentScreen == 90) {
                String user = menuItems[90].getText(0);
                // A name shorter than 3 characters is not accepted, and the key is swallowed.
                if (user.length() >= 3) {
                    applyName(user);
                    return;
                }
            } else if (pendingCommand != 19 && lastCommand != 21) {
                if (currentScreen != -1) {
                    menuItems[currentScreen].handleEvent(key, type);
                }
            }

        } else {
            if (currentScreen == 1001) {
                if (action) {
                    // The action is only flagged here; updateSubScreen runs handleCommand on the
                    // next update.
                    deferredAction = true;
                } else if (type == 0) {
                    if (g == Canvas.KEY_NUM2) {
                        // Adding length - 1 and then taking the remainder steps back with
                        // wrap-around; with 9 commands, position 0 becomes 8.
                        selectedIndex += menuIds.length - 1;
                    } else if (g == Canvas.KEY_NUM8) {
                        selectedIndex++;
                    }

                    selectedIndex %= menuIds.length;

                    subMenus[selectedIndex].focus();
                } else if (back) {
                    nextScreen = 46;
                }
            }
        }
    }

    /**
     * Cycles slot screens 11 to 15: 6 moves right and 4 moves left, wrapping 15 to 11 and 11 to
     * 15. The change goes through nextScreen like any other.
     */
    private void changeSelection(int keyCode) {
        int next = currentScreen;
        int max = 16;
        int min = 11;


        if (keyCode == Canvas.KEY_NUM6) {

            if (++next > max - 1) {
                next = min;
            }
        } else if (keyCode == Canvas.KEY_NUM4) {
            if (--next < min) {
                next = max - 1;
            }

        }
        nextScreen = next;
    }

    /**
     * Queues the carousel with selectedIndex set directly when byIndex is true, or found by
     * command id otherwise; an id missing from menuIds leaves selectedIndex as it was.
     */
    private void openSubMenu(int command, boolean byIndex) {
        nextScreen = 1001;
        if (!byIndex) {
            for (int i = 0; i < menuIds.length; i++) {
                if (command == menuIds[i]) {
                    selectedIndex = i;
                    break;
                }
            }
        } else {
            selectedIndex = command;
        }
        subMenus[selectedIndex].focus();
    }

    public static boolean isSlotId(int screen) {
        if (screen >= 11 && screen <= 15) {
            return true;
        }
        return false;
    }

    /**
     * Runs the command at the focused carousel position. It rebuilds only the menu group for that
     * command id, then queues its first screen. Commands 3 and 4 need an active profile and
     * otherwise go to screen 36; 1 and 2 do too, but snapshot the profile before opening slot
     * screen 11.
     */
    private void handleCommand() {
        inputHandled = false;

        int index = selectedIndex;

        byte command = menuIds[index];
        menuItems = null;
        buildMenu(command);

        switch (command) {
            case 0:
                nextScreen = 1001;
                pendingCommand = 1;
                break;

            case 2:
            case 1:
                if (!DCLasso.profile.isActive()) {
                    nextScreen = 36;
                } else {
                    DCLasso.profile.snapshot();
                    nextScreen = 11;
                }
                break;

            case 8:
                openSubMenu(8, false);
                pendingCommand = 3;
                break;

            case 3:
                if (!DCLasso.profile.isActive()) {
                    nextScreen = 36;
                    return;
                }
                // With achievements or social linking on, the hub 68 opens unless a pending bonus
                // (76, once) or an unowned session (41) comes first; otherwise the stats panel 69
                // opens directly.
                if (DCLasso.achievementsEnabled || DCLasso.socialLink) {

                    if (DCLasso.loginMode == 1) {
                        nextScreen = 68;
                    } else if (bonusReady) {
                        nextScreen = 76;
                        bonusReady = false;
                    } else if (!DCLasso.session.isOwned()) {
                        nextScreen = 41;
                    } else {
                        nextScreen = 68;
                    }
                } else {
                    nextScreen = 69;
                }
                break;

            case 4:
                if (!DCLasso.profile.isActive()) {
                    nextScreen = 36;
                    return;
                }
                nextScreen = 85;
                break;

            case 7:
                nextScreen = 17;
                break;

            case 9:
                pendingCommand = 31;
                break;

            case 10:
                showMessage(Device.getString(1033), Device.getString(1209));
                openSubMenu(10, false);
                pendingCommand = 2;
                break;

            case 5:
                nextScreen = 78;
                break;

            case 6:
                nextScreen = 75;
                break;

        }
    }

    /**
     * One frame of menu logic: apply any queued screen, run the current screen, advance the
     * overlay or sprite 129, then report a command. A newly set pendingCommand is returned once;
     * pendingCommand then holds 0, so the next call returns 0 unless something new was set.
     * Example: setting 4 gives 4 on this call and 0 on the next.
     */
    public final int update(int delta) {

        if (nextScreen != -1) {
            switchScreen(nextScreen);
            nextScreen = -1;
        }

        if (currentScreen < 1000) {
            handleInput();
        } else {
            updateSubScreen();
        }

        if (isOverlayShowing()) {
            // The overlay animates with the engine frame delta, while its timer counts down by
            // this method's delta.
            overlay.update(DCLasso.frameDelta);

            overlayTimer -= delta;

            if (overlayTimer <= 0) {
                overlayVisible = false;
            }

        } else if (DCLasso.session.checkActive(false)) {

            sprites[129].update(DCLasso.frameDelta);
        }

        if (pendingCommand != lastCommand) {

            lastCommand = pendingCommand;
            pendingCommand = 0;

            // Every returned command other than 0, 2, 3 and 17 also sets the current screen to -1.
            if (!(lastCommand == 3
                    || lastCommand == 2 || lastCommand == 0 || lastCommand == 17)) {
                currentScreen = -1;
            }
        }
        return lastCommand;
    }

    /**
     * Screen 1000 runs the start-up checks. Screen 1001 animates the focused carousel entry and
     * runs any command the action key deferred.
     */
    private void updateSubScreen() {

        switch (currentScreen) {

            case 1000:
                updateMenuState();
                break;

            case 1001:
                subMenus[selectedIndex].update(DCLasso.frameDelta);

                if (deferredAction) {
                    handleCommand();
                    deferredAction = false;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reacts to this frame's result from the current menu, as used here: sel[0] of 0 carries a key
     * code set with setKey, and 1 carries the value of the chosen item. Navigation goes through
     * nextScreen or openSubMenu, and requests go through pendingCommand or setCommand.
     */
    private void handleInput() {
        int[] sel;
        if ((sel = menuItems[currentScreen].update(DCLasso.frameDelta)) != null) {
            inputHandled = false;
        }

        if (sel != null && sel[0] == 0) {
            // set for the keys that confirm the current slot or options screen
            boolean confirm = false;

            switch (sel[1]) {

                // Key code 1 moves forward from screens 7, 105, 36 and 101. Elsewhere it returns
                // to the carousel, except on 83, 16, 82, 66, 89 and 48 to 64, where it does
                // nothing here.
                case 1:
                    if (currentScreen == 7) {
                        nextScreen = 68;
                    } else if (currentScreen == 105) {
                        nextScreen = 78;
                    } else if (currentScreen == 36) {
                        if (DCLasso.socialLink) {
                            nextScreen = 80;
                        } else {
                            nextScreen = 16;
                        }
                    } else if (currentScreen == 101) {
                        pendingCommand = 22;
                    } else if (!(currentScreen == 83 || currentScreen == 16 || currentScreen == 82 || currentScreen == 66
                            || currentScreen == 89 || (currentScreen >= 48 && currentScreen <= 64))) {
                        openSubMenu(selectedIndex, true);
                    }
                    break;

                // Key code 2 is the positive answer on text screens built with key codes 2 and 7.
                case 2:
                    if (currentScreen == 46) {
                        GameCore.getInstance().backToMenu = true;

                    } else if (currentScreen == 19) {
                        setCommand(5);

                    } else if (currentScreen == 18) {
                        setCommand(5);

                    } else if (currentScreen == 47) {

                        showMessage(Device.format(Device.getString(1182),
                                new String[]{DCLasso.session.passcode}),
                                Device.format(Device.getString(1208), new String[]{DCLasso.session.passcode}));

                        openSubMenu(0, false);
                        pendingCommand = 2;

                    } else if (currentScreen != 40 && currentScreen != 41 && currentScreen != 20) {
                        if (currentScreen == 37) {
                            overlay = null;
                            overlayVisible = false;
                            pendingCommand = 4;

                        } else if (currentScreen == 76) {
                            nextScreen = 77;

                        } else if (currentScreen == 102) {
                            buildResultMenu();
                            awardPending = true;
                            nextScreen = 93;
                        }
                    } else {
                        // Screens 40, 41 and 20 set login mode back to 0 and request command 6.
                        DCLasso.loginMode = 0;

                        DCLasso.returnToMenu = false;
                        pendingCommand = 6;
                    }

                    break;

                // Key code 5 goes back one level, with the target chosen per screen; setting
                // inputHandled keeps the focus of the screen returned to.
                case 5:
                    inputHandled = true;

                    if (currentScreen == 79) {
                        nextScreen = 78;

                    } else if (currentScreen == 90) {
                        nextScreen = 16;

                    } else if (currentScreen == 78) {
                        openSubMenu(selectedIndex, true);
                        pendingCommand = 21;

                    } else if (currentScreen == 17 || currentScreen == 75 || currentScreen == 70) {
                        openSubMenu(selectedIndex, true);

                    } else if (currentScreen == 89) {
                        nextScreen = 67;

                    } else if (DCLasso.socialLink && (currentScreen == 67 || currentScreen == 82 || currentScreen == 69 || currentScreen == 66)) {
                        nextScreen = 68;

                    } else if (!DCLasso.socialLink && currentScreen == 69) {

                        if (!DCLasso.achievementsEnabled) {
                            openSubMenu(selectedIndex, true);
                        } else {
                            nextScreen = 68;
                        }

                    } else if (currentScreen == 97 || currentScreen == 98) {

                        nextScreen = 82;

                    } else if (currentScreen == 96) {
                        nextScreen = 97;

                    } else if (currentScreen == 93) {
                        if (DCLasso.getCount() == 0) {
                            if (awardPending) {
                                awardPending = false;
                                nextScreen = 102;
                            } else {
                                nextScreen = 82;
                            }
                        } else {
                            nextScreen = 97;
                        }

                    } else if (currentScreen == 23 || currentScreen == 24 || currentScreen == 25
                            || (currentScreen >= 26 && currentScreen <= 35)) {
                        nextScreen = 75;

                    } else if (currentScreen == 86) {
                        nextScreen = 85;

                    } else if (currentScreen >= 48 && currentScreen <= 64) {

                        if (DCLasso.socialLink && DCLasso.loginMode != 1) {
                            nextScreen = 86;
                        } else {
                            nextScreen = 85;
                        }

                    } else if (currentScreen == 83) {
                        nextScreen = 80;
                    } else if (currentScreen == 92) {
                        nextScreen = 91;
                    } else if (currentScreen == 101) {
                        nextScreen = returnScreen;
                    } else if (currentScreen == 91) {
                        pendingCommand = 23;
                        nextScreen = 85;

                    } else {
                        openSubMenu(selectedIndex, true);
                    }
                    break;

                case 6:
                    nextScreen = 46;
                    break;

                // Key code 7 is the negative answer on text screens and mostly reopens the
                // carousel; from 41 it also requests command 20.
                case 7:
                    if (currentScreen == 46) {
                        nextScreen = 1001;

                    } else if (currentScreen == 37) {
                        nextScreen = 78;

                    } else if (currentScreen == 19 || currentScreen == 20) {
                        openSubMenu(selectedIndex, true);
                        pendingCommand = 20;
                    } else if (currentScreen == 76) {

                        if (!DCLasso.profile.isActive()) {
                            nextScreen = 36;

                        } else if (!DCLasso.session.isOwned()) {
                            nextScreen = 41;
                        }

                    } else if (currentScreen == 102) {
                        nextScreen = 103;

                    } else {
                        if (currentScreen == 41) {
                            pendingCommand = 20;
                        }
                        openSubMenu(selectedIndex, true);
                    }
                    break;

                // Codes 10 and 28, and code 30 outside screen 82, confirm the options screen or a
                // slot screen; the confirm block below decides what follows.
                case 10:
                case 28:
                    confirm = true;
                    break;

                case 12:
                case 13:
                    if (currentScreen == 45) {
                        nextScreen = 41;

                    } else if (currentScreen == 82) {
                        nextScreen = 97;
                    }
                    break;

                // Screen 99's code 15 resumes. lastTarget 12 requests command 3, 5 jumps straight
                // to 85 with command 17, and any other value returns to lastScreen.
                case 15:
                    inputHandled = true;

                    if (currentScreen == 99) {

                        if (DCLasso.lastTarget == 12) {
                            pendingCommand = 3;
                            nextScreen = lastScreen;
                        } else if (DCLasso.lastTarget == 5) {
                            pendingCommand = 17;
                            // Assigned directly, so switchScreen does not run for screen 85.
                            currentScreen = 85;
                            playMusic();
                        } else {
                            nextScreen = lastScreen;

                            // Screens 78, 37 and 79 reset music in switchScreen on entry, and 105
                            // is left out too, so a new random track starts only for other
                            // screens.
                            if (lastScreen != 78 && lastScreen != 37 && lastScreen != 79 && lastScreen != 105) {
                                playMusic();
                            }

                        }
                    }
                    break;

                case 20:
                    String url;
                    if (currentScreen == 70) {
                        if (!(url = Device.getSetting(10)).equals("nolink")) {
                            DCLasso.openLink(url);
                        }
                    }
                    break;

                case 29:
                    setCommand(5);
                    break;

                case 30:

                    if (currentScreen == 82) {
                        nextScreen = 93;
                    } else {
                        confirm = true;
                    }
                    break;

                // Code 102 acts on the resultCode that updateMenuState picked: 5 requests command
                // 5, and 6 leaves login mode 1 and requests command 6.
                case 102:
                    if (resultCode == 5) {
                        setCommand(5);
                    } else if (resultCode == 6) {
                        DCLasso.loginMode = 0;
                        DCLasso.returnToMenu = false;
                        pendingCommand = 6;
                    }

                    break;

                default:
                    break;
            }

            if (confirm) {
                if (currentScreen == 16) {

                    // With social linking, a name already pending is applied at once and command
                    // 18 is requested; without one, screen 90 asks for a name.
                    if (DCLasso.socialLink) {

                        if (DCLasso.pendingUser == null) {
                            nextScreen = 90;

                        } else {

                            applyName(DCLasso.pendingUser);
                            DCLasso.pendingUser = null;
                            pendingCommand = 18;
                        }

                    } else {

                        DCLasso.profile.setActive(true);
                        buildSlotMenu();
                        pendingCommand = 20;
                        openSubMenu(selectedIndex, true);
                    }
                } else if (isSlotId(currentScreen)) {
                    // After a slot change with social linking outside login mode 1, an owned
                    // session goes to text screen 19 and an unowned one to 20; otherwise command
                    // 20 is requested and the carousel reopens.
                    if (DCLasso.socialLink && DCLasso.profile.hasChanged() && DCLasso.session.isOwned() && DCLasso.loginMode != 1) {
                        nextScreen = 19;
                    } else if (DCLasso.socialLink && DCLasso.profile.hasChanged() && DCLasso.loginMode != 1) {
                        nextScreen = 20;
                    } else {
                        pendingCommand = 20;
                        openSubMenu(selectedIndex, true);
                    }
                }
            }
        }

        // On slot screens the value is the profile row index; rows after getPreviousRow are locked
        // and ignored.
        if (sel != null && sel[0] == 1) {
            if (currentScreen >= 11 && currentScreen <= 15) {
                int row = currentScreen - 11;

                if (sel[1] > DCLasso.profile.getPreviousRow()) {
                    return;
                }
                // Moves the selection icon from the position stored in selectedRows to the focused
                // item and records the new position.
                if (sel[1] != DCLasso.profile.getSlot(row)) {
                    DCLasso.profile.setSlot(row, sel[1]);
                    int previous = selectedRows[currentScreen - 11];
                    int focused = menuItems[currentScreen].focusIndex;
                    menuItems[currentScreen].setIcon(focused, sprites[115]);
                    menuItems[currentScreen].setIcon(previous, null);
                    selectedRows[currentScreen - 11] = focused;
                    menuItems[currentScreen].select(focused);
                    menuItems[currentScreen].setSize(menuItems[currentScreen].width, menuItems[currentScreen].height);
                    menuItems[currentScreen].show();
                }
                return;
            }

            switch (currentScreen) {

                case 16:
                    int value;

                    // 500 stores choice row 1 as the profile kind and 501 stores choice row 0 as
                    // the profile stage, matching the rows added in buildOptionsMenu.
                    if (sel[1] == 500) {

                        value = menuItems[16].getValue(1);
                        DCLasso.profile.kind = value;

                    } else if (sel[1] == 501) {
                        value = menuItems[16].getValue(0);
                        DCLasso.profile.stage = value;
                    }
                    break;

                case 66:

                    if (sel[1] == 503) {
                        setCommand(8);
                        callbackArgs[0] = menuItems[66].getText(0);
                    }
                    break;

                case 67:

                    if (sel[1] == 89) {
                        nextScreen = sel[1];
                    } else if (sel[1] == 505) {
                        setCommand(10);

                    } else {
                        // Any other value is a name row's index, and the text sent with command 9
                        // comes from messages at that index.
                        setCommand(9);
                        callbackArgs[0] = messages[sel[1]];
                    }
                    break;

                case 68:
                case 74:

                    // 504 and 66 detour to 101 while returnToMenu is set, remembering this screen
                    // so 101's back code returns here.
                    if (sel[1] == 504) {
                        if (DCLasso.returnToMenu) {
                            returnScreen = currentScreen;
                            nextScreen = 101;
                        } else {
                            buildSaveMenu();
                            nextScreen = 67;
                        }
                    } else if (DCLasso.storeEnabled && sel[1] == 502) {
                        showMessage(Device.format(Device.getString(1182),
                                new String[]{DCLasso.session.passcode}),
                                Device.format(Device.getString(1208), new String[]{DCLasso.session.passcode}));
                        nextScreen = 68;
                        pendingCommand = 2;
                    } else if (DCLasso.achievementsEnabled && sel[1] == 507) {
                        nextScreen = 68;
                        pendingCommand = 3;
                    } else if (sel[1] == 513) {
                        buildResultMenu();
                        nextScreen = 82;

                    } else if (sel[1] == 66) {
                        if (DCLasso.returnToMenu) {
                            returnScreen = currentScreen;
                            nextScreen = 101;
                        } else {
                            nextScreen = sel[1];
                        }
                    } else {
                        nextScreen = sel[1];
                    }
                    break;

                case 75:
                    nextScreen = sel[1];
                    break;

                case 77:

                    if (sel[1] == 504) {

                        if (menuItems[77].getText(0).length() > 0) {
                            setCommand(6);
                            pendingName = menuItems[77].getText(0);
                        }
                    }

                    break;

                case 78:
                    if (sel[1] == 102) {
                        int v;
                        // v is 0 when choice row 4 reads 0 and 3 otherwise; the same value goes to
                        // vibration and to music.
                        Device.setVibration(v = menuItems[78].getValue(4) == 0 ? 0 : 3);
                        Device.setMusic(v);
                        Device.playSound(65599, 1);
                    } else if (sel[1] == 79) {
                        nextScreen = 79;
                    } else if (sel[1] == 37) {

                        nextScreen = 37;
                    } else {
                        GameEngine.getInstance();
                    }

                    break;

                case 79:
                    // The level is the focus position in screen 79, which follows the order of
                    // Device.getMenuRows.
                    DCLasso.soundLevel = menuItems[79].focusIndex;

                    Device.stopSound();

                    Device.setLevel(DCLasso.soundLevel);

                    DCLasso.sfxPaused = false;

                    nextScreen = 78;
                    pendingCommand = 19;
                    break;

                case 83:

                    if (sel[1] == 509) {
                        callbackArgs[0] = menuItems[83].getText(0);
                        callbackArgs[1] = menuItems[83].getText(1);
                        pendingCommand = 7;
                        DCLasso.returnToMenu = false;
                        bonusReady = false;
                    }
                    break;

                case 85:
                    // 511 opens results after the checks in showResult, and 516 stays on 85 and
                    // requests command 17.
                    if (sel[1] == 511) {
                        showResult();
                    } else if (sel[1] == 516) {
                        nextScreen = 85;
                        pendingCommand = 17;
                    } else {
                        nextScreen = sel[1];
                    }
                    break;

                case 89:

                    if (sel[1] == 504 && menuItems[89].getText(0).length() > 0) {
                        setCommand(9);
                        callbackArgs[0] = menuItems[89].getText(0);
                    }
                    break;

                case 91:

                    if (sel[1] == 512) {
                        setCommand(13);
                        callbackArgs[0] = "" + menuItems[91].focusIndex;
                    }
                    break;

                case 93:

                    if (sel[1] == 510) {
                        callbackArgs[0] = menuItems[93].getText(0);
                        pendingCommand = 11;
                    }
                    break;

                case 96:

                    if (sel[1] == 514) {
                        callbackArgs[0] = DCLasso.profile.name;
                        callbackArgs[1] = menuItems[96].getText(0);
                        pendingCommand = 14;
                    }
                    break;

                case 97:
                    if (sel[1] == 515) {
                        // With a count of 2, form 96 comes first; other counts request command 16
                        // at once.
                        if (DCLasso.getCount() == 2) {
                            nextScreen = 96;
                        } else {
                            setCommand(16);
                        }
                    } else {
                        nextScreen = sel[1];
                    }
                    break;

                default:
                    // On screens with no case of their own, a positive value is the screen to
                    // open.
                    if (sel[1] > 0) {
                        nextScreen = sel[1];
                    }
                    break;
            }
        }
    }

    /**
     * Requests command 12 only with an active profile and an owned session; otherwise it opens
     * screen 36 or 40 first.
     */
    private void showResult() {
        if (!DCLasso.profile.isActive()) {
            nextScreen = 36;
            return;
        }
        if (!DCLasso.session.isOwned()) {
            nextScreen = 40;
            return;
        }

        setCommand(12);
    }

    /**
     * Makes screen current and prepares it. Entering the carousel grants one bonus level per
     * instance to an owned session, up to 5. At exactly 5 with getCount() of 0 it shows screen 102
     * instead and raises the level to 6, so this happens only once.
     */
    private void switchScreen(int screen) {
        int last = currentScreen;
        currentScreen = screen;

        if (screen == 1001) {

            if (DCLasso.session.isOwned() && !countAwarded) {
                countAwarded = true;

                if (DCLasso.bonusLevel < 5) {
                    DCLasso.bonusLevel++;
                }
            }

            if (DCLasso.bonusLevel == 5 && DCLasso.getCount() == 0) {
                currentScreen = 102;
                DCLasso.bonusLevel++;
            } else {
                subMenus[selectedIndex].show();
                Device.stopSound();
                Device.playSound(0, 0);
                Device.playSound(6, 0);
            }

        } else {
            // Music resets only on entering 78, 37 or 79 from a different screen.
            if (screen != last && (screen == 78 || screen == 37 || screen == 79)) {

                Device.resetMusic();
            }
        }

        // Menu screens are focused unless a back code asked to keep focus; after a skipped focus
        // the flag is cleared except on screen 78 or after command 2. Screen 90 is always set
        // visible, other screens only when scrollable.
        if (currentScreen < 1000) {
            if (!inputHandled) {
                menuItems[currentScreen].focus();
            } else if (currentScreen != 78 && lastCommand != 2) {
                inputHandled = false;
            }
            menuItems[currentScreen].show();
            if (screen == 90) {
                menuItems[currentScreen].setVisible(true);

            } else {
                if (menuItems[currentScreen].isScrollable()) {
                    menuItems[currentScreen].setVisible(true);
                }
            }

        }
    }

    /**
     * Draws nothing while a screen change is queued. Slot and option screens draw with the header,
     * other menu screens draw centred, and carousel states draw over the background. The overlay
     * goes on top, or sprite 129 when the session check reports active.
     */
    public final void paint(Graphics g) {
        if (nextScreen != -1) {
            return;
        }

        if (currentScreen <= 1000) {
            if (isSlotId(currentScreen) || currentScreen == 16) {
                paintSlots(g);
            } else {
                paintMenu(g);
            }
        } else {
            paintBackground(g);
            // States 1003 to 1005 show only the background.
            if (currentScreen != 1003 && currentScreen != 1004 && currentScreen != 1005) {
                paintSubMenu(g);
            }

        }

        if (isOverlayShowing()) {
            GameEngine.drawFrame(g, 0, 0, Device.getWidth(), overlay.boxHeight);
            overlay.paint(g, 0, 0);
        } else {
            if (DCLasso.session.checkActive(false)) {
                sprites[129].paint(g, sprites[129].getOriginX(), sprites[129].getOriginY());
            }
        }

    }

    /**
     * The overlay shows only at screen 1000 and above, never over menus below it.
     */
    public final boolean isOverlayShowing() {
        return overlayVisible && !isMenuActive();
    }

    private void paintMenu(Graphics g) {
        int w = menuItems[currentScreen].width;
        int h = menuItems[currentScreen].height;

        // Centres the menu; the right shift halves the leftover space, so a 200 pixel menu on a
        // 240 pixel screen starts at x 20.
        int x = (Device.getWidth() - w) >> 1;
        int y = (Device.getHeight() - h) >> 1;

        paintFrame(g, x, y, w, h, 0);
        menuItems[currentScreen].paint(g, x, y);
    }

    /**
     * Slot and option menus sit at the bottom, just above the device bar. On slot screens, tab
     * sprite 114 shows the column's frame near the right edge, between arrows 121 and 122.
     */
    private void paintSlots(Graphics g) {
        int b = 0;
        int h = menuItems[currentScreen].height;
        int x = 0;
        int w;

        int y = Device.getHeight() - h - Device.getBarHeight();

        w = Device.getWidth();

        paintHeader(g);

        if (currentScreen >= 11 && currentScreen <= 15) {
            int p = currentScreen - 11;
            x += w + b;
            x -= sprites[122].getWidth();

            sprites[114].setFrame(p);
            sprites[114].paint(g, x, y - 3);
            x -= sprites[114].getOriginX();
            int arrowY = y - 3 - sprites[114].getOriginY() + (sprites[114].getHeight() >> 1);
            sprites[121].paint(g, x, arrowY);
            x += sprites[114].getWidth();
            sprites[122].paint(g, x, arrowY);
        }

        paintFrame(g, 0, y, w, h, 0);
        menuItems[currentScreen].paint(g, 0, y);
    }

    /**
     * Centres the background on tabs[0], adjusted by its offsets, and fills a plain panel behind
     * it when it does not cover the screen. Tabs draw in index order, then up to four progress
     * states at fixed byte-table entries, with slots 2 and 3 drawn as the lower pair, and finally
     * tabs[25] again on top.
     */
    public final void paintBackground(Graphics g) {
        int x = ((Device.getWidth() - tabs[0].getWidth()) >> 1) - tabs[0].offsetX;
        int y = ((Device.getHeight() - tabs[0].getHeight()) >> 1) - tabs[0].offsetY;

        // fill the area the background image does not cover
        if (tabs[0].getWidth() < Device.getWidth()
                || tabs[0].getHeight() < Device.getHeight()
                || y + tabs[0].getHeight() + tabs[0].offsetY < Device.getHeight()) {

            Menu.drawPanel(g, 0, 0, Device.getWidth(), Device.getHeight(),
                    12285730, 10699793, 4);
        }

        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] != null) {
                tabs[i].paint(g, x, y);
            }
        }

        int[] p = {8, 4, 7, 9};

        for (int i = 0; i < DCLasso.session.slotCount && i < 4; i++) {
            ProgressState progress;
            if ((progress = DCLasso.session.getProgress(i)) != null) {
                boolean lower = i >= 2;

                progress.readOffsets(stringBytes, p[i]);
                progress.draw(g, x, y, lower);
                progress.resetOffsets();
            }
        }

        tabs[25].paint(g, x, y);
    }

    /**
     * Draws the header for slot and option screens: a panel, two bands in a fixed colour above the
     * menu, and the profile's drawing with sprite 2 at a fifth of the width; rowHeight sets the
     * band height.
     */
    private void paintHeader(Graphics g) {
        boolean d = (currentScreen >= 11 && currentScreen <= 15);

        int x = (Device.getWidth() / 5) - scrollY;

        int y = topOffset - 7;
        int top = (y - rowHeight) - 5;

        if (scrollY > 0 && headerDirty) {
            paintCenterBox(g);
            headerDirty = false;
        }

        if (scrollY <= 0 && !headerDirty) {
            headerDirty = true;
        }

        Menu.drawPanel(g, 0, 0, Device.getWidth(), Device.getHeight() - (scrollY << 1), 12285730, 10699793, 4);
        g.setColor(196, 119, 35);
        g.fillRect(0, y - rowHeight, Device.getWidth(), (3));
        g.fillRect(0, top, Device.getWidth(), rowHeight - 5);

        if (d || (currentScreen == 16)) {
            sprites[2].paint(g, x, y);
            DCLasso.profile.draw(g, x, y, false);
        }
    }

    private static void paintFrame(Graphics g, int x, int y, int width, int height, int color) {
        Menu.drawPanel(g, x, y, width, height, 10397814, 12632627, 4);
        GameEngine.drawFrame(g, x, y, width, height);
    }

    /**
     * Centres the carousel entry horizontally with its box ending 23 pixels above the bottom;
     * arrows 120 and 119 sit above and below its centre.
     */
    private void paintSubMenu(Graphics g) {
        int width = subMenus[selectedIndex].width;
        int contentHeight = subMenus[selectedIndex].boxHeight;
        int frameHeight = subMenus[selectedIndex].boxHeight;
        int x = (Device.getWidth() - width) >> 1;
        int y = Device.getHeight() - 23 - frameHeight;

        GameEngine.drawFrame(g, x, y, width, subMenus[selectedIndex].boxHeight);
        subMenus[selectedIndex].paint(g, x, y);
        sprites[120].paint(g, x + (width >> 1), y - 2);
        sprites[119].paint(g, x + (width >> 1), y + contentHeight + 2);
    }

    /**
     * Frees sprites loaded from state 1, keeps those marked by disableSprite, and drops the tabs
     * and icon; steps 1 and 2 of loadStep must run again before paintBackground is used.
     */
    public final void release() {
        for (int i = 0; i < sprites.length; i++) {
            if (spriteFlags[i] == 2 && sprites[i] != null) {
                sprites[i] = null;
                spriteFlags[i] = 0;
            }
        }
        backgroundImage = null;
        tabs = null;
        lockIcon = null;
    }

    public final boolean isMenuActive() {
        return currentScreen < 1000;
    }

    /**
     * Picks one of three tracks from nextRandom() % 3 and passes -1 as the second argument, where
     * the other playSound calls here pass 0 or 1.
     */
    public static void playMusic() {

        int value = 65596;
        int m = GameEngine.nextRandom() % 3;
        if (m == 1) {
            value = 65597;
        } else if (m == 2) {
            value = 65598;
        }

        Device.playSound(value, -1);
    }

    /**
     * Builds screen 91. entries maps "0", "1" and so on to keys of table, and each value is a
     * table whose "tl" gives the row title. Every row returns 512, which requests command 13 with
     * the row position.
     */
    public final void buildScoreMenu(Hashtable table, Hashtable entries) {
        int maxLength = entries.size();

        menuItems[91] = new Menu();
        menuItems[91].setLayout(0, maxLength, 0);
        menuItems[91].setTitle(Device.getString(1196), null, 1);
        for (int i = 0; i < maxLength; i++) {
            Hashtable d = (Hashtable) table.get(entries.get("" + i));
            menuItems[91].addItem(i, 0, (String) d.get("tl"), (Image[]) null, 512);
        }

        menuItems[91].setKey(0, 0);
        menuItems[91].setKey(5, 1);
        menuItems[91].setSize(screenWidth, screenHeight);
    }

    /**
     * Builds screen 92 from table[type]: "tl" is the title, and "td" is a grid whose first row
     * names the columns. Each later row becomes one line where the "rank" column ends in ". ", the
     * second-to-last column in ": " and others in a space. Example: ["3","bob","120"] with rank
     * first gives "3. bob: 120".
     */
    public final void buildDetailMenu(Hashtable table, String type) {
        Hashtable d = (Hashtable) table.get(type);

        String[][] data = (String[][]) d.get("td");

        menuItems[92] = new Menu();
        menuItems[92].setLayout(1, data.length + 1, 0);
        menuItems[92].setTitle((String) d.get("tl"), null, 1);

        int index = -1;

        for (int i = 0; i < data[0].length; i++) {
            if (data[0][i].equals("rank")) {
                index = i;
                break;
            }
        }

        int last = 1;
        int counter = 0;
        boolean truncate = false;

        for (int i = 1; i < data.length; i++) {
            String text = "";
            for (int j = 0; j < data[i].length; j++) {
                if (j == index) {
                    text += data[i][j] + ". ";
                } else if (j == data[i].length - 2) {
                    text += data[i][j] + ": ";
                } else if (j == data[i].length - 1) {
                    text += data[i][j];
                } else {
                    text += data[i][j] + " ";
                }
            }

            // The first rank that jumps by more than one from the previous rank, starting from 1,
            // adds a single "..." line, and later gaps are not marked. Example: ranks 1, 2, 3, 57
            // put "..." before 57.
            if (index > -1) {
                if (!truncate) {
                    int currentRank = 0;
                    if ((currentRank = Integer.parseInt(data[i][index])) > last + 1) {
                        menuItems[92].addItem(counter++, 1, "...", (Image[]) null, 0);
                        truncate = true;
                    }
                    last = currentRank;
                }
            }

            menuItems[92].addItem(counter++, 1, text, (Image[]) null, 0);
        }
        menuItems[92].setKey(5, 1);
        menuItems[92].setSize(screenWidth, screenHeight);
    }

    /**
     * Builds screen 82 with the profile name, the passcode (or a fallback string when it is
     * shorter than 4 characters), the total, the summed counts and a closing line. getCount()
     * picks key 0's code: 0 gives 30 (on to 93), 1 or 2 give 12 (on to 97), and 3 gives none.
     */
    public final void buildResultMenu() {
        menuItems[82] = new Menu();
        menuItems[82].setLayout(1, 5, 0);
        menuItems[82].setTitle(Device.getString(1221), null, 1);

        String s = Device.format(Device.getString(1223), new String[]{DCLasso.profile.name});

        menuItems[82].addItem(0, 1, s, (Image[]) null, 0);
        if (DCLasso.getPasscode().length() >= 4) {
            s = Device.format(Device.getString(1224), new String[]{"" + DCLasso.getPasscode()});
        } else {
            s = Device.format(Device.getString(1224), new String[]{Device.getString(1238)});
        }
        menuItems[82].addItem(1, 1, s, (Image[]) null, 0);

        s = Device.format(Device.getString(1225), new String[]{"" + DCLasso.profile.getTotal()});
        menuItems[82].addItem(2, 1, s, (Image[]) null, 0);

        s = Device.format(Device.getString(1226), new String[]{"" + DCLasso.profile.sumCounts()});
        menuItems[82].addItem(3, 1, s, (Image[]) null, 0);

        switch (DCLasso.getCount()) {
            case 0:

                menuItems[82].addItem(4, 1, "\\n" + Device.getString(1227), (Image[]) null, 0);
                menuItems[82].setKey(30, 0);
                break;

            case 1:
            case 2:
                menuItems[82].addItem(4, 1, "\\n" + Device.getString(1228), (Image[]) null, 0);
                menuItems[82].setKey(12, 0);
                break;

            case 3:
                menuItems[82].addItem(4, 1, "\\n" + Device.getString(1229), (Image[]) null, 0);

                break;

            default:
                break;
        }

        menuItems[82].setKey(5, 1);
        menuItems[82].setSize(screenWidth, screenHeight);
    }

    /**
     * Activates the profile under the given name, rebuilds the slot screens, then runs the focused
     * carousel command; carousel position 4 goes to showResult instead.
     */
    private void applyName(String name) {
        DCLasso.profile.setActive(true);
        DCLasso.profile.name = name;

        buildSlotMenu();

        if (selectedIndex == 4) {
            showResult();
        } else {
            handleCommand();
        }
    }

    /**
     * Switches to screen 99 and remembers the current screen for its resume code. It does nothing
     * when there is no screen or 99 is already current or queued, so lastScreen never becomes 99.
     */
    public final void saveScreen() {

        if (currentScreen != 99 && currentScreen != -1 && nextScreen != 99) {

            stateChanged = false;

            lastScreen = currentScreen;
            nextScreen = 99;

        }

    }

    /**
     * Draws a box of the cached screen size, centred on the current display size.
     */
    private static void paintCenterBox(Graphics g) {
        int x = (Device.getWidth() - screenWidth) >> 1;
        int y = (Device.getHeight() - screenHeight) >> 1;
        Menu.drawPanel(g, x, y, screenWidth, screenHeight, 10397814, 12632627, 4);
        GameEngine.drawFrame(g, x, y, screenWidth, screenHeight);
    }

    /**
     * While returnToMenu is set, every command except 5 is replaced by screen 101, with
     * returnScreen set so its back code returns to this screen.
     */
    private void setCommand(int command) {

        if (DCLasso.returnToMenu && command != 5) {
            returnScreen = currentScreen;
            nextScreen = 101;
            return;
        }
        pendingCommand = command;
    }

    /**
     * Drops the carousel and keeps only screen 99; buildMenu and buildCommands must run again
     * before other screens or the carousel are shown.
     */
    public final void reset() {
        labels = null;
        subMenus = null;

        menuItems = new Menu[107];
        menuItems[99] = new Menu();
        menuItems[99].setLayout(1, 1, 3);
        menuItems[99].addItem(0, 1, Device.getString(1055), (Image[]) null, 0);
        menuItems[99].setSize(screenWidth, screenHeight);
        menuItems[99].setKey(15, 0);
        menuItems[99].setKey(-1, 1);
    }

    /**
     * Hands the title and text to SmsInviteScreen's static setters; the callers request command 2
     * right after.
     */
    private static void showMessage(String title, String text) {

        SmsInviteScreen.setMenuTitle(title);
        SmsInviteScreen.setMessageText(text);
    }

}
