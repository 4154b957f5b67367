/*
 * Runs the whole application as one static state machine. GameCore drives it through update,
 * paint, handleKey and handleAction. setState only queues a state, so the switch and its entry
 * work in leaveState happen at the start of the next update, and paint and handleKey do nothing
 * while a change is queued. States 20 to 43 each build a chained ServiceRequest in refreshMenu,
 * run it on its own thread and pass the finished result to handleResponse, which stores account,
 * profile and leaderboard data and picks the next state; state 44 shows a request's message.
 * saveSession and saveLocal write account, progress and settings to the record store, and
 * loadSaved and loadLocal read them back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCLasso extends GameCore {
    /**
     * -1 means no change is queued. Any other value is the state that leaveState enters at the
     * start of the next update; until then paint and handleKey return at once. Several setState
     * calls in one frame leave only the last one.
     */
    private static int pendingState = -1;
    /**
     * The state number read by update, paint and handleKey. Only leaveState assigns it, by copying
     * pendingState, so it always lags a setState call by one update.
     */
    private static int currentState;
    /**
     * Two pre-menu screens. Index 0 is the row picker built in boot step 8 when Device.getMenuRows
     * has more than one row; index 1 is the panel from initMenuPanel. Step 10 of state 4 clears
     * index 1 and drops it.
     */
    private static Menu[] screens;
    /**
     * Screen index waiting to be shown, or -1. It has no initializer, so it starts at 0.
     * checkPendingScreen only acts on it once currentState is 5 or lastTarget is not -1.
     */
    private static int pendingScreen;
    private static int screenIndex;
    /**
     * Handshake between paint and update. The loading and saving states paint a progress frame
     * that sets it true, and update only does their next step once it is true, so every step is
     * preceded by a repaint. leaveState clears it when entering those states.
     */
    public static boolean drawReady;
    private static boolean refreshNeeded;
    private static Image backgroundImage;
    public static Image splashImage;
    /**
     * Milliseconds counted by updateTimer in splash states 1 and 2. At 5000 each splash ends, and
     * a press in those states jumps it straight to 5000.
     */
    private static int idleTicks;
    private static Thread networkThread;
    /**
     * Request chain for the current network state. While it is null, a state in 20..43 builds a
     * new chain through refreshMenu on its next update; handleResponse and the state 44 confirm
     * reset it to null.
     */
    private static ServiceRequest pendingRequest;
    /**
     * Parallel to savedPins, index for index. rememberAccount appends to both, and saveSession
     * writes only the pairs whose PIN is non-null.
     */
    private static String[] savedNames;
    private static String[] savedPins;
    /**
     * Set to 1 at boot when setting 13 is absent or "nolink". loadSaved keeps a current 2 and
     * otherwise mostly takes the stored value. Value 1 also decides which pending messages are set
     * after failed requests.
     */
    public static int loginMode;
    /**
     * When true, menu choices 5, 8, 9, 10, 12, 13 and 22 go to state 40 instead of their own
     * request states. A sync that fails with return code 11 sets it, and successful replies clear
     * it.
     */
    public static boolean returnToMenu;
    private static GameEngine board;
    public static GameMenu layout;
    /**
     * Shared step counter for every multi-frame sequence: boot in state 0, menu loading in state
     * 4, saves in 6 to 8, board loading in 10, and resumeGame and restartGame. In state 4, 20
     * marks the start of GameMenu's loader steps; in resumeGame and restartGame, 100 marks the
     * second phase.
     */
    private static int stepIndex;
    private static boolean resourcesLoaded;
    public static Banner topBar;
    public static Banner balanceBar;
    public static Banner chipBar;
    public static Banner scoreBar;
    public static Banner tableBar;
    public static Banner rankBar;
    /**
     * Screen id handed to layout.nextScreen when menu loading ends; 0 means none. Setting 11 plus
     * a slot column picks a slot screen.
     */
    private static int pendingMessageId;
    private static Menu dialogNotice;
    private static Menu dialogTop;
    private static Menu dialogPlay;
    private static Menu dialogOptions;
    private static Menu dialogHeader;
    private static Menu dialogDone;
    private static Menu dialogRetry;
    public static ProgressState profile;
    public static Session session;
    private static boolean resumeFlag;
    private static boolean loadFlag;
    /**
     * Index of the row chosen in screen 0, passed to Device.setLevel. saveLocal writes it only
     * when more than one menu row exists.
     */
    public static int soundLevel;
    private static boolean wasLoaded;
    /**
     * Set when cancel is pressed in a network state. refreshData then skips the save and the data
     * reset, and only reloads the menu.
     */
    public static boolean quitFlag;
    public static boolean inGameFlag;
    /**
     * True until a first account request chain has been started. It changes which request state
     * several menu choices use and whether requestProfileSave adds search options.
     */
    private static boolean firstLaunch = true;
    private static Banner loadingBanner;
    private static int coinCount;
    private static int pendingPoints;
    /**
     * Result table of the last finished request. startRequest clears it, and handleResponse fills
     * it once from pendingRequest.getResult. getServerValue and loadRankings read it and need it
     * non-null.
     */
    private static Hashtable serverData;
    /**
     * Vertical offset of the top status bar. A negative value hides it: loading ends with -chipBar
     * height, and paintTopBar parks it one pixel above the balance bar when the bar must not show.
     */
    private static int scrollY;
    private static int panelY;
    private static int textY;
    private static String token;
    private static int cafeId;
    private static String passwordText;
    private static int accountType;
    public static boolean rememberLogin;
    private static int userCount;
    private static boolean resetFlag;
    /**
     * Rows from Device.getMenuRows. Column 0 is the label shown in screen 0, and column 1 is
     * passed to Device.setOption when the focus moves there.
     */
    private static String[][] rowTexts;
    private static int menuIndex;
    private static boolean menuChanged;
    private static int loginAttempts;
    private static boolean waitForAction;
    public static boolean pendingConfirm;
    /**
     * Leaderboard entries keyed by upper-cased "nm", each holding "nm", "tl", "gid" and, once
     * fetched, "td" cells. tableIndex maps the decimal position string of each board to that key.
     */
    private static Hashtable tableMap;
    private static Hashtable tableIndex;
    /**
     * Running coin total used by saveState. Each time it passes 50000 it drops by 50000 and tag
     * 20907 is counted once.
     */
    private static int totalCoins;
    private static boolean showGuestNotice;
    public static String hotLabel;
    public static String hotLink;
    public static String hotCode;
    public static boolean hotChanged;
    public static boolean hotEnabled;
    private static boolean nameChanged;
    private static boolean syncPending;
    private static boolean profileDirty;
    public static boolean offline;
    public static boolean storeEnabled;
    public static boolean achievementsEnabled;
    public static boolean socialLink;
    private static OverlayScreen overlay;
    /**
     * Maps an Integer tag to a two-element Vector: a name String, then an Integer kind.
     * initTables, loadSaved or loadRankings replace it, saveSession writes it, and the tag dialogs
     * read element 1.
     */
    public static Hashtable tableRows;
    public static String pendingUser;
    private static boolean needsReload;
    /**
     * Milliseconds accumulated by the frame throttle in update. A frame runs only after 30 ms have
     * built up.
     */
    private static int frameAccum;
    public static int frameDelta;
    /**
     * Milliseconds during which further action-3 key events are ignored. handleKey sets it to 300,
     * and update counts it down by the frame delta.
     */
    public static int cooldown;
    /**
     * sessionBalance, sessionMax, profileSteps, profileDistance and hasProfileRow are snapshots
     * taken by saveState and drawn by paintScores. State 16 counts the first two and profileSteps
     * down while coins are added.
     */
    private static int sessionBalance;
    private static int sessionMax;
    private static int profileSteps;
    private static int profileDistance;
    private static boolean hasProfileRow;
    private static int messageIndex;
    /**
     * Tag in tableRows whose dialog is still to be shown, or -1. messageIndex holds the string id
     * passed to showErrorDialog for it.
     */
    private static int pendingErrorCode = -1;
    private static int panelHeight;
    private static String[] scoreLines;
    private static String[] balanceLines;
    private static int panelTopY;
    /**
     * Records which view (5 or 12) the menu was entered from, or -1. It chooses statistics and
     * sound behaviour when states 9 and 3 are entered, and lets checkPendingScreen act outside
     * state 5.
     */
    public static int lastTarget = -1;
    private static boolean statisticsPending;
    public static boolean guestDone;
    private static boolean reloadMenu;
    public static int bonusLevel;
    private static boolean pendingProfileMerge;
    /**
     * True until a sync in state 20 has asked for chain step 11 and read its "hotc" reply. Choice
     * 19 sets it again.
     */
    private static boolean hotPending = true;
    private static boolean achievementsShown;
    /**
     * nextState, jumpScreen and menuResult say where overlay state 56 goes when it finishes.
     * nextState is the target state, jumpScreen the screen used for state 5, and menuResult the
     * layout screen used for state 3.
     */
    private static int nextState;
    private static int jumpScreen;
    private static int menuResult;
    /**
     * One-shot flag read when state 3 is entered. It suppresses GameMenu.playMusic for that entry,
     * and leaveState clears it there.
     */
    private static boolean skipLayoutReset;
    /**
     * Only index 8 is read in this class, by loadBackground, as the id passed to Device.loadImage.
     */
    public static int[] keyCodes;
    /**
     * Full width of the chip bar sprite, cached by initDialogs. paintScores scales its fills from
     * it.
     */
    public static int barWidth;

    static {
        // -1 means the overlay state has no target yet. 106 is the default layout screen after the
        // overlay.
        nextState = -1;
        jumpScreen = -1;
        menuResult = 106;

        keyCodes = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, 65590, -1, -1, -1, -1, -1};
    }

    /**
     * Returns a new, unconfigured Menu on every call.
     */
    public final Menu createPanel() {
        return new Menu();
    }

    /**
     * Routes one key event to whatever owns input in the current state. Events are dropped while a
     * change is queued and in the loading and transition states 0, 4, 6, 7, 8, 10 and 58. confirm
     * is true for action 0 with game key KEY_NUM5, or for an action-3 command of type 0; cancel is
     * true only for an action-3 command of type 2. Dialog states act on confirm or cancel and
     * otherwise forward the event to their Menu.
     */
    public final void handleKey(int keyCode, int action) {
        if (pendingState != -1) {
            return;
        }

        if (currentState == 0 || currentState == 10 || currentState == 4 || currentState == 58 || currentState == 6 || currentState == 7 || currentState == 8) {
            return;
        }

        int gameKey = Device.getGameKey(keyCode);
        boolean confirm = action == 0 && gameKey == Canvas.KEY_NUM5;
        // Action-3 events are rate limited: a second one within 300 ms of the last accepted one is
        // ignored.
        if (action == 3) {
            if (cooldown > 0) {
                return;
            }

            cooldown = 300;
        }

        boolean cancel = false;
        if (action == 3) {
            // If the command type cannot be read, the whole event is dropped rather than treated
            // as a plain key.
            try {
                int commandType = Device.getCommandType(keyCode);
                confirm |= commandType == 0;
                cancel = commandType == 2;
            } catch (Exception e) {
                return;
            }
        }

        switch (currentState) {
            case 1:
            case 2:
                // A press during the splash makes updateTimer reach its 5000 ms threshold on this
                // same call, so the splash ends at once.
                if (action == 0) {
                    idleTicks = 5000;
                }

                updateTimer();
                return;
            case 3:
                if (layout != null) {
                    layout.handleKey(action, keyCode);
                }

                return;
            case 5:
            case 19:
                screens[screenIndex].handleEvent(keyCode, action);
                // Focus movement in the row picker is only flagged here. updateScreens applies the
                // new row's option on its next call.
                if (screenIndex == 0 && menuIndex != screens[screenIndex].focusIndex) {
                    menuChanged = true;
                }

                return;
            case 9:
                if (board != null) {
                    board.handleKeyEvent(action, keyCode);
                }

                return;
            case 11:
                SmsInviteScreen.handleKeyEvent(keyCode, action);
                return;
            case 12:
                AchievementView.handleKeyEvent(keyCode, action);
                return;
            // Notice dialog after a round. guestDone is cleared first, so the cancel branch below
            // always reaches state 15 when the session has data and no visible row.
            case 13:
                guestDone = false;
                if (confirm) {
                    board.resetMenus();
                    if (!profile.isActive()) {
                        pendingMessageId = 16;
                    } else {
                        // Picks the slot screen for the previous row. A slot column of 2 gives
                        // screen 13.
                        pendingMessageId = 11 + profile.getSlotColumn(profile.getPreviousRow());
                    }

                    needsReload = true;
                    // The guest notice (state 57) is shown first when flagged. It then reads
                    // needsReload to choose between state 4 and state 10.
                    if (!showGuestNotice) {
                        setState(4);
                    } else {
                        setState(57);
                    }

                    return;
                }

                if (cancel) {
                    if (!session.isEmpty() && profile.getVisibleRow() == -1) {
                        if (!guestDone) {
                            setState(15);
                        }
                    } else {
                        if (!showGuestNotice) {
                            setState(10);
                            return;
                        }

                        needsReload = false;
                        setState(57);
                    }

                    return;
                }

                dialogNotice.handleEvent(keyCode, action);
                return;
            case 14:
                if (confirm) {
                    board.resetMenus();
                    routeNext();
                } else if (cancel) {
                    setState(10);
                } else {
                    dialogPlay.handleEvent(keyCode, action);
                }

                return;
            case 15:
                guestDone = true;
                if (confirm) {
                    setState(10);
                    return;
                }

                dialogOptions.handleEvent(keyCode, action);
                return;
            case 16:
                // Score panel. The first confirm skips the count-down by applying the rest of
                // coinCount at once: 40 coins left with profileSteps 100 and sessionBalance 70
                // gives 60 and 30. A later confirm moves on to a queued tag dialog or to
                // showNotice.
                if (confirm) {
                    if (coinCount != 0) {
                        profileSteps -= coinCount;
                        sessionBalance -= coinCount;
                        coinCount = 0;
                        Device.stopSound();
                        Device.playSound(1, 0);
                        return;
                    }

                    if (pendingErrorCode != -1) {
                        ((Integer)((Vector)tableRows.get(new Integer(pendingErrorCode))).elementAt(1)).intValue();
                        showErrorDialog(messageIndex);
                        pendingErrorCode = -1;
                    } else {
                        showNotice();
                    }

                    return;
                }

                return;
            case 17:
                if (confirm) {
                    // waitForAction means the dialog was raised from the menu, so confirm returns
                    // to state 3 without the layout reset; otherwise the post-round notice
                    // follows.
                    if (waitForAction) {
                        waitForAction = false;
                        skipLayoutReset = true;
                        setState(3);
                    } else {
                        showNotice();
                    }

                    return;
                }

                dialogDone.handleEvent(keyCode, action);
                return;
            case 18:
                if (confirm) {
                    nameChanged = true;
                    needsReload = true;
                    setState(4);
                    board.resetMenus();
                } else if (cancel) {
                    setState(10);
                } else {
                    dialogRetry.handleEvent(keyCode, action);
                }

                return;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 42:
            case 43:
                // Cancel in any network state only sets quitFlag. The request runs on, but
                // refreshData will then skip saving when it ends.
                if (cancel) {
                    quitFlag = true;
                    return;
                }
                break;
            case 44:
                // Confirming a request's message view. Return code 3 starts over with a fresh
                // account: resumeFlag makes step 11 of state 4 wipe the stored records. Other
                // codes are judged by which chain step failed, using the step numbers passed to
                // addChainStep.
                if (confirm) {
                    if (pendingRequest.returnCode == 3) {
                        resumeFlag = true;
                        setState(4);
                        returnToMenu = false;
                        session = null;
                        nameChanged = false;
                        syncPending = false;
                    } else {
                        switch (pendingRequest.requestIndex) {
                            case 0:
                                // Step 0 comes from requestLogin. Code 200 still counts as done:
                                // rankings are read from the reply and the profile is fetched
                                // through state 26.
                                if (pendingRequest.returnCode == 200) {
                                    returnToMenu = false;
                                    loadRankings();
                                    setState(26);
                                } else {
                                    if (loginMode == 1) {
                                        pendingMessageId = 100;
                                    }

                                    setState(4);
                                }
                                break;
                            case 1:
                                // On the PIN login step (1), codes 100 to 102 reopen the menu at
                                // screen 83; any other code reloads the menu.
                                if (pendingRequest.returnCode == 100 || pendingRequest.returnCode == 101 || pendingRequest.returnCode == 102) {
                                    setState(3);
                                    returnToMenu = false;
                                    layout.nextScreen = 83;
                                    break;
                                } else {
                                    if (loginMode == 1) {
                                        pendingMessageId = 1001;
                                    }

                                    setState(4);
                                    break;
                                }
                            case 9:
                                // For the player-check step (9), only the listed 12xx codes
                                // restart through state 58; any other code reloads the menu.
                                if (pendingRequest.returnCode != 1200 && pendingRequest.returnCode != 1201 && pendingRequest.returnCode != 1202 && pendingRequest.returnCode != 1213 && pendingRequest.returnCode != 1214) {
                                    setState(4);
                                } else {
                                    returnToMenu = false;
                                    stepIndex = 0;
                                    drawReady = false;
                                    setState(58);
                                }
                                break;
                            case 10:
                                if (pendingRequest.returnCode != 1204 && pendingRequest.returnCode != 1205) {
                                    setState(4);
                                } else {
                                    returnToMenu = false;
                                    stepIndex = 0;
                                    drawReady = false;
                                    setState(58);
                                }
                                break;
                            case 13:
                                // The leaderboard step (13) drops the cached tables entirely
                                // before restarting, so the next visit fetches them again.
                                clearTables(true);
                                stepIndex = 0;
                                drawReady = false;
                                setState(58);
                                if (pendingRequest.returnCode > 0) {
                                    returnToMenu = false;
                                }
                                break;
                            case 14:
                                // The table-detail step (14) keeps the boards but removes their
                                // fetched cells, then shows the board list at screen 91.
                                clearTables(false);
                                setState(3);
                                layout.nextScreen = 91;
                                if (pendingRequest.returnCode > 0 && pendingRequest.getResult().containsKey("errors")) {
                                    returnToMenu = false;
                                }
                                break;
                            case 15:
                                returnToMenu = false;
                                setState(3);
                                layout.nextScreen = 96;
                                break;
                            case 18:
                            case 19:
                                break;
                            default:
                                session = null;
                                nameChanged = false;
                                syncPending = false;
                                if (loginMode == 1) {
                                    pendingMessageId = 100;
                                }

                                setState(4);
                        }
                    }

                    // Cleared so that the next network state builds a fresh chain instead of
                    // reusing this one.
                    pendingRequest = null;
                    return;
                }

                pendingRequest.handleKeyEvent(keyCode, action);
                return;
            case 56:
                overlay.handleKeyEvent(keyCode, action);
                return;
            case 57:
                if (confirm) {
                    showGuestNotice = false;
                    if (needsReload) {
                        setState(4);
                    } else {
                        setState(10);
                    }
                } else {
                    dialogTop.handleEvent(keyCode, action);
                }

                return;
        }

    }

    /**
     * Rebuilds dialogDone on every call, replacing any earlier one. Its title is string 1177 and
     * its body is string 1178 with the text of textId inserted. Then it queues state 17, whose
     * handler returns to the menu or goes on to showNotice.
     */
    private static void showErrorDialog(int textId) {
        dialogDone = new Menu();
        dialogDone.setLayout(1, 2, 3);
        dialogDone.setTitle(Device.getString(1177), null, 1);
        String template = Device.getString(1178);
        String detail = Device.getString(textId);
        String message = Device.format(template, new String[] {detail});
        dialogDone.addItem(1, 1, message, (Image[])null, 0);
        dialogDone.setSize(GameMenu.screenWidth, GameMenu.screenHeight);
        dialogDone.setKey(1, 0);
        setState(17);
    }

    /**
     * Reacts to numbered events from GameCore. Event 0 sends a key event with action 1 through
     * handleKey, shows overlay page 6, forces a repaint and moves the achievements view or a board
     * in state 5 back to the menu. Event 1 shows overlay page 7 and clears all menus. Event 5
     * enters overlay state 56.
     */
    public final void handleAction(int event) {
        if (event == 0) {
            handleKey(0, 1);
            if (overlay != null) {
                overlay.show(6);
            }

            drawReady = false;
            if (currentState == 12) {
                layout.nextScreen = -1;
                lastTarget = currentState;
                skipLayoutReset = true;
                setState(3);
            } else if (currentState == 9) {
                board.setDialogOpen(true);
                // A board in state 5 is left for the menu with its screen saved. lastTarget 5
                // makes the next statistics request open the selected entry.
                if (board.state == 5) {
                    setState(3);
                    layout.saveScreen();
                    skipLayoutReset = true;
                    lastTarget = 5;
                }
            }

            // The menu screen is saved only when no request is running.
            if (pendingRequest == null && (currentState == 3 || currentState == 12)) {
                layout.saveScreen();
            }
        } else {
            if (event == 1) {
                if (overlay != null) {
                    overlay.show(7);
                }

                Menu.clearAll();
            } else if (event == 5) {
                setState(56);
            }
        }
    }

    /**
     * Returns null when the key is absent from the last reply. serverData itself must be non-null.
     */
    private static Object getServerValue(String key) {
        if (serverData.containsKey(key)) {
            return serverData.get(key);
        }

        return null;
    }

    /**
     * Ends a request sequence. Unless cancel set quitFlag, it saves the session, clears
     * returnToMenu, drops the reply and discards the cached leaderboard. In every case the menu is
     * then reloaded through state 4.
     */
    private static void refreshData() {
        if (!quitFlag) {
            saveSession();
            returnToMenu = false;
            serverData = null;
            clearTables(true);
        }

        setState(4);
    }

    /**
     * Copies an account reply into a new Session. It reads "cafeid", "passcode", "name" and the
     * "pr" table's "sc", "le" and "nt", and null data changes nothing. A name different from the
     * stored owner is remembered with rememberAccount and sets nameChanged, which makes state 4
     * skip its pending message. Avatars in "ava" are read only after the first launch.
     */
    private static void applyLogin(Hashtable data) {
        if (data != null) {
            cafeId = (Integer)data.get("cafeid");
            String passcode = (String)data.get("passcode");
            String name = (String)data.get("name");
            if (!name.equals(profile.getOwnerName())) {
                rememberAccount(name, passcode);
                session = new Session(name, 0);
                nameChanged = true;
            } else {
                session = new Session(name, 0);
            }

            profile.world = session;
            session.reset();
            session.passcode = passcode;
            Hashtable progress = (Hashtable)data.get("pr");
            session.score = (Integer)progress.get("sc");
            session.level = (Integer)progress.get("le");
            session.baseCount = (Integer)progress.get("nt");
            profile.world = session;
            Vector avatars;
            // The avatar whose name matches profile.name, ignoring case, is merged into the
            // profile only while pendingProfileMerge is set, and the flag is then cleared, so a
            // later reply does not merge again.
            if (!firstLaunch && (avatars = (Vector)data.get("ava")) != null) {
                // Friend slots count from 1 in reply order, skipping the player's own avatar:
                // three other avatars fill slots 1, 2 and 3.
                int friendSlot = 1;

                for(int i = 0; i < avatars.size(); ++i) {
                    Hashtable avatar = (Hashtable)avatars.elementAt(i);
                    String avatarName = (String)avatar.get("name");
                    Hashtable props = (Hashtable)avatar.get("props");
                    if (avatarName.toUpperCase().equals(profile.name.toUpperCase())) {
                        Vector inventory = (Vector)avatar.get("inv");
                        if (pendingProfileMerge) {
                            ProgressState remote = new ProgressState(profile.name, profile.kind, false);
                            remote.readFrom(props, inventory, false);
                            remote.world = session;
                            profile.mergeFrom(remote);
                            pendingProfileMerge = false;
                        } else if (rememberLogin) {
                        }
                    } else {
                        Vector inventory = (Vector)avatar.get("inv");
                        session.addFriend(friendSlot, avatarName, props, inventory);
                        ++friendSlot;
                    }
                }
            }

        }
    }

    /**
     * Handles menu state 3. It runs layout.update and maps the returned choice to the next state,
     * often a network state from 20 to 43. Choices 5 to 10 save the session first, and several go
     * to state 40 instead while returnToMenu is set. After any choice, a profile total of 30 or
     * more, or pendingConfirm, routes through state 8. It returns false for any other state, and
     * update ignores the return value.
     */
    public static boolean handleResult(int delta) {
        boolean handled = true;
        switch (currentState) {
            case 3:
                int choice = layout.update(delta);
                switch (choice) {
                    case 1:
                        board = GameEngine.getInstance();
                        coinCount = 0;
                        // When overlay page 3 is available, it plays first in state 56, and
                        // nextState records whether the board (9) or board loading (10) follows.
                        if (overlay.show(3)) {
                            setState(56);
                            if (inGameFlag) {
                                Device.stopGame();
                                nextState = 9;
                                menuResult = 106;
                            } else {
                                nextState = 10;
                                menuResult = 106;
                            }
                        } else if (inGameFlag) {
                            Device.stopGame();
                            setState(9);
                        } else {
                            setState(10);
                        }
                        break;
                    case 2:
                        setState(11);
                        break;
                    case 3:
                        setState(12);
                        break;
                    case 4:
                        resumeFlag = true;
                        layout.reset();
                        totalCoins = 0;
                        setState(4);
                        break;
                    case 5:
                        layout.release();
                        layout.reset();
                        if (firstLaunch || returnToMenu) {
                            setState(40);
                        } else {
                            setState(20);
                        }

                        saveSession();
                        break;
                    case 6:
                        saveSession();
                        // With no token stored, the chain starts at state 24; with one, the
                        // returning-account sync in state 30 is used.
                        if (token.length() == 0) {
                            firstLaunch = false;
                            GameMenu.bonusReady = false;
                            setState(24);
                        } else {
                            firstLaunch = false;
                            setState(30);
                        }
                        break;
                    case 7:
                        firstLaunch = false;
                        setState(28);
                        break;
                    case 8:
                        layout.reset();
                        saveSession();
                        if (returnToMenu) {
                            setState(40);
                        } else {
                            firstLaunch = false;
                            setState(34);
                        }
                        break;
                    case 9:
                        layout.reset();
                        saveSession();
                        if (returnToMenu) {
                            setState(40);
                        } else {
                            firstLaunch = false;
                            setState(35);
                        }
                        break;
                    case 10:
                        layout.reset();
                        saveSession();
                        if (returnToMenu) {
                            setState(40);
                        } else {
                            firstLaunch = false;
                            setState(32);
                        }
                        break;
                    case 11:
                        setState(29);
                        break;
                    case 12:
                        // A cached board list is shown directly. Without one, state 36 fetches it.
                        if (returnToMenu) {
                            setState(40);
                        } else if (tableMap == null) {
                            setState(36);
                        } else {
                            layout.buildScoreMenu(tableMap, tableIndex);
                            setState(3);
                            layout.nextScreen = 91;
                        }
                        break;
                    case 13:
                        if (returnToMenu) {
                            setState(40);
                        } else {
                            String tableKey = (String)tableIndex.get(layout.callbackArgs[0]);
                            Hashtable group;
                            // Entries from state 36 hold exactly three keys ("nm", "tl", "gid"),
                            // so three or fewer means no "td" cells yet, and state 37 fetches
                            // them. A fourth key means cells are cached and the detail screen 92
                            // is built from them.
                            if ((group = (Hashtable)tableMap.get(tableKey)).size() <= 3) {
                                setState(37);
                            } else {
                                layout.buildDetailMenu(tableMap, tableKey);
                                setState(3);
                                layout.nextScreen = 92;
                            }
                        }
                        break;
                    case 14:
                        setState(38);
                        break;
                    case 15:
                        clearTables(false);
                        break;
                    case 16:
                        setState(39);
                        break;
                    case 17:
                        setState(9);
                        statisticsPending = true;
                        break;
                    case 18:
                        setState(26);
                        break;
                    case 19:
                        // Full reset: the board restarts, the hot-code data and leaderboard are
                        // cleared, and resetFlag makes state 4 run resumeGame instead of normal
                        // loading.
                        resetFlag = true;
                        inGameFlag = false;
                        if (board != null) {
                            loadBackground();
                            board.restart();
                        }

                        firstLaunch = true;
                        hotPending = true;
                        hotEnabled = false;
                        hotChanged = false;
                        clearTables(true);
                        skipLayoutReset = true;
                        setState(4);
                        break;
                    case 20:
                        setState(6);
                        break;
                    case 21:
                        setState(7);
                        break;
                    case 22:
                        setState(40);
                        break;
                    case 23:
                        clearTables(false);
                        stepIndex = 0;
                        drawReady = false;
                        setState(58);
                        break;
                    // These choices stop the game and play overlay page 4, then return to the menu
                    // at screen 1001.
                    case 26:
                    case 27:
                    case 30:
                    case 31:
                        Device.stopGame();
                        nextState = 3;
                        menuResult = 1001;
                        overlay.show(4);
                        setState(56);
                        break;
                    default:
                        break;
                }

                // Every 30 profile points count tag 20203 once and show its dialog through state
                // 8. messageIndex -1 is what showErrorDialog later receives for it.
                if (profile.total >= 30) {
                    profile.total = 0;
                    profile.incrementCount(20203);
                    layout.buildGarageMenu();
                    waitForAction = true;
                    pendingErrorCode = 20203;
                    messageIndex = -1;
                    setState(8);
                } else if (profile.total < 30 && pendingConfirm) {
                    waitForAction = true;
                    setState(8);
                }
                break;
            default:
                handled = false;
        }

        return handled;
    }

    /**
     * Per-frame driver. The queued state is committed first so this frame already runs the new
     * state's code, then any pending pre-menu screen is shown. Outside play, loading and menu
     * screens below 1000, frames are throttled to one per 30 ms. After the state switch, states 20
     * to 43 run the network cycle, and anything else still unhandled falls through to
     * handleResult.
     */
    public final void update(int delta) {
        // Keeps the device awake while offline, except during play or a board in state 4.
        if (offline && currentState != 9 && (board == null || board.state != 4)) {
            GameCore.keepAlive();
        }

        boolean handled = true;
        if (pendingState != -1) {
            leaveState();
        }

        checkPendingScreen();
        frameDelta = delta;
        // Throttle frames except while playing, loading or inside the menu screens below 1000
        if (currentState != 9 && currentState != 4 && currentState != 10 && (currentState != 3 || layout.currentScreen >= 1000)) {
            frameAccum += delta;
            if (frameAccum < 30) {
                return;
            }
            frameAccum = 0;

            // Only the local delta is capped, for the cooldown and request updates. frameDelta
            // keeps the raw value and is what the board and dialogs receive.
            if (delta > 125) {
                delta = 125;
            }
        }

        if (cooldown > 0) {
            cooldown -= delta;
        }

        switch (currentState) {
            // Boot sequence, one step per painted frame: step 0 reads settings, 1 opens the
            // banners, 2 loads settings and images, 3 fonts, 4 menu items, 6 the engine, 7 and 8
            // the pre-menu screens and overlay, and 9 picks the first screen. Step 5 does nothing.
            case 0:
                if (drawReady) {
                    if (stepIndex == 0) {
                        token = "";
                        passwordText = "";
                        userCount = 1;
                        // Setting 13 present and not "nolink" turns on the linked service worker.
                        // Otherwise ServiceRequest.baseUrl is emptied and loginMode becomes 1.
                        if (Device.getSetting(13) != null && !Device.getSetting(13).equals("nolink")) {
                            socialLink = true;
                            ServiceWorker.start();
                        } else {
                            ServiceRequest.baseUrl = "";
                            loginMode = 1;
                            socialLink = false;
                        }

                        if (Device.getSetting(10) != null) {
                            offline = true;
                        }

                        achievementsEnabled = Device.getSetting(5) != null;
                        storeEnabled = Device.getSetting(6) != null;
                    } else if (stepIndex == 1) {
                        try {
                            Banner.open();
                        } catch (IOException e) {
                        }

                        if (loadingBanner == null) {
                            loadingBanner = new Banner(Banner.loadFrames(131271), true);
                            ServiceRequest.setBanner(loadingBanner);
                        } else {
                            loadingBanner.setFrame(0);
                        }
                    } else if (stepIndex == 2) {
                        loadLocal();
                        backgroundImage = Device.loadImage(65589);
                        loadBackground();
                    } else if (stepIndex == 3) {
                        Font font = Font.getFont(32, 0, 8);

                        try {
                            GameMenu.smallFont = new BitmapFont(font);
                            GameMenu.largeFont = GameMenu.smallFont;
                        } catch (IOException e) {
                        }
                    } else if (stepIndex == 4) {
                        initMenu();
                    } else if (stepIndex == 5) {
                    } else if (stepIndex == 6) {
                        board = GameEngine.getInstance();
                    } else if (stepIndex == 7) {
                        if (screens == null) {
                            screens = new Menu[2];
                        }
                    } else if (stepIndex == 8) {
                        if (Device.getMenuRows().length > 1) {
                            rowTexts = Device.getMenuRows();
                            screens[0] = new Menu();
                            screens[0].setLayout(0, rowTexts.length, 3);
                            screens[0].setKey(0, 0);

                            for(int row = 0; row < rowTexts.length; ++row) {
                                screens[0].addItem(row, 0, rowTexts[row][0], (Image[])null, 100);
                            }

                            screens[0].selected = 0;
                            screens[0].setSize(Device.getWidth(), Device.getHeight());
                        }

                        initMenuPanel();
                        overlay = Device.createOverlay();
                    } else if (stepIndex == 9) {
                        // The row picker is shown only with several rows and no stored choice.
                        // Otherwise overlay page 2 plays first when available, and screen 1
                        // follows.
                        if (Device.getMenuRows().length > 1 && !loadFlag && !resourcesLoaded) {
                            setState(5);
                            setPendingScreen(0);
                        } else if (overlay.show(2)) {
                            jumpScreen = 1;
                            nextState = 5;
                            setState(56);
                        } else {
                            setState(5);
                            setPendingScreen(1);
                        }
                    } else {
                        setState(1);
                    }

                    ++stepIndex;
                }
                break;
            case 1:
            case 2:
                updateTimer();
                break;
            // Menu loading. leaveState resets stepIndex to 0, and the first frame without
            // drawReady moves it to 10. Steps 10 to 12 set up the session, profile, banners and
            // dialogs, steps 13 to 19 show achievements, and from 20 on stepIndex minus 20 indexes
            // GameMenu's loader, which returns the next index.
            case 4:
                if (!drawReady) {
                    stepIndex = 10;
                    return;
                }

                // After choice 19, resumeGame rebuilds the menu in place of the normal loading
                // steps.
                if (resetFlag) {
                    resumeGame();
                    return;
                }

                if (stepIndex == 10) {
                    if (screens[1] != null) {
                        screens[1].clear();
                        screens[1] = null;
                    }

                    // Deferred saves requested by the previous state happen here, before any data
                    // is rebuilt.
                    if (needsReload) {
                        saveSession();
                        saveLocal();
                        if (board != null) {
                            board.saveAll();
                        }

                        needsReload = false;
                    }

                    if (reloadMenu) {
                        saveLocal();
                        reloadMenu = false;
                    }

                    if (layout == null) {
                        layout = new GameMenu();
                    }

                    // A placeholder session sized from 2 to 6 when nextRandom is non-negative.
                    // loadSaved below may replace it.
                    session = new Session(GameEngine.nextRandom() % 5 + 2);
                    Menu.setTitleFont(Font.getFont(32, 1, 0));
                    Menu.setBodyFont(Font.getFont(32, 0, 8));
                    if (tableRows == null) {
                        initTables();
                    }

                    ++stepIndex;
                } else if (stepIndex == 11) {
                    profile = new ProgressState("", 0, true);
                    // resumeFlag wipes the account: the "data", "GAME_SAVE" and "GAME_SETS"
                    // records are emptied and token, counters and remembered accounts are reset
                    // before loading.
                    if (resumeFlag) {
                        resumeFlag = false;
                        returnToMenu = false;
                        refreshNeeded = false;
                        session = new Session(5);
                        Device.writeStore("data", null);
                        board = GameEngine.getInstance();
                        board.saveData = null;
                        board.settingsData = null;
                        board.clearProgress();
                        Device.writeStore("GAME_SAVE", null);
                        Device.writeStore("GAME_SETS", null);
                        token = "";
                        userCount = 1;
                        cafeId = 0;
                        passwordText = "";
                        firstLaunch = false;
                        accountType = 0;
                        bonusLevel = 0;
                        savedNames = null;
                        pendingUser = null;
                    }

                    // loadLocal runs before loadSaved. loadSaved reads layout, which step 10 has
                    // already created, and may replace profile and session.
                    loadLocal();
                    loadSaved();
                    profile.world = session;
                    ++stepIndex;
                } else if (stepIndex == 12) {
                    if (topBar == null) {
                        topBar = new Banner(Banner.loadFrames(131266), false);
                        balanceBar = new Banner(Banner.loadFrames(131262), false);
                        chipBar = new Banner(Banner.loadFrames(131260), false);
                        scoreBar = new Banner(Banner.loadFrames(131258), false);
                        tableBar = new Banner(Banner.loadFrames(131254), false);
                        rankBar = new Banner(Banner.loadFrames(131252), false);
                    }

                    initDialogs();
                    // With achievements off, the achievement steps are skipped and loading jumps
                    // straight to the loader at 20.
                    if (!achievementsEnabled) {
                        stepIndex = 20;
                    } else {
                        ++stepIndex;
                    }
                } else if (stepIndex >= 13 && stepIndex < 20) {
                    // achievementsShown stays true after the first full load, so later loads step
                    // through 13 to 19 without showing anything.
                    if (achievementsEnabled && !achievementsShown) {
                        AchievementView.showAchievement(stepIndex - 13);
                    }

                    ++stepIndex;
                } else {
                    achievementsShown = true;
                    // The pending message is applied just before the last loader step. With 8
                    // loader steps, that happens at stepIndex 27. A sync or name change consumes
                    // the slot instead and leaves pendingMessageId for a later load.
                    if (stepIndex - 20 == GameMenu.getLoadStepCount() - 1) {
                        if (syncPending) {
                            syncPending = false;
                        } else if (nameChanged) {
                            nameChanged = false;
                        } else if (pendingMessageId != 0) {
                            if (GameMenu.isSlotId(pendingMessageId)) {
                                profile.snapshot();
                            }

                            layout.nextScreen = pendingMessageId;
                            pendingMessageId = 0;
                        }
                    }

                    stepIndex = 20 + layout.loadStep(stepIndex - 20);
                }

                // Loading ends once the loader index reaches its count. The bar starts hidden
                // unless the profile is active and no overlay is open.
                if (stepIndex - 20 >= GameMenu.getLoadStepCount()) {
                    Device.flushStore();
                    if (profileDirty) {
                        profileDirty = false;
                        session.setPaused(true);
                    }

                    scrollY = -chipBar.getHeight();
                    if (profile.isActive() && !layout.isOverlayShowing()) {
                        scrollY = 0;
                    }

                    flush();
                    setState(3);
                }
                break;
            case 5:
                updateScreens();
                return;
            // States 6 to 8 save data. leaveState sets stepIndex to 40, which paint shows as 40
            // percent, so the first ready frame saves and jumps to 100, and the next frame moves
            // on.
            case 6:
                if (!drawReady) {
                    return;
                }

                if (stepIndex < 50) {
                    saveLocal();
                    saveSession();
                    stepIndex = 100;
                    return;
                }

                setState(3);
                return;
            case 7:
                if (!drawReady) {
                    return;
                }

                if (stepIndex < 50) {
                    saveLocal();
                    if (board != null) {
                        board.saveAll();
                    }

                    stepIndex = 100;
                    return;
                }

                setState(3);
                return;
            case 8:
                if (!drawReady) {
                    return;
                }

                if (stepIndex < 50) {
                    saveLocal();
                    saveSession();
                    stepIndex = 100;
                    return;
                }

                // In state 8, earned coins are shown first (state 16), then a queued tag dialog,
                // then the menu when the dialog came from there, else the post-round notice.
                if (!waitForAction && coinCount > 0) {
                    setState(16);
                    return;
                }

                if (pendingErrorCode != -1) {
                    ((Integer)((Vector)tableRows.get(new Integer(pendingErrorCode))).elementAt(1)).intValue();
                    showErrorDialog(messageIndex);
                    pendingErrorCode = -1;
                    return;
                }

                if (pendingConfirm) {
                    waitForAction = false;
                    pendingConfirm = false;
                    setState(3);
                } else {
                    showNotice();
                }

                return;
            // Round loop. Result 1 restarts through state 58, 2 tears down the menu and reloads
            // the board, 3 reloads the board, 4 ends a round and 5 returns to the menu. Pending
            // coins and points are collected every frame.
            case 9: {
                int result = board.update(frameDelta);
                coinCount += board.takePending(true);
                pendingPoints += board.takePending(false);
                if (result == 1) {
                    Device.stopSound();
                    board.resetState();
                    board.resetMenus();
                    if (layout != null) {
                        stepIndex = 0;
                        drawReady = false;
                        setState(58);
                    } else {
                        needsReload = true;
                        setState(4);
                    }

                    return;
                }

                if (result == 2) {
                    if (layout != null) {
                        layout.release();
                        layout = null;
                    }

                    if (profile != null) {
                        profile.clearQueued();
                        pendingPoints = 0;
                        coinCount = 0;
                    }

                    Banner.reset();
                    stepIndex = 0;
                    setState(10);
                    return;
                }

                if (result == 4) {
                    stepIndex = 0;
                    saveState(false);
                    refreshNeeded = false;
                    // An inactive profile gets the retry dialog (18). An active offline one goes
                    // straight back to board loading.
                    if (!profile.isActive() || offline) {
                        if (!profile.isActive()) {
                            setState(18);
                        } else {
                            setState(10);
                        }
                    } else if (coinCount > 0 || pendingErrorCode > -1) {
                        setState(8);
                    } else {
                        showNotice();
                    }

                    return;
                }

                if (result == 3) {
                    setState(10);
                    return;
                }

                if (result == 5) {
                    skipLayoutReset = true;
                    setState(3);
                    return;
                }
                break;
            }
            // Board loading. The first ready frame saves, then each frame runs one board loader
            // step until getLoadStepCount is reached and play begins.
            case 10:
                if (!drawReady) {
                    return;
                }

                if (stepIndex == 0) {
                    board.saveAll();
                    saveSession();
                    if (layout != null) {
                        layout.reset();
                    }
                }

                board.loadStep(stepIndex);
                ++stepIndex;
                if (stepIndex >= board.getLoadStepCount()) {
                    Device.flushStore();
                    inGameFlag = true;
                    flush();
                    setState(9);
                    return;
                }

                return;
            // Each accepted invite counts one attempt. With socialLink, every fifth attempt counts
            // tag 20204, shows its dialog with string 1257 and resets the count; the others just
            // pass through state 8 back to the menu.
            case 11: {
                int result = SmsInviteScreen.update(frameDelta);
                if (result != 0) {
                    if (result == 1) {
                        ++loginAttempts;
                        if (socialLink && loginAttempts >= 5) {
                            profile.incrementCount(20204);
                            layout.buildGarageMenu();
                            waitForAction = true;
                            loginAttempts = 0;
                            pendingErrorCode = 20204;
                            messageIndex = 1257;
                            setState(8);
                        } else {
                            waitForAction = true;
                            pendingConfirm = true;
                            setState(8);
                        }
                    } else {
                        setState(3);
                    }
                }

                return;
            }
            case 12: {
                int result = AchievementView.update(frameDelta);
                if (result != 0) {
                    if (result == 1 || result == 2) {
                        setState(3);
                    } else if (result == 3) {
                        achievementDone = true;
                    }
                }

                return;
            }
            case 13:
                dialogNotice.update(frameDelta);
                return;
            case 14:
                dialogPlay.update(frameDelta);
                return;
            case 15:
                dialogOptions.update(frameDelta);
                return;
            // Count-down animation: one coin per frame moves from coinCount into the snapshots,
            // with profileSteps and sessionBalance stopping at 0. 3 coins take three frames, and a
            // sound plays as the last one lands.
            case 16:
                dialogHeader.update(frameDelta);
                if (coinCount > 0) {
                    if (profileSteps > 0) {
                        --profileSteps;
                    }

                    if (sessionBalance > 0) {
                        --sessionBalance;
                    }

                    --coinCount;
                    if (coinCount == 0) {
                        Device.stopSound();
                        Device.playSound(1, 0);
                    }
                }

                return;
            case 17:
                dialogDone.update(frameDelta);
                return;
            case 18:
                dialogRetry.update(frameDelta);
                return;
            case 19:
            case 59:
            case 60:
                break;
            case 44:
                pendingRequest.update(delta);
                return;
            // When the overlay reports done, the stored target is entered, with the saved screen
            // for state 5 or the layout screen for state 3.
            case 56:
                if (overlay.update(frameDelta) != 0) {
                    setState(nextState);
                    if (nextState == 5) {
                        setPendingScreen(jumpScreen);
                    } else if (nextState == 3) {
                        layout.nextScreen = menuResult;
                        GameMenu.playMusic();
                    }
                }

                return;
            case 57:
                dialogTop.update(frameDelta);
                return;
            // stepIndex is set to 10 until the first progress frame is drawn. restartGame then
            // runs its first phase on the next ready frame.
            case 58:
                if (!drawReady) {
                    stepIndex = 10;
                    return;
                }

                restartGame();
                return;
            default:
                handled = false;
        }

        // States 20-43 drive a network request
        if (!handled && currentState >= 20 && currentState <= 43) {
            // Three phases. With no request, one is built and started; a finished one is handled
            // once by its status; otherwise it keeps updating. handleResponse either clears
            // pendingRequest or queues a new state, so the next phase starts on a later frame.
            if (pendingRequest == null) {
                refreshMenu();
            } else if (pendingRequest.finished) {
                handleResponse(pendingRequest.status);
            } else {
                pendingRequest.update(delta);
            }

            handled = true;
        }

        if (!handled) {
            handleResult(delta);
        }

    }

    /**
     * Folds a round's results into profile and session. refreshNeeded is then set, so later calls
     * with force false do nothing until it is cleared, as the round-end path in update does right
     * after its own call. Only an active, online profile gains anything. The snapshots are taken
     * after pendingPoints are added but before coinCount, so state 16 can count the coins visibly.
     */
    public static final void saveState(boolean force) {
        if (force || !refreshNeeded) {
            if (profile.isActive() && !offline) {
                profile.addGrowth(pendingPoints);
                session.addScore(pendingPoints);
                totalCoins += pendingPoints;
                pendingPoints = 0;
                hasProfileRow = profile.getVisibleRow() != -1;
                profileDistance = profile.getDistance();
                profileSteps = profile.stepsLeft;
                sessionMax = session.getMaxBalance();
                sessionBalance = session.getBalance();
                session.addScore(coinCount);
                profile.addGrowth(coinCount);
                totalCoins += coinCount;
                // A new trophy from the board picks tag 20806 with string 406, and trophy 0 picks
                // 20705 with 405. Otherwise, passing 50000 coins picks 20907: a total of 49990
                // plus 30 becomes 20.
                int trophy = board.takeNewTrophy();
                if (trophy != -1) {
                    pendingErrorCode = 20806;
                    messageIndex = 406;
                    if (trophy == 0) {
                        pendingErrorCode = 20705;
                        messageIndex = 405;
                    }

                    profile.incrementCount(pendingErrorCode);
                } else if (totalCoins > 50000) {
                    totalCoins -= 50000;
                    profile.incrementCount(20907);
                    pendingErrorCode = 20907;
                    messageIndex = 407;
                }
            }

            refreshNeeded = true;
        }
    }

    /**
     * Default tag table: five tags, each mapped to a string and a kind from 0 to 4, in the same
     * two-element form loadRankings and loadSaved produce.
     */
    private static void initTables() {
        tableRows = new Hashtable();
        Vector firstRow;
        (firstRow = new Vector()).addElement(Device.getString(405));
        firstRow.addElement(new Integer(2));
        tableRows.put(new Integer(20705), firstRow);
        Vector secondRow;
        (secondRow = new Vector()).addElement(Device.getString(406));
        secondRow.addElement(new Integer(1));
        tableRows.put(new Integer(20806), secondRow);
        Vector thirdRow;
        (thirdRow = new Vector()).addElement(Device.getString(407));
        thirdRow.addElement(new Integer(0));
        tableRows.put(new Integer(20907), thirdRow);
        Vector fourthRow;
        (fourthRow = new Vector()).addElement(Device.getString(-1));
        fourthRow.addElement(new Integer(3));
        tableRows.put(new Integer(20203), fourthRow);
        Vector fifthRow;
        (fifthRow = new Vector()).addElement(Device.getString(1257));
        fifthRow.addElement(new Integer(4));
        tableRows.put(new Integer(20204), fifthRow);
    }

    /**
     * Second half of choice 19. Below 100, it rebuilds menu items, tables, layout and all dialogs
     * in one frame; from 100 to 106, it shows one achievement per frame; after that it clears
     * resetFlag and enters the menu.
     */
    private static void resumeGame() {
        if (stepIndex < 100) {
            saveLocal();
            stepIndex = 50;
            initMenu();
            if (!socialLink || !session.isOwned()) {
                // The default tags are reinstated unless a linked, owned session will bring its
                // own list.
                initTables();
            }

            layout.buildMenu(-1);
            layout.buildCommands();
            if (session.isOwned()) {
                layout.buildOverlay();
            }

            // The dialogs are nulled because initDialogs only builds them when dialogTop is null.
            dialogTop = null;
            dialogNotice = null;
            dialogPlay = null;
            dialogOptions = null;
            dialogHeader = null;
            dialogRetry = null;
            initDialogs();
            stepIndex = 100;
        } else if (stepIndex >= 100 && stepIndex < 107) {
            if (achievementsEnabled) {
                AchievementView.showAchievement(stepIndex - 100);
            }

            ++stepIndex;
        } else {
            resetFlag = false;
            setState(3);
        }
    }

    /**
     * Used by state 58. Below 100, it stops the game, clears the save and rebuilds the menu and
     * dialogs in one frame; the next ready frame opens the menu at screen 1001.
     */
    private static void restartGame() {
        if (stepIndex < 100) {
            Device.stopGame();
            Device.clearSave();
            saveLocal();
            stepIndex = 50;
            initMenu();
            layout.buildMenu(-1);
            layout.buildCommands();
            initDialogs();
            stepIndex = 100;
        } else {
            resetFlag = false;
            setState(3);
            layout.nextScreen = 1001;
        }
    }

    /**
     * Builds every dialog once; the dialogTop null check guards the whole block. It also computes
     * the score panel layout used by paintScores. Any exception is swallowed, which leaves the
     * rest of the dialogs unbuilt.
     */
    private static void initDialogs() {
        try {
            if (dialogTop == null) {
                dialogTop = GameMenu.createTextItem(1125, 1256, (String[])null, 1, 0);
                dialogNotice = new Menu();
                dialogNotice.setLayout(2, 2, 3);
                dialogNotice.setTitle(Device.getString(1125), null, 1);
                Banner noticeBanner = new Banner(Banner.loadFrames(-1), true);
                dialogNotice.addItem(0, 1, null, noticeBanner, 0);
                dialogNotice.setKey(2, 0);
                dialogNotice.setKey(7, 1);
                dialogPlay = GameMenu.createTextItem(1134, 1133, (String[])null, 2, 7);
                String link;
                if ((link = Device.getSetting(13)) != null && !link.equals("nolink")) {
                    dialogOptions = GameMenu.createTextItem(1134, 1131, (String[])null, 1, 0);
                } else {
                    dialogOptions = GameMenu.createTextItem(1134, 1132, (String[])null, 1, 0);
                }

                dialogHeader = GameMenu.createTextItem(1176, -1, (String[])null, 14, 0);
                panelHeight = GameMenu.screenHeight;
                int headerHeight = dialogHeader.boxHeight;
                // A sample value of "1000" fills the coin line so its wrapped height can be
                // measured before real counts exist.
                int textHeight = measureHeight(Device.format(Device.getString(1198), new String[] {"1000"}));
                int contentHeight = headerHeight + textHeight;
                textHeight = measureHeight(Device.getString(1199));
                contentHeight += textHeight;
                textHeight = measureHeight(Device.getString(1200));
                contentHeight += textHeight;
                scoreLines = Menu.wrapText(Device.getString(1199), Font.getFont(32, 0, 8), GameMenu.screenWidth - 12);
                balanceLines = Menu.wrapText(Device.getString(1200), Font.getFont(32, 0, 8), GameMenu.screenWidth - 12);
                // Room for two bars, then 24 pixels of spacing. If the total exceeds the screen
                // height, the panel grows to fit.
                contentHeight += balanceBar.getHeight() << 1;
                contentHeight += 24;
                if (contentHeight > panelHeight) {
                    panelHeight = contentHeight;
                }

                int bodyHeight = contentHeight - dialogHeader.boxHeight;
                int freeHeight = panelHeight - dialogHeader.boxHeight;
                // The panel is centred vertically: a 320 pixel display with a 280 pixel panel
                // gives panelY 20.
                panelY = Device.getHeight() - panelHeight >> 1;
                panelTopY = Device.getHeight() - GameMenu.screenHeight >> 1;
                // The body is centred in the space below the header. With panelY 20, header 40,
                // panel 280 (free 240) and content 200 (body 160), textY is 20 + 40 + 40 = 100.
                textY = panelY + dialogHeader.boxHeight + (freeHeight - bodyHeight >> 1);
                barWidth = chipBar.getWidth();
                dialogRetry = new Menu();
                dialogRetry.setLayout(1, 2, 3);
                dialogRetry.setTitle(Device.getString(1179), null, 1);
                dialogRetry.addItem(1, 1, Device.getString(1180), (Image[])null, 0);
                dialogRetry.setSize(GameMenu.screenWidth, GameMenu.screenHeight);
                dialogRetry.setKey(7, 1);
                dialogRetry.setKey(2, 0);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Wraps text to the screen width less 24 and multiplies the line count by the small bitmap
     * font's height: 3 lines at 14 pixels give 42.
     */
    private static int measureHeight(String text) {
        Font font = Font.getFont(32, 0, 8);
        String[] lines;
        int height = (lines = Menu.wrapText(text, font, GameMenu.screenWidth - 24)).length * GameMenu.smallFont.getHeight();
        return height;
    }

    /**
     * Saves, then starts the first-launch chain (40) or the sync chain (20).
     */
    private static void routeNext() {
        saveSession();
        if (firstLaunch) {
            setState(40);
        } else {
            setState(20);
        }

    }

    /**
     * Returns false and changes nothing when the name is already remembered; the comparison is
     * case-sensitive. Otherwise it copies both arrays one slot longer and appends the pair: two
     * stored names become arrays of three with the new pair last.
     */
    private static boolean rememberAccount(String name, String pin) {
        int count;
        if (savedNames != null) {
            for(count = 0; count < savedNames.length; ++count) {
                if (savedNames[count].equals(name)) {
                    return false;
                }
            }
        }

        count = 1;
        if (savedNames != null) {
            count = 1 + savedNames.length;
        }

        String[] names = new String[count];
        String[] pins = new String[count];
        if (savedNames != null) {
            for(int i = 0; i < savedNames.length; ++i) {
                names[i] = savedNames[i];
                pins[i] = savedPins[i];
            }
        }

        names[count - 1] = name;
        pins[count - 1] = pin;
        savedNames = names;
        savedPins = pins;
        return true;
    }

    /**
     * Clears the previous reply before starting. A non-zero connect result shows the request's
     * message through state 44 without starting a thread; otherwise the chain runs on a new thread
     * and update polls finished.
     */
    private static boolean startRequest() {
        serverData = null;
        if (pendingRequest.connect() != 0) {
            setState(44);
            return false;
        } else {
            networkThread = new Thread(pendingRequest);
            networkThread.start();
            return true;
        }
    }

    /**
     * Chain step 0. It sends the profile name with ServiceWorker's language and country;
     * handleResponse in state 24 reads the "tok" and optional "un" entries of its reply.
     */
    private static void requestLogin() {
        Hashtable params;
        (params = new Hashtable()).put("accountName", profile.name);
        params.put("l", ServiceWorker.language);
        params.put("c", ServiceWorker.country);
        params.put("var", new Boolean(true));
        pendingRequest.addChainStep(0, params);
    }

    /**
     * Chain step 9 sends the name with the stored token, asking for "ia" and the search options.
     */
    private static void requestPlayerCheck(String name) {
        Hashtable params;
        (params = new Hashtable()).put("name", name);
        params.put("tok", token);
        params.put("ia", new Boolean(true));
        addSearchOptions(params);
        pendingRequest.addChainStep(9, params);
    }

    /**
     * Chain step 10. "passcode" is sent only when one is given, and the "ia" and search options
     * are always added.
     */
    private static void requestPasscodeLogin(String passcode) {
        Hashtable params;
        (params = new Hashtable()).put("tok", token);
        if (passcode != null) {
            params.put("passcode", passcode);
        }

        params.put("ia", new Boolean(true));
        addSearchOptions(params);
        pendingRequest.addChainStep(10, params);
    }

    private static void requestPinLogin(String userName, String pin) {
        Hashtable params;
        (params = new Hashtable()).put("un", userName);
        params.put("pin", pin);
        pendingRequest.addChainStep(1, params);
    }

    /**
     * Chain step 13 asks for the board list. State 36 reads the "lb" entry of its reply.
     */
    private static void requestLeaderboard() {
        Hashtable params;
        (params = new Hashtable()).put("max", new Integer(0));
        params.put("tok", token);
        pendingRequest.addChainStep(13, params);
    }

    /**
     * Chain step 14 asks for the boards of one group. Each matching entry first gets placeholder
     * "td" rows, and the names are joined with commas minus the last one: boards "A" and "B" give
     * "A,B".
     */
    private static void requestTablesForGroup(int groupId) {
        Hashtable params;
        (params = new Hashtable()).put("tok", token);
        params.put("md", new Boolean(false));
        params.put("maxtop", new Integer(5));
        params.put("maxadj", new Integer(3));
        String[][] placeholderRows = new String[][] {{"empty"}, {Device.getString(1248)}};
        String tableNames = "";
        Enumeration keys = tableMap.keys();

        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            Hashtable entry = (Hashtable)tableMap.get(key);
            if (((Integer)entry.get("gid")).intValue() == groupId) {
                entry.put("td", placeholderRows);
                tableNames = tableNames + entry.get("nm") + ",";
            }
        }

        params.put("table", tableNames.substring(0, tableNames.length() - 1));
        pendingRequest.addChainStep(14, params);
    }

    private static void requestPhoneCode(String phone) {
        Hashtable params;
        (params = new Hashtable()).put("tok", token);
        params.put("fph", phone);
        pendingRequest.addChainStep(2, params);
    }

    private static void requestPin(String userName, String pin) {
        Hashtable params;
        (params = new Hashtable()).put("un", userName);
        params.put("pin", pin);
        pendingRequest.addChainStep(15, params);
    }

    /**
     * Chain step 8 reports the profile's total points three times: as "chips", and as a one-row
     * "table" in both the "PT" and "LT" data tables.
     */
    private static void requestSync() {
        Hashtable params = new Hashtable();
        Integer chips = new Integer(profile.getTotalPoints());
        params.put("tok", token);
        params.put("ucnt", new Integer(userCount));
        params.put("ngame", new Integer(0));
        params.put("chips", chips);
        params.put("cafeid", new Integer(cafeId));
        Hashtable periodRow = new Hashtable();
        Hashtable periodTable = new Hashtable();
        Integer[] periodScores = new Integer[] {chips};
        periodRow.put("PT-SC", periodScores);
        Vector periodRows;
        (periodRows = new Vector()).addElement(periodRow);
        periodTable.put("table", periodRows);
        Hashtable lifetimeRow = new Hashtable();
        Hashtable lifetimeTable = new Hashtable();
        Integer[] lifetimeScores = new Integer[] {chips};
        lifetimeRow.put("LT-SC", lifetimeScores);
        Vector lifetimeRows;
        (lifetimeRows = new Vector()).addElement(lifetimeRow);
        lifetimeTable.put("table", lifetimeRows);
        Hashtable data;
        (data = new Hashtable()).put("PT", periodTable);
        data.put("LT", lifetimeTable);
        params.put("data", data);
        pendingRequest.addChainStep(8, params);
    }

    /**
     * Chain step 7 sends the profile's props and counts wrapped in a "change" table. Whether props
     * include login data follows rememberLogin.
     */
    private static void requestProfile() {
        Hashtable params = new Hashtable();
        Hashtable props = new Hashtable();
        Vector inventory = new Vector();
        Hashtable change = new Hashtable();
        Hashtable profileData = new Hashtable();
        profile.writeTo(props, rememberLogin);
        profile.collectCounts(inventory);
        change.put("props", props);
        change.put("inv", inventory);
        profileData.put("change", change);
        params.put("tok", token);
        params.put("prof", profileData);
        pendingRequest.addChainStep(7, params);
    }

    /**
     * Chain step 5 sends the full profile props and counts directly under "prof", with the "del"
     * and "rp" flags.
     */
    private static void requestSave() {
        Hashtable params = new Hashtable();
        Hashtable props = new Hashtable();
        Hashtable profileData = new Hashtable();
        Vector inventory = new Vector();
        profile.writeTo(props, true);
        profile.collectCounts(inventory);
        profileData.put("props", props);
        profileData.put("inv", inventory);
        params.put("tok", token);
        params.put("prof", profileData);
        params.put("del", new Boolean(true));
        params.put("rp", new Boolean(false));
        pendingRequest.addChainStep(5, params);
    }

    /**
     * Chain step 6. "ia" is true only after the first launch, and only then are the search options
     * added.
     */
    private static void requestProfileSave() {
        Hashtable params;
        (params = new Hashtable()).put("tok", token);
        params.put("ia", new Boolean(!firstLaunch));
        if (!firstLaunch) {
            addSearchOptions(params);
        }

        pendingRequest.addChainStep(6, params);
    }

    private static void addSearchOptions(Hashtable params) {
        params.put("max", new Integer(0));
        params.put("sf", new Boolean(true));
        params.put("inv", new Boolean(true));
        params.put("inad", new Boolean(false));
    }

    /**
     * Appends a chain step whose only possible parameter is the token.
     */
    private static void sendWithToken(int step, boolean withToken) {
        Hashtable params = new Hashtable();
        if (withToken) {
            params.put("tok", token);
        }

        pendingRequest.addChainStep(step, params);
    }

    /**
     * Only queues the state; see leaveState for the entry work. Entering 20 moves
     * profile.accumulated into profile.pending unless wasLoaded is set, and always zeroes
     * accumulated.
     */
    public static final void setState(int state) {
        if (state == 20) {
            if (!wasLoaded) {
                profile.pending = profile.accumulated;
            }

            profile.accumulated = 0;
        }

        pendingState = state;
    }

    private static final void setPendingScreen(int screen) {
        pendingScreen = screen;
    }

    /**
     * Shows a queued pre-menu screen once state 5 is active, or whenever lastTarget is set, then
     * clears the queue.
     */
    private static final void checkPendingScreen() {
        if (pendingScreen != -1) {
            if (currentState == 5 || lastTarget != -1) {
                screenIndex = pendingScreen;
                screens[screenIndex].show();
                pendingScreen = -1;
            }
        }
    }

    /**
     * Entry work for the queued state, run by update before the new state's first frame. Every
     * state from 20 to 43 stops the game first. Most cases stop sounds, reset stepIndex and
     * drawReady for loading states, or show the state's dialog. Then the queued state becomes
     * current.
     */
    private static final void leaveState() {
        if (pendingState >= 20 && pendingState <= 43) {
            Device.stopGame();
        }

        switch (pendingState) {
            case 2:
            case 19:
                // Entering 2 or 19 plays a sound, then falls through to the same reset as state 1.
                Device.playSound(65595, 1);
                // falls through
            case 1:
                idleTicks = 0;
                Device.clearCommands();
                GameCore.getInstance().flush();
                Device.stopSound();
                break;
            case 3:
                // Entering the menu picks its sounds from the state being left.
                if (currentState == 9 && layout.currentScreen == 85) {
                    Device.stopSound();
                    Device.playSound(0, 0);
                    Device.playSound(5, 0);
                } else if (currentState == 11) {
                    Device.stopSound();
                    if (layout.nextScreen != 68) {
                        layout.nextScreen = 1001;
                    }
                } else if (currentState == 12 || currentState == 9 || currentState == 19) {
                    Device.stopSound();
                    if (lastTarget == 12) {
                        Device.playSound(15, 0);
                    } else {
                        Device.playSound(0, 0);
                        Device.playSound(6, 0);
                    }
                }

                // Menu music restarts unless coming from dialog 17 or a one-shot skipLayoutReset,
                // which is consumed here.
                if (currentState != 17 && !skipLayoutReset) {
                    GameMenu.playMusic();
                }

                if (skipLayoutReset) {
                    skipLayoutReset = false;
                }
                break;
            case 4:
                Device.stopGame();
                Device.clearSave();
                if (backgroundImage != null) {
                    splashImage = null;
                }

                backgroundImage = null;
                drawReady = false;
                stepIndex = 0;
                Device.stopSound();
                break;
            case 6:
            case 7:
            case 8:
                Device.stopSound();
                drawReady = false;
                stepIndex = 40;
                break;
            case 9:
                // A statistics request from the menu opens the selected entry when coming from
                // board state 5, otherwise the first one. A paused board gets its pause menu, and
                // a board in state 4 starts a round.
                if (statisticsPending) {
                    if (lastTarget == 5) {
                        board.openStatistics(GameEngine.selectedIndex, false);
                        lastTarget = -1;
                    } else {
                        board.openStatistics(0, true);
                    }

                    statisticsPending = false;
                } else if (board.state == 2) {
                    board.buildPauseMenu();
                } else if (board.state == 4) {
                    board.startRound();
                }
                break;
            case 10:
                drawReady = false;
                Device.stopGame();
                Device.clearSave();
                stepIndex = 0;
                Device.stopSound();
                // When the board is still in its menus during a game, loading is skipped:
                // pendingState is overwritten with 9 here, so play resumes with the pause menu
                // instead.
                if (board.isInMenus() && inGameFlag) {
                    board.buildPauseMenu();
                    pendingState = 9;
                }
                break;
            case 11:
                Device.stopSound();
                Device.stopGame();
                break;
            case 12:
                Device.stopSound();
                Device.stopGame();
                AchievementView.reset();
                break;
            case 13:
                dialogNotice.show();
                break;
            case 14:
                dialogPlay.show();
                break;
            case 15:
                dialogOptions.show();
                break;
            case 16:
                dialogHeader.show();
                break;
            case 17:
                dialogDone.show();
                break;
            case 18:
                dialogRetry.show();
                break;
            case 57:
                dialogTop.show();
        }

        currentState = pendingState;
        pendingState = -1;
    }

    /**
     * Runs the pre-menu screens. Choosing row 100 in screen 0 stores the level, rebuilds menus and
     * strings in the new language and moves to screen 1. Screen 1's answer sets music and
     * vibration, then the splash starts.
     */
    private static final void updateScreens() {
        if (screenIndex == 0 && menuChanged) {
            menuIndex = screens[screenIndex].focusIndex;
            Device.setOption(0, rowTexts[menuIndex][1]);
            menuChanged = false;
        }

        int[] result;
        if ((result = screens[screenIndex].update(GameCore.getInstance().getFrameTime())) != null) {
            if (result[0] == 1) {
                int item = result[1];
                // Item 100 is the id given to every row of screen 0 in boot step 8.
                if (Device.getMenuRows().length > 1 && item == 100) {
                    soundLevel = screens[0].focusIndex;
                    Device.setLevel(soundLevel);
                    reloadMenu = true;
                    loadBackground();
                    initMenu();
                    if (board != null) {
                        GameEngine.loadStrings();
                    }

                    initMenuPanel();
                    if (overlay.show(2)) {
                        jumpScreen = 1;
                        nextState = 5;
                        setState(56);
                    } else {
                        setPendingScreen(1);
                    }
                }
            }

            if (result[0] == 0) {
                int item = result[1];
                if (screenIndex == 1) {
                    // Item 2 turns music and vibration to 3 when they are off; any other item
                    // turns them off when they are on.
                    if (item == 2) {
                        if (Device.getMusic() == 0) {
                            Device.setVibration(3);
                            Device.setMusic(3);
                        }
                    } else if (Device.getMusic() != 0) {
                        Device.setVibration(0);
                        Device.setMusic(0);
                    }

                    setState(1);
                    reloadMenu = true;
                }
            }
        }

    }

    /**
     * Adds the frame time to idleTicks. In state 1, reaching 5000 ms shows the second splash (2)
     * and restarts the count; in state 2, it starts menu loading.
     */
    private static final void updateTimer() {
        idleTicks += GameCore.getInstance().getFrameTime();
        if (currentState == 1) {
            if (idleTicks >= 5000) {
                setState(2);
                idleTicks = 0;
            }
        } else if (idleTicks >= 5000) {
            stepIndex = 0;
            setState(4);
        }

    }

    /**
     * Record "set" holds an int for music, then an int for soundLevel only when several menu rows
     * exist; loadLocal reads it back in that order. Write errors are ignored.
     */
    private static final void saveLocal() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeInt(Device.getMusic());
            if (Device.getMenuRows().length > 1) {
                out.writeInt(soundLevel);
            }

            Device.writeStore("set", bytes.toByteArray());
        } catch (Exception e) {
        }

    }

    /**
     * The first call takes the level from the device and the stored-choice flag from setting 7. A
     * stored record then sets music, vibration and level, and marks resourcesLoaded so later calls
     * keep the current music. Without a record, resourcesLoaded stays false.
     */
    private static final void loadLocal() {
        if (!resourcesLoaded) {
            loadFlag = Device.getSetting(7) != null;
            soundLevel = Device.getLevel();
        }

        try {
            byte[] data;
            if ((data = Device.readStore("set")) != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                int music = in.readInt();
                if (!resourcesLoaded) {
                    Device.setVibration(music);
                    Device.setMusic(music);
                }

                if (Device.getMenuRows().length > 1) {
                    loadFlag = true;
                    soundLevel = in.readInt();
                    Device.setLevel(soundLevel);
                }

                resourcesLoaded = true;
            }
        } catch (IOException e) {
        }

    }

    /**
     * Draws the current state and returns at once while a change is queued, so no frame shows a
     * state whose entry work has not run.
     */
    public final void paint(Graphics graphics) {
        if (pendingState != -1) {
            return;
        }

        if (currentState >= 20 && currentState <= 43 || currentState == 44) {
            // Network states draw their panel while the request's status is below 3; state 44
            // always draws it.
            if (pendingRequest != null && (currentState == 44 || pendingRequest.status < 3)) {
                Menu.drawPanel(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 12285730, 10699793, 4);
                pendingRequest.paint(graphics);
            }

            return;
        }

        switch (currentState) {
            case 0:
                drawProgress(graphics, stepIndex * 10, true);
                return;
            case 1:
            case 2:
                drawSplash(graphics);
                break;
            case 3:
                layout.paint(graphics);
                // The top bar is drawn over the menu when the layout needs a reset and no menu or
                // overlay is open, when scrollY shows the bar, or on screen 43.
                if (layout.resetNeeded && !layout.isMenuActive() && !layout.isOverlayShowing() || scrollY > -balanceBar.getHeight() || layout.currentScreen == 43) {
                    paintTopBar(graphics);
                    return;
                }
                break;
            case 4:
                if (GameMenu.getLoadStepCount() > 0) {
                    // Percent counts the boot steps plus loader steps: with 10 loader steps,
                    // stepIndex 15 gives 15 * 100 / 30 = 50.
                    drawProgress(graphics, stepIndex * 100 / (GameMenu.getLoadStepCount() + 20), false);
                }

                // Setting drawReady here lets update run the next loading step only after this
                // frame.
                drawReady = true;
                return;
            case 5:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                if (screens[screenIndex] != null) {
                    screens[screenIndex].paint(graphics, 0, 0);
                }

                return;
            case 6:
            case 7:
            case 8:
                drawProgress(graphics, stepIndex, false);
                return;
            case 9:
                if (board != null) {
                    if (layout != null && board.state == 5) {
                        layout.paintBackground(graphics);
                    }

                    board.paint(graphics);
                }

                return;
            case 10:
                if (board.getLoadStepCount() > 0) {
                    drawProgress(graphics, stepIndex * 100 / board.getLoadStepCount(), false);
                }

                drawReady = true;
                return;
            case 11:
                Menu.drawPanel(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 12285730, 10699793, 4);
                SmsInviteScreen.paint(graphics);
                return;
            case 12:
            case 19:
                layout.paintBackground(graphics);
                AchievementView.paint(graphics);
                return;
            case 13: {
                int x = Device.getWidth() - GameMenu.screenWidth >> 1;
                int y = Device.getHeight() - GameMenu.screenHeight >> 1;
                GameEngine.paintBackground(graphics);
                Menu.drawPanel(graphics, x, y, GameMenu.screenWidth, GameMenu.screenHeight, 10397814, 12632627, 4);
                GameEngine.drawFrame(graphics, x, y, GameMenu.screenWidth, GameMenu.screenHeight);
                dialogNotice.paint(graphics, x, y);
                return;
            }
            case 14: {
                int x = Device.getWidth() - GameMenu.screenWidth >> 1;
                int y = Device.getHeight() - GameMenu.screenHeight >> 1;
                GameEngine.paintBackground(graphics);
                Menu.drawPanel(graphics, x, y, GameMenu.screenWidth, GameMenu.screenHeight, 10397814, 12632627, 4);
                GameEngine.drawFrame(graphics, x, y, GameMenu.screenWidth, GameMenu.screenHeight);
                dialogPlay.paint(graphics, x, y);
                return;
            }
            case 15: {
                int x = Device.getWidth() - GameMenu.screenWidth >> 1;
                int y = Device.getHeight() - GameMenu.screenHeight >> 1;
                GameEngine.paintBackground(graphics);
                Menu.drawPanel(graphics, x, y, GameMenu.screenWidth, GameMenu.screenHeight, 10397814, 12632627, 4);
                GameEngine.drawFrame(graphics, x, y, GameMenu.screenWidth, GameMenu.screenHeight);
                dialogOptions.paint(graphics, x, y);
                return;
            }
            case 16:
                paintScores(graphics);
                return;
            case 17: {
                Menu.drawPanel(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 11890982, 9913351, 4);
                int x = Device.getWidth() - GameMenu.screenWidth >> 1;
                int y = panelTopY;
                graphics.setColor(11712334);
                graphics.fillRect(x, y, GameMenu.screenWidth, GameMenu.screenHeight);
                GameEngine.drawFrame(graphics, x, y, GameMenu.screenWidth, GameMenu.screenHeight);
                dialogDone.paint(graphics, x, y);
                return;
            }
            case 18: {
                GameEngine.paintBackground(graphics);
                int x = Device.getWidth() - GameMenu.screenWidth >> 1;
                int y = panelTopY;
                graphics.setColor(11712334);
                graphics.fillRect(x, y, GameMenu.screenWidth, GameMenu.screenHeight);
                GameEngine.drawFrame(graphics, x, y, GameMenu.screenWidth, GameMenu.screenHeight);
                dialogRetry.paint(graphics, x, y);
                return;
            }
            case 56:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                overlay.paint(graphics);
                return;
            case 57: {
                int x = Device.getWidth() - GameMenu.screenWidth >> 1;
                int y = Device.getHeight() - GameMenu.screenHeight >> 1;
                GameEngine.paintBackground(graphics);
                Menu.drawPanel(graphics, x, y, GameMenu.screenWidth, GameMenu.screenHeight, 10397814, 12632627, 4);
                GameEngine.drawFrame(graphics, x, y, GameMenu.screenWidth, GameMenu.screenHeight);
                dialogTop.paint(graphics, x, y);
                return;
            }
            case 58:
                drawProgress(graphics, stepIndex, false);
                return;
            default:
                break;
        }

    }

    /**
     * Score panel for state 16: the earned coins line, then a progress bar for the profile row
     * when hasProfileRow is set and one for the session when it has data. Each bar draws the empty
     * sprite, clips the chip sprite to the filled width, then restores the full clip.
     */
    private static void paintScores(Graphics graphics) {
        int x = Device.getWidth() - GameMenu.screenWidth >> 1;
        int top = panelY;
        GameEngine.paintBackground(graphics);
        graphics.setColor(11712334);
        graphics.fillRect(x, top, GameMenu.screenWidth, panelHeight);
        GameEngine.drawFrame(graphics, x, top, GameMenu.screenWidth, panelHeight);
        dialogHeader.paint(graphics, x, top);
        int textTop = textY;
        x += 6;
        graphics.setColor(0);
        String coinText = "" + coinCount;
        coinText = Device.format(Device.getString(1198), new String[] {coinText});
        GameMenu.smallFont.drawText(graphics, coinText, x, textTop, 20);
        graphics.setColor(9997644);
        int y = textTop + (GameMenu.smallFont.getHeight() + 2);
        // A two-pixel rule under the coin line, 30 pixels shorter than the dialog.
        graphics.drawLine(x, y, x + dialogHeader.width - 30, y);
        graphics.drawLine(x, y + 1, x + dialogHeader.width - 30, y + 1);
        y += 5;
        x += 0;
        int iconX = x + balanceBar.getWidth() - balanceBar.getOriginX() + 15;
        int line;
        int fillWidth;
        if (hasProfileRow) {
            graphics.setColor(0);

            for(line = 0; line < scoreLines.length; ++line) {
                GameMenu.smallFont.drawText(graphics, scoreLines[line], x, y, 20);
                y += GameMenu.smallFont.getHeight() + 2;
            }

            // Filled part of the profile bar: barWidth 100, distance 50 and 20 steps left give 100
            // * 30 / 50 = 60 pixels.
            fillWidth = barWidth * (profileDistance - profileSteps) / profileDistance;
            balanceBar.paint(graphics, x + balanceBar.getOriginX(), y);
            graphics.setClip(x, y, fillWidth, balanceBar.getHeight());
            chipBar.paint(graphics, x + balanceBar.getOriginX(), y);
            graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
            scoreBar.paint(graphics, iconX, y);
            y += balanceBar.getHeight() + 6;
        }

        if (!session.isEmpty()) {
            graphics.setColor(0);

            for(line = 0; line < balanceLines.length; ++line) {
                GameMenu.smallFont.drawText(graphics, balanceLines[line], x, y, 20);
                y += GameMenu.smallFont.getHeight() + 2;
            }

            int floor = session.getFloor();
            // Filled part of the session bar, measured from the floor: max 500, balance 100 and
            // floor 100 give 100 * 300 / 400 = 75 pixels.
            fillWidth = barWidth * (sessionMax - sessionBalance - floor) / (sessionMax - floor);
            balanceBar.paint(graphics, x + balanceBar.getOriginX(), y);
            graphics.setClip(x, y, fillWidth, balanceBar.getHeight());
            chipBar.paint(graphics, x + balanceBar.getOriginX(), y);
            graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
            tableBar.paint(graphics, iconX, y);
        }

    }

    /**
     * Draws the progress bar at the top of the menu, centred, when no menu or overlay covers it or
     * on screen 43, pulling a negative scrollY back to 0. It is drawn only for a visible profile
     * row and no overlay. Otherwise scrollY is parked just above the bar so it stays hidden.
     */
    private static void paintTopBar(Graphics graphics) {
        if (!layout.isMenuActive() && !layout.isOverlayShowing() || layout.currentScreen == 43 || scrollY < -balanceBar.getHeight()) {
            if (scrollY < 0) {
                scrollY = 0;
            }

            if (profile.getVisibleRow() != -1 && !layout.isOverlayShowing()) {
                int centerX = Device.getWidth() >> 1;
                topBar.paint(graphics, centerX, scrollY);
                balanceBar.paint(graphics, centerX, scrollY);
                int stepsLeft = profile.stepsLeft;
                int distance = profile.getDistance();
                int fullWidth = chipBar.getWidth();
                // Same fill rule as the score panel: chip width 120, distance 60 and 15 steps left
                // give 120 * 45 / 60 = 90 pixels.
                int fillWidth = fullWidth * (distance - stepsLeft) / distance;
                graphics.setClip(centerX - chipBar.getOriginX(), 0, fillWidth, topBar.getHeight());
                chipBar.paint(graphics, centerX, scrollY);
                graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
                scoreBar.paint(graphics, centerX, scrollY);
            }

            return;
        }

        scrollY = -balanceBar.getHeight() - 1;
    }

    /**
     * State 1 draws backgroundImage centred on white, and state 2 draws splashImage centred on the
     * panel background. Both images are loaded in boot step 2.
     */
    private static final void drawSplash(Graphics graphics) {
        int height = Device.getHeight();
        int width = Device.getWidth();
        int centerX = width >> 1;
        if (currentState == 1) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(backgroundImage, centerX, height >> 1, 3);
        } else {
            Menu.drawPanel(graphics, 0, 0, width, height, 12285730, 10699793, 4);
            graphics.getFont().getHeight();
            int imageY = height - splashImage.getHeight() >> 1;
            graphics.drawImage(splashImage, centerX, imageY, 17);
        }

    }

    private static final void loadBackground() {
        splashImage = Device.loadImage(keyCodes[8]);
    }

    /**
     * Registers the menu items with their string ids and groups. Item 20 is added only when
     * achievements are enabled or the device is offline. Called again after a language change and
     * by resumeGame and restartGame.
     */
    private static final void initMenu() {
        Device.addMenuItem(0, 1006, null, 0);
        Device.addMenuItem(1, 1007, null, 0);
        Device.addMenuItem(2, 1008, null, 0);
        Device.addMenuItem(3, 1009, null, 1);
        Device.addMenuItem(4, 1010, null, 1);
        Device.addMenuItem(5, 1011, null, 2);
        Device.addMenuItem(6, 1012, null, 3);
        Device.addMenuItem(7, 1013, null, 2);
        Device.addMenuItem(8, 1014, null, 4);
        Device.addMenuItem(9, 1015, Device.loadImage(65591), 2);
        Device.addMenuItem(10, 1016, null, 2);
        Device.addMenuItem(11, 1017, null, 2);
        Device.addMenuItem(12, 1018, null, 0);
        Device.addMenuItem(13, 1019, null, 2);
        Device.addMenuItem(15, 1021, null, 0);
        Device.addMenuItem(14, 1022, null, 0);
        Device.addMenuItem(102, 1007, null, 0);
        Device.addMenuItem(29, 1023, null, 0);
        Device.addMenuItem(30, 1024, null, 0);
        if (achievementsEnabled || offline) {
            Device.addMenuItem(20, 1026, null, 0);
        }

        Device.addMenuItem(19, 1020, null, 0);
    }

    /**
     * Builds pre-menu screen 1: an image row and a row with string 1054, with row 0 selected,
     * sized to the full display.
     */
    private static final void initMenuPanel() {
        Menu panel;
        (panel = new Menu()).setLayout(1, 2, 3);
        panel.setKey(2, 0);
        panel.setKey(7, 1);
        Image[] images = new Image[] {Device.loadImage(65593)};
        panel.addItem(0, 1, null, images, -1);
        panel.addItem(1, 1, Device.getString(1054), (Image[])null, -1);
        panel.selected = 0;
        panel.setSize(Device.getWidth(), Device.getHeight());
        screens[1] = panel;
    }

    /**
     * Chooses what follows a round. Queued items with recent names are listed in dialog 13, with a
     * text for inactive profiles and one for active ones. Otherwise, a session with data and no
     * visible row either advances (when ready) or shows its balance in dialog 15. Every other case
     * reloads the board.
     */
    public static void showNotice() {
        boolean shown = false;
        String[] names;
        if (profile.hasQueued() && (names = profile.getRecentNames()) != null) {
            String list = new String();
            boolean hasNames = false;

            for(int i = 0; i < names.length; ++i) {
                if (names[i] != null && names[i].length() > 0) {
                    // Each non-empty name is appended after a backslash-n sequence and a dash. One
                    // more backslash-n ends the list when any name was added.
                    list = list + "\\n- " + names[i];
                    hasNames = true;
                }
            }

            if (hasNames) {
                list = list + "\\n";
                String message;
                if (!profile.isActive()) {
                    message = Device.getString(1162);
                    message = Device.format(message, new String[] {list});
                    dialogNotice.addItem(1, 1, message, (Image[])null, 0);
                } else {
                    message = Device.getString(1163);
                    message = Device.format(message, new String[] {list});
                    dialogNotice.addItem(1, 1, message, (Image[])null, 0);
                }

                dialogNotice.setSize(GameMenu.screenWidth, GameMenu.screenHeight);
                setState(13);
                shown = true;
            }

            // No visible row and an empty session mark the guest notice to follow dialog 13.
            if (profile.getVisibleRow() == -1 && session.isEmpty()) {
                showGuestNotice = true;
            }
        }

        if (!shown) {
            if (!session.isEmpty() && profile.getVisibleRow() == -1) {
                if (session.isReady()) {
                    // A ready session without a link, or with loginMode 1, goes up a level locally
                    // and reloads the menu with syncPending set. A linked session goes to dialog
                    // 14 when owned and back to the board otherwise.
                    if (!socialLink || loginMode == 1) {
                        session.level = session.level + 1;
                        syncPending = true;
                        needsReload = true;
                        setState(4);
                        return;
                    }

                    if (session.isOwned()) {
                        setState(14);
                    } else {
                        setState(10);
                    }

                    return;
                }

                String balanceText;
                if (socialLink) {
                    balanceText = "" + session.getBalance();
                    balanceText = Device.format(Device.getString(1131), new String[] {balanceText});
                    dialogOptions.addItem(0, 1, balanceText, (Image[])null, 0);
                } else {
                    balanceText = "" + session.getBalance();
                    balanceText = Device.format(Device.getString(1132), new String[] {balanceText});
                    dialogOptions.addItem(0, 1, balanceText, (Image[])null, 0);
                }

                dialogOptions.setSize(GameMenu.screenWidth, GameMenu.screenHeight);
                if (!guestDone) {
                    setState(15);
                } else {
                    setState(10);
                }
            } else {
                setState(10);
            }
        }

    }

    /**
     * Reads record "data" in exactly the field order saveSession writes it. It returns true when
     * the whole record was read. On an IOException it returns false, keeping whatever fields were
     * already read. Without a record it sets GameMenu.bonusReady and returns false.
     */
    private static boolean loadSaved() {
        byte[] data;
        if ((data = Device.readStore("data")) != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            try {
                String ownerName;
                if ((ownerName = in.readUTF()).length() == 0) {
                    ownerName = null;
                }

                profile = new ProgressState();
                profile.load(in);
                token = in.readUTF();
                cafeId = in.readInt();
                passwordText = in.readUTF();
                accountType = in.readInt();
                userCount = in.readInt();
                int savedLoginMode = in.readInt();
                bonusLevel = in.readInt();
                rememberLogin = in.readBoolean();
                // A stored 0 does not override a current 1, and a current 2 is always kept; every
                // other case takes the stored mode.
                if (savedLoginMode == 0 && loginMode == 1) {
                    loginMode = 1;
                } else if (loginMode != 2) {
                    loginMode = savedLoginMode;
                }

                hotEnabled = in.readBoolean();
                hotChanged = in.readBoolean();
                if (hotEnabled) {
                    hotCode = in.readUTF();
                    if (in.readBoolean()) {
                        hotLabel = in.readUTF();
                        hotLink = in.readUTF();
                    }
                }

                loginAttempts = in.readInt();
                totalCoins = in.readInt();
                int rowCount = in.readInt();
                tableRows = new Hashtable();

                for(int i = 0; i < rowCount; ++i) {
                    Integer tag = new Integer(in.readInt());
                    String rowName = in.readUTF();
                    Integer rowKind = new Integer(in.readInt());
                    Vector row;
                    (row = new Vector()).addElement(rowName);
                    row.addElement(rowKind);
                    tableRows.put(tag, row);
                }

                profile.world = new Session(ownerName, 0);
                int accountCount = in.readInt();
                savedNames = new String[accountCount];
                savedPins = new String[accountCount];

                for(int i = 0; i < accountCount; ++i) {
                    savedNames[i] = in.readUTF();
                    savedPins[i] = in.readUTF();
                }

                // layout must already exist; state 4 creates it in step 10, before step 11 calls
                // this.
                layout.playerNames = savedNames;
                layout.messages = savedPins;
                // A stored owner name gets a fresh session to load into. Otherwise the session
                // built in step 10 receives the stored data.
                if (profile.getOwnerName() != null) {
                    session = new Session(profile.getOwnerName(), 0);
                }

                session.load(in);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        GameMenu.bonusReady = true;
        return false;
    }

    /**
     * Writes the account record read by loadSaved. The owner name is written only for an owned
     * session, and the hot-code and tag-table sections are length- or flag-prefixed. When session
     * is null an empty record is written, and loadSaved's first read then fails on it.
     */
    public static final void saveSession() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            if (session != null) {
                if (session.isOwned()) {
                    out.writeUTF(session.name);
                } else {
                    out.writeUTF("");
                }

                profile.save(out);
                out.writeUTF(token);
                out.writeInt(cafeId);
                out.writeUTF(passwordText);
                out.writeInt(accountType);
                out.writeInt(userCount);
                out.writeInt(loginMode);
                out.writeInt(bonusLevel);
                out.writeBoolean(rememberLogin);
                out.writeBoolean(hotEnabled);
                out.writeBoolean(hotChanged);
                if (hotEnabled) {
                    out.writeUTF(hotCode);
                    out.writeBoolean(hotLabel != null);
                    if (hotLabel != null) {
                        out.writeUTF(hotLabel);
                        out.writeUTF(hotLink);
                    }
                }

                out.writeInt(loginAttempts);
                out.writeInt(totalCoins);
                if (tableRows != null) {
                    out.writeInt(tableRows.size());
                    Enumeration keys = tableRows.keys();

                    while(keys.hasMoreElements()) {
                        Integer tag = (Integer)keys.nextElement();
                        Vector row;
                        String rowName = (String)(row = (Vector)tableRows.get(tag)).elementAt(0);
                        Integer rowKind = (Integer)row.elementAt(1);
                        out.writeInt(tag);
                        out.writeUTF(rowName);
                        out.writeInt(rowKind);
                    }
                } else {
                    out.writeInt(0);
                }

                // The count is written first, so the loop below must skip exactly the same
                // null-PIN entries as this one.
                if (savedNames != null && savedNames.length > 0 && savedPins != null) {
                    int savedCount = 0;
                    for(int i = 0; i < savedNames.length; ++i) {
                        if (savedPins[i] != null) {
                            ++savedCount;
                        }
                    }
                    out.writeInt(savedCount);

                    for(int i = 0; i < savedNames.length; ++i) {
                        if (savedPins[i] != null) {
                            out.writeUTF(savedNames[i]);
                            out.writeUTF(savedPins[i]);
                        }
                    }
                } else {
                    out.writeInt(0);
                }

                session.save(out);
            }

            Device.writeStore("data", bytes.toByteArray());
        } catch (IOException e) {
        }

    }

    /**
     * Draws the loading bar at percent, capped at 100. The background and outline are drawn only
     * while drawReady is false, so later frames add only the fill. On a 240 pixel display the bar
     * is 144 wide from x 48, and 50 percent fills 68 pixels inside a 2 pixel margin.
     */
    public static void drawProgress(Graphics graphics, int percent, boolean plain) {
        Device.stopSound();
        if (percent > 100) {
            percent = 100;
        }

        int barLength = Device.getWidth() * 3 / 5;
        int barX = Device.getWidth() - barLength >> 1;
        if (!drawReady) {
            if (plain) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                graphics.setColor(0);
            } else {
                Menu.drawPanel(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 12285730, 10699793, 4);
                graphics.setColor(5578241);
            }

            graphics.drawRect(barX, Device.getHeight() - 8 >> 1, barLength, 8);
        }

        graphics.fillRect(barX + 2, (Device.getHeight() - 8 >> 1) + 2, barLength * percent / 100 - 4, 5);
        System.gc();
        drawReady = true;
    }

    public static final String getPasscode() {
        return passwordText;
    }

    /**
     * Returns accountType: 1 or 2 from the "vm" mode reply in state 29, 3 after a PIN is
     * confirmed, and 0 after a reset.
     */
    public static final int getCount() {
        return accountType;
    }

    /**
     * Removes fetched "td" cells from every board so they are fetched again; with discard true,
     * the whole board map goes too.
     */
    private static void clearTables(boolean discard) {
        if (tableMap != null) {
            Enumeration entries = tableMap.elements();

            while(entries.hasMoreElements()) {
                Hashtable entry;
                if ((entry = (Hashtable)entries.nextElement()).containsKey("td")) {
                    entry.remove("td");
                }
            }

            if (discard) {
                tableMap = null;
            }

        }
    }

    /**
     * Builds the chain for the current network state and starts it. Each helper appends one step,
     * and its index is also the position in ServiceRequest.serviceNames under which handleResponse
     * finds that step's reply.
     */
    private void refreshMenu() {
        pendingRequest = new ServiceRequest();
        switch (currentState) {
            case 20:
                // The sync sends the profile, then the points, then the hot-code query while
                // hotPending is set, and finally the account fetch read by applyLogin.
                requestProfile();
                requestSync();
                if (hotPending) {
                    sendWithToken(11, true);
                }

                requestProfileSave();
                break;
            case 21:
            case 22:
            case 23:
            case 28:
                // PIN login with the user name and PIN left in the layout's callbackArgs.
                requestPinLogin(layout.callbackArgs[0], layout.callbackArgs[1]);
                break;
            case 24:
                requestLogin();
                sendWithToken(12, false);
                break;
            case 25:
            case 26:
                requestSave();
                if (GameMenu.pendingName != null) {
                    requestPasscodeLogin(GameMenu.pendingName);
                } else {
                    requestPasscodeLogin(null);
                }
                break;
            case 27:
            case 40:
                sendWithToken(17, true);
                sendWithToken(12, false);
                break;
            case 29:
                requestPhoneCode(layout.callbackArgs[0]);
                break;
            case 30:
                sendWithToken(12, false);
                sendWithToken(3, true);
                requestProfileSave();
                break;
            case 31:
            case 34:
                requestPlayerCheck(layout.callbackArgs[0]);
                break;
            case 32:
                if (GameMenu.pendingName != null) {
                    requestPasscodeLogin(GameMenu.pendingName);
                } else {
                    requestPasscodeLogin(null);
                }
                break;
            case 33:
            case 41:
                requestProfileSave();
                break;
            case 35:
                requestPasscodeLogin(layout.callbackArgs[0]);
                break;
            case 36:
                requestLeaderboard();
                break;
            case 37:
                // Finds the board selected in the list through its position string, then asks for
                // every board of its group.
                Hashtable group = (Hashtable)tableMap.get(tableIndex.get(layout.callbackArgs[0]));
                requestTablesForGroup(((Integer)group.get("gid")).intValue());
                break;
            case 38:
                requestPin(layout.callbackArgs[0], layout.callbackArgs[1]);
                break;
            case 39:
                sendWithToken(16, true);
        }

        startRequest();
    }

    /**
     * Status 0 means success. Its reply is copied into serverData once, and the current state's
     * case stores what it needs and picks the next state. Any other status shows the request's
     * message through state 44, apart from the recoveries listed after the switch.
     */
    private void handleResponse(int status) {
        if (status == 0) {
            if (serverData == null && pendingRequest != null) {
                serverData = pendingRequest.getResult();
            }

            // States 24, 42 and 43 still read the request below, so it is kept there.
            if (currentState != 24 && currentState != 42 && currentState != 43) {
                pendingRequest = null;
            }

            Hashtable response;
            switch (currentState) {
                case 20:
                    profileDirty = true;
                    ++userCount;
                    profile.score += profile.getTotalPoints();
                    profile.pending = 0;
                    saveSession();
                    if (hotPending) {
                        // Each chained step's reply is stored under "/" followed by its service
                        // name.
                        response = (Hashtable)serverData.get("/" + ServiceRequest.serviceNames[11]);
                        hotPending = false;
                        hotEnabled = false;
                        String previousCode = hotCode;
                        hotCode = (String)response.get("hotc");
                        if (hotCode != null) {
                            hotLabel = (String)response.get("hclabel");
                            hotLink = (String)response.get("hclink");
                            hotEnabled = true;
                            // hotChanged is true only when a code arrives that differs from the
                            // one held before.
                            hotChanged = !hotCode.equals(previousCode);
                        }
                    }

                    applyLogin((Hashtable)serverData.get("/" + ServiceRequest.serviceNames[6]));
                    refreshData();
                    return;
                case 21:
                case 22:
                case 23:
                case 28:
                    if (serverData != null) {
                        token = (String)serverData.get("tok");
                        pendingUser = layout.callbackArgs[0];
                        passwordText = layout.callbackArgs[1];
                        accountType = 3;
                    }

                    userCount = 1;
                    setState(30);
                    return;
                case 24:
                    // A reply with "un" names an existing account. It is shown through state 44
                    // with code 200, which the confirm handler turns into a profile fetch; without
                    // "un", the profile is fetched at once.
                    token = (String)(response = (Hashtable)serverData.get("/" + ServiceRequest.serviceNames[0])).get("tok");
                    if (response.containsKey("un")) {
                        String userName = (String)response.get("un");
                        String message = Device.format(Device.getString(1191), new String[] {"" + userName});
                        pendingRequest.setStatus(8, 200);
                        pendingRequest.showMessage(1183, message);
                        profile.name = userName;
                        setState(44);
                    } else {
                        pendingRequest = null;
                        loadRankings();
                        setState(26);
                    }

                    saveSession();
                    return;
                case 25:
                case 26:
                    applyProfileData((Hashtable)serverData.get("/" + ServiceRequest.serviceNames[10]));
                    return;
                case 27:
                case 40:
                    // The remote profile's score and counts are merged now. pendingProfileMerge
                    // lets applyLogin in state 33 merge the avatar data too.
                    if (serverData != null) {
                        loadRankings();
                        response = (Hashtable)serverData.get("/" + ServiceRequest.serviceNames[17]);
                        ProgressState remote = new ProgressState(profile.name, profile.kind, false);
                        Hashtable remoteProfile = (Hashtable)response.get("prof");
                        remote.readFrom((Hashtable)remoteProfile.get("props"), (Vector)remoteProfile.get("inv"), true);
                        remote.world = session;
                        profile.syncScore(remote);
                        profile.mergeCounts(remote);
                        pendingProfileMerge = true;
                    }

                    setState(33);
                    return;
                case 29:
                    if (serverData != null) {
                        String mode;
                        // "ingame" gives account type 2 and screen 95; "outofband" gives type 1
                        // and screen 94. Any other mode changes neither.
                        if ((mode = getServerValue("vm").toString()).equals("ingame")) {
                            accountType = 2;
                            layout.nextScreen = 95;
                        } else if (mode.equals("outofband")) {
                            accountType = 1;
                            layout.nextScreen = 94;
                        }

                        saveSession();
                    }

                    setState(3);
                    return;
                case 30:
                    if (serverData != null) {
                        loadRankings();
                        response = (Hashtable)serverData.get("/" + ServiceRequest.serviceNames[3]);
                        Hashtable remoteProfile = (Hashtable)response.get("prof");
                        Hashtable props = (Hashtable)remoteProfile.get("props");
                        Vector inventory = (Vector)remoteProfile.get("inv");
                        profile.readFrom(props, inventory, true);
                        profile.setActive(true);
                        if (pendingUser != null) {
                            profile.name = pendingUser;
                            pendingUser = null;
                        }
                    }

                    applyLogin((Hashtable)serverData.get("/" + ServiceRequest.serviceNames[6]));
                    refreshData();
                    return;
                case 31:
                    return;
                case 32:
                case 35:
                    applyProfileData(serverData);
                    return;
                case 33:
                case 41:
                    applyLogin(serverData);
                    if (firstLaunch && !returnToMenu) {
                        setState(20);
                        firstLaunch = false;
                        return;
                    }

                    refreshData();
                    return;
                case 34:
                    if (serverData != null) {
                        cafeId = (Integer)getServerValue("cafeid");
                        session.passcode = getServerValue("passcode").toString();
                    }

                    applyLogin(serverData);
                    refreshData();
                    return;
                case 36:
                    // Builds the board map from the "lb" list. A board named "abc" at position 0
                    // is stored under "ABC", with "0" mapped to "ABC". A missing list leaves both
                    // maps empty.
                    if (serverData != null) {
                        Vector boards = (Vector)getServerValue("lb");
                        tableMap = new Hashtable();
                        tableIndex = new Hashtable();
                        if (boards != null) {
                            for(int i = 0; i < boards.size(); ++i) {
                                Hashtable board = (Hashtable)boards.elementAt(i);
                                Hashtable entry;
                                (entry = new Hashtable()).put("nm", board.get("nm"));
                                entry.put("tl", board.get("tl"));
                                entry.put("gid", board.get("gid"));
                                String key = ((String)board.get("nm")).toUpperCase();
                                tableMap.put(key, entry);
                                tableIndex.put("" + i, key);
                            }
                        }
                    }

                    layout.buildScoreMenu(tableMap, tableIndex);
                    setState(3);
                    layout.nextScreen = 91;
                    return;
                case 37:
                    if (serverData != null) {
                        applyTables();
                        return;
                    }
                    break;
                case 38:
                    accountType = 3;
                    passwordText = layout.callbackArgs[1];
                    saveSession();
                    setState(3);
                    layout.buildResultMenu();
                    layout.nextScreen = 82;
                    return;
                case 39:
                    if (serverData != null) {
                        if ((Boolean)getServerValue("val")) {
                            accountType = 3;
                            layout.nextScreen = 1001;
                            passwordText = getServerValue("pin").toString();
                            saveSession();
                        } else {
                            layout.nextScreen = 98;
                        }
                    }

                    setState(3);
                    layout.buildResultMenu();
                    layout.nextScreen = 82;
                    return;
                case 42:
                case 43:
                    // Return code 0 opens screen 1003, 1 stores the returned name and PIN and logs
                    // in through state 28, 2 ends the sequence, and any other code shows the
                    // message.
                    if (pendingRequest.returnCode == 0) {
                        setState(3);
                        layout.nextScreen = 1003;
                    } else if (pendingRequest.returnCode == 1) {
                        layout.callbackArgs[0] = getServerValue("un").toString();
                        layout.callbackArgs[1] = getServerValue("pin").toString();
                        firstLaunch = false;
                        profile.name = layout.callbackArgs[0];
                        passwordText = layout.callbackArgs[1];
                        saveSession();
                        GameMenu.bonusReady = false;
                        setState(28);
                    } else if (pendingRequest.returnCode == 2) {
                        refreshData();
                    } else {
                        setState(44);
                    }

                    ServiceRequest.baseUrl = null;
                    pendingRequest = null;
                    break;
                default:
                    break;
            }

            return;
        }

        // setState only queues 44, so currentState below is still the state whose request failed,
        // and a later setState in these branches replaces the 44.
        setState(44);
        if (currentState == 20) {
            // A sync rejected with code 11 resets the user count and sets returnToMenu, so the
            // next menu choices go through state 40.
            if (pendingRequest.returnCode == 11) {
                userCount = 1;
                returnToMenu = true;
                saveSession();
                pendingRequest = null;
                return;
            }

            ++userCount;
            saveSession();
            return;
        }

        // Status 8 on a table fetch is treated as success: the reply is read anyway and the tables
        // applied.
        if (currentState == 37 && status == 8) {
            pendingRequest.setStatus(0, 0);
            serverData = pendingRequest.getResult();
            applyTables();
            pendingRequest = null;
            return;
        }

        if (currentState == 38 && (pendingRequest.returnCode == 100 || pendingRequest.returnCode == 102)) {
            pendingRequest.setStatus(8, 102);
            pendingRequest.showMessage(1222, Device.getString(1236));
            return;
        }

        if (currentState == 30 && status == 8) {
            // Code 1950 on a sync restarts with a fresh account when the session is owned, sends
            // an inactive profile to menu screen 16, and otherwise fetches the profile through
            // state 26.
            if (pendingRequest.returnCode == 1950) {
                if (session.isOwned()) {
                    resumeFlag = true;
                    setState(4);
                    session = null;
                } else if (!profile.isActive()) {
                    setState(3);
                    layout.nextScreen = 16;
                } else {
                    pendingUser = null;
                    setState(26);
                }

                pendingRequest = null;
                return;
            }

            if (pendingRequest.returnCode == 1208) {
                pendingRequest.setStatus(0, 0);
                setState(32);
                GameMenu.pendingName = null;
                returnToMenu = false;
                firstLaunch = false;
                pendingRequest = null;
                return;
            }
        } else if (currentState == 40 && status == 8) {
            if (pendingRequest.returnCode == 1950) {
                resumeFlag = true;
                setState(4);
                session = null;
                pendingRequest = null;
                return;
            }
        } else if (currentState == 32 && status == 8) {
            if (GameMenu.pendingName != null && (pendingRequest.returnCode == 1205 || pendingRequest.returnCode == 1204)) {
                GameMenu.pendingName = null;
                GameMenu.bonusReady = true;
                returnToMenu = false;
                return;
            }
        } else if (currentState == 33 && pendingRequest.returnCode == 1208) {
            setState(32);
            returnToMenu = false;
            firstLaunch = false;
            pendingRequest = null;
        }
    }

    /**
     * Converts each returned table from its column layout into a row grid stored as the board's
     * "td". Row 0 holds the headers, and the following rows hold the values from String[] (type
     * 12) or Integer[] (type 8) columns; other types leave their cells null. Then the detail
     * screen 92 opens for the selected board.
     */
    private void applyTables() {
        Hashtable tables;
        if ((tables = (Hashtable)getServerValue("tables")) != null) {
            Enumeration tableNames = tables.keys();
            while (tableNames.hasMoreElements()) {
                String tableName = (String)tableNames.nextElement();
                Hashtable entry = (Hashtable)tableMap.get(tableName.toUpperCase());
                Hashtable table = (Hashtable)tables.get(tableName);
                int cols = (Integer)table.get("cols");
                int rows = (Integer)table.get("rows");
                Vector columns = (Vector)table.get("table");
                // One extra row for the headers: 2 data rows and 3 columns give a 3 by 3 grid.
                String[][] cells = new String[rows + 1][cols];

                for(int col = 0; col < cols; ++col) {
                    Hashtable column = (Hashtable)columns.elementAt(col);
                    Enumeration headers = column.keys();
                    while (headers.hasMoreElements()) {
                        String header = (String)headers.nextElement();
                        cells[0][col] = header;
                        Object values = column.get(header);
                        byte type = ServiceWorker.typeCode(values);
                        if (type == 12) {
                            String[] texts = (String[])values;

                            for(int row = 0; row < rows; ++row) {
                                cells[row + 1][col] = texts[row];
                            }

                            continue;
                        }

                        if (type == 8) {
                            Integer[] numbers = (Integer[])values;

                            for(int row = 0; row < rows; ++row) {
                                cells[row + 1][col] = "" + numbers[row];
                            }
                        }
                    }
                }

                entry.put("td", cells);
            }
        }

        layout.buildDetailMenu(tableMap, (String)tableIndex.get(layout.callbackArgs[0]));
        setState(3);
        layout.nextScreen = 92;
    }

    /**
     * Stores "cafeid" when data is present, then applies the account and ends the sequence.
     */
    private void applyProfileData(Hashtable data) {
        GameMenu.pendingName = null;
        if (data != null) {
            cafeId = (Integer)data.get("cafeid");
        }

        applyLogin(data);
        refreshData();
    }

    /**
     * Replaces tableRows with the reply's "tro" list. Each entry's "tag" maps to its "name" and
     * its "desc" parsed as an integer kind. Without a list, the current table is kept.
     */
    private static void loadRankings() {
        Hashtable response = (Hashtable)serverData.get("/" + ServiceRequest.serviceNames[12]);
        Vector trophies;
        if ((trophies = (Vector)response.get("tro")) != null) {
            tableRows = new Hashtable();

            for(int i = 0; i < trophies.size(); ++i) {
                Hashtable trophy = (Hashtable)trophies.elementAt(i);
                Integer tag = (Integer)trophy.get("tag");
                String name = (String)trophy.get("name");
                Integer kind = new Integer(Integer.parseInt((String)trophy.get("desc")));
                Vector row;
                (row = new Vector()).addElement(name);
                row.addElement(kind);
                tableRows.put(tag, row);
            }
        }

    }

}
