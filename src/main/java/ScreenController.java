/**
 * Turns pointer events into simulated key presses for GameState and lays out the touch targets of
 * each game screen. pressAt, holdAt and releaseAt only record the point and a pointer mode (2, 1
 * or 0) and notify Renderer; update, called once per frame, does the work. It sends the releases
 * queued in the previous frame, detects a change of screen, sub-state or fullscreen mode, rebuilds
 * the current screen's buttons, tiles and hit regions, then tests the point against the buttons,
 * the tiles and the regions in that order. A hit ends in pressKey, usually paired with queueKey so
 * the next update sends the release, or in a direct write to GameState selection fields. On the
 * board screen it also walks the game's position towards a tapped cell, one key per position
 * change.
 */
final class ScreenController implements ButtonCallback {
    /**
     * Set only by the constructor, so it holds the GameState passed to the first getInstance call;
     * pressKey and releaseKey forward every simulated key to it.
     */
    private static GameState gameState;
    /**
     * Created by the first getInstance call and returned unchanged after that.
     */
    private static ScreenController instance;
    /**
     * Last pointer position; resetTouch and the constructor park it at -9999 so it lies outside
     * every rectangle the layouts place, all of which start at zero or above.
     */
    private int cursorX;
    private int cursorY;
    /**
     * 2 after pressAt, 1 after holdAt, 0 after releaseAt and -1 when idle; every poll ignores the
     * point at -1, and dispatchTouch, updateHitRegions and the release loop in update drop it back
     * to -1 after a key is sent, so one event fires once.
     */
    private int pointerMode;
    // Per button: {x, y, width, height, key code, state (0 hidden, 1 shown, 2 held), action type}
    private static int[][] buttons = {{-1, -1, -1, -1, 48, 0, 0}, {-1, -1, -1, -1, 49, 0, 0}, {-1, -1, -1, -1, 50, 0, 0},
            {-1, -1, -1, -1, 51, 0, 0}, {-1, -1, -1, -1, 52, 0, 0}, {-1, -1, -1, -1, 53, 0, 0},
            {-1, -1, -1, -1, 54, 0, 0}, {-1, -1, -1, -1, 55, 0, 0}, {-1, -1, -1, -1, 56, 0, 0},
            {-1, -1, -1, -1, 57, 0, 0}, {-1, -1, -1, -1, 35, 0, 0}, {-1, -1, -1, -1, 42, 0, 0},
            {-1, -1, -1, -1, -6, 0, 0}, {-1, -1, -1, -1, -7, 0, 0}};
    /**
     * Counts taps on hit region 0 of screen 7; update adds one for each such tap.
     */
    public static int comboCount = 0;
    private int lastDifficulty;
    /**
     * Tile index under the pointer on screen 15 as findRegion returns it, or -1 when no tile is
     * hit or the pointer is idle.
     */
    public static int hoveredButton = -1;
    private boolean btnFullscreen;
    private int lastBoardLayout;
    /**
     * One flag per board layout 0 to 4; each rebuild of the board screen clears all five and sets
     * only the entry for the current GameState.boardLayout.
     */
    public static boolean[] activeLayouts = {false, false, false, false, false};
    /**
     * True while board taps are accepted; a tap on a cell other than the current position clears
     * it, and the walk sets it again one position change after reaching its target. Every board
     * rebuild also sets it.
     */
    public boolean canInteract;
    /**
     * The cell the walk assumes the game is on; a tap sets it from GameState.boardPosition and
     * each simulated step moves it to the cell that step's key is expected to reach.
     */
    private int lastAnimationState;
    /**
     * Region id of the tapped board cell the walk heads for.
     */
    private int targetAnimationState;
    /**
     * Allows the walk to send one step; it is cleared after each step and set again when
     * GameState.boardPosition changes, so the walk waits for the game to react to each key before
     * sending the next.
     */
    private boolean moveQueued;
    /**
     * Last GameState.boardPosition the walk has seen; the constructor's -2 keeps the position
     * check off until the first board tap sets it.
     */
    private int currentAnimationState;
    /**
     * Counts step passes made after the walk already stood on its target; at 1 the next pass ends
     * the walk.
     */
    private int moveRepeatCount;
    /**
     * The fullscreen flag as last seen by the screen-25 poll; a mismatch with
     * GameState.fullscreenMode requests a rebuild through markDirty.
     */
    private static boolean menuFullscreenMode = GameState.fullscreenMode;
    /**
     * selectedIndex as of the last layoutDifficulty run; -1 until then, which keeps
     * pollLevelSelect from requesting a rebuild before the first layout exists.
     */
    private static int lastGridState = -1;
    /**
     * Public flag raised by pressKey and releaseKey before each key is forwarded, and around
     * GameState.onScreenChanged; only the screen-change path in update lowers it again.
     */
    public static boolean keyFromTouch = false;
    /**
     * Screen id and screen-25 sub-state the current layout was built for; both start at -1 so the
     * first update sees a change unless GameState reports -1 too.
     */
    private int currentScreenId;
    private int currentSubState;
    private int lastScreenId;
    /**
     * True only during the update in which a change of screen, sub-state or fullscreen mode was
     * detected.
     */
    private boolean screenDirty;
    /**
     * One flag per button row, set by queueKey; the next update sends the release for each set
     * flag, so a simulated press lasts until the following frame.
     */
    private boolean[] buttonPressed;
    /**
     * Polling is skipped while this is zero or more; resetTouch sets it to -1 and every update
     * without a change lowers it by one, so the constructor's 0 becomes -1 on the first clean
     * update.
     */
    private int inputDelayFrames;
    /**
     * Number of mode-1 tile hits findRegion swallows, one per polled frame, before a tile may send
     * its key; setSkipTaps sets it when a list screen is built and resetTouch zeroes it.
     */
    public int skipTaps;
    /**
     * Set by findRegion while a mode-1 pointer is over a tile; cleared when a tile sends its key,
     * when no tile is hit and by setSkipTaps.
     */
    public boolean pointerPressed;
    /**
     * Set by findRegion when a tile tap sent a key or hit a locked entry; screens 20, 15 and 23
     * consume it by re-arming two swallowed taps.
     */
    private boolean tapHandled;
    /**
     * Set by markDirty; the current screen's case rebuilds its layout on the next update and
     * clears it, without the full reset a screen change performs.
     */
    private boolean backgroundStateChanged;
    /**
     * Fullscreen flag used by the change check in update; a mismatch with GameState.fullscreenMode
     * makes that update a screen change.
     */
    private static boolean screenFullscreenMode = GameState.fullscreenMode;
    /**
     * Number of five-int tile records in use in tileData; clearDrawQueue empties the list by
     * zeroing it.
     */
    private int tileCount;
    // Per tile: {x, y, width, height, key code}
    private int[] tileData;
    // Per region: {id, x, y, width, height, flags (1 and 2 active, 4 highlighted)}
    private int[] regions;
    /**
     * Number of six-int records in use in regions; addHitRegion never lets it pass 40.
     */
    private int regionCount;
    /**
     * Pointer mode of the last updateHitRegions pass; -9999 at start so the first idle pass clears
     * highlights, while later idle passes in a row skip that work.
     */
    private int lastPointerType;
    /**
     * Region id hit by the last mode-1 pass of updateHitRegions, or -1 before any.
     */
    private int selectedOnPointerDown;
    /**
     * Region id under the last mode-2 pass; a mode-1 tap also copies the tapped id here. -1 before
     * either.
     */
    private int selectedOnPointerUp;
    /**
     * Set by updateHitRegions for a mode-1 hit on an active region and read by the screen case
     * later in the same update.
     */
    private boolean tapped;
    /**
     * Set by updateHitRegions when a mode-2 point lies inside a region; read the same way as
     * tapped.
     */
    private boolean dragged;
    /**
     * Soft key flags written by setSoftKeys and turned into buttons 12 and 13 by layoutSoftKeys.
     */
    private boolean leftSoftKeyEnabled;
    private boolean rightSoftKeyEnabled;
    private boolean leftSoftKeyPressed;

    /**
     * Screen 25's buttons, chosen by GameState.menuSubState: button 7 always takes the 40 by 40
     * square at (200, 0), button 5 usually covers most of the area, and buttons 4 and 6 appear for
     * some sub-states. Cases that return set their own soft keys; all others, including unlisted
     * sub-states, fall through to enabling both.
     */
    private void layoutGame() {
        ScreenController.setButton(7, 200, 0, 40, 40, 0);
        switch (GameState.menuSubState) {
            case 0: {
                // setButton gives action 0, so button 5 holds key 53 while the pointer stays on
                // it; a point such as (210, 10) lies in both buttons but reaches button 7 first,
                // since dispatchTouch checks higher rows first.
                ScreenController.setButton(5, 0, 0, 240, 400, 0);
                this.setSoftKeys(true, false);
                // Returning skips the closing setSoftKeys(true, true), leaving only the left soft
                // key.
                return;
            }
            case 7: {
                ScreenController.setButton(5, 0, 270, 240, 162, 0);
                this.setSoftKeys(false, true);
                return;
            }
            case 8: {
                // In fullscreen the side buttons are hidden and button 5 takes the whole 240 by
                // 432 area instead.
                if (GameState.fullscreenMode) {
                    this.resetButton(4);
                    this.resetButton(6);
                    ScreenController.setButton(5, 0, 0, 240, 432, 0);
                    break;
                }
                // Otherwise two 70 by 70 action-0 buttons sit at the left and right edges from y
                // 280, and button 5 is left as it was.
                ScreenController.setButton(4, 0, 280, 70, 70, 0);
                ScreenController.setButton(6, 170, 280, 70, 70, 0);
                break;
            }
            case 5: {
                if (GameState.fullscreenMode) {
                    this.resetButton(4);
                    this.resetButton(6);
                    ScreenController.setButton(5, 0, 0, 240, 432, 0);
                    break;
                }
                // Side buttons keep action 0 and are held while touched, while showButton gives
                // button 5 action 1, so it sends key 53 once per mode-1 event.
                ScreenController.setButton(4, 0, 302, 100, 50, 0);
                ScreenController.setButton(6, 140, 302, 100, 50, 0);
                this.showButton(5, 70, 352, 100, 80, true);
                break;
            }
            case 12: 
            case 30: {
                ScreenController.setButton(5, 0, 0, 240, 400, 0);
                break;
            }
            case 10: {
                ScreenController.setButton(5, 0, 0, 240, 400, 0);
                break;
            }
            case 20: {
                // Both buttons are placed through showButton and so fire once per mode-1 event
                // instead of being held.
                this.showButton(4, 45, 78, 58, 55, true);
                this.showButton(6, 170, 78, 54, 55, true);
                break;
            }
            case 4: {
                // Only fullscreen adds the full-area button; both soft keys are enabled either
                // way.
                if (GameState.fullscreenMode) {
                    ScreenController.setButton(5, 0, 0, 240, 432, 0);
                }
                this.setSoftKeys(true, true);
                return;
            }
            case 6: {
                // Both branches place the same full-area button; only the soft keys differ, left
                // only in fullscreen and both otherwise.
                if (GameState.fullscreenMode) {
                    ScreenController.setButton(5, 0, 0, 240, 432, 0);
                    this.setSoftKeys(true, false);
                    return;
                }
                ScreenController.setButton(5, 0, 0, 240, 432, 0);
                break;
            }
        }
        this.setSoftKeys(true, true);
    }

    /**
     * Screen 0: three tall action-1 strips for buttons 4, 5 and 6 spanning y 0 to 320, plus
     * buttons 2 and 8 stacked at x 50. Because hitButton counts both edges, x 168 falls in button
     * 4 and x 169 in button 5, so the strips meet without overlapping.
     */
    private void layoutSetup() {
        this.showButton(4, 138, 0, 30, 320, true);
        this.showButton(5, 169, 0, 40, 320, true);
        this.showButton(6, 210, 0, 30, 320, true);
        this.showButton(2, 50, 20, 46, 46, true);
        this.showButton(8, 50, 267, 46, 46, true);
        this.setSoftKeys(true, true);
    }

    /**
     * Screen 0 polls the buttons only.
     */
    private void pollMainMenu() {
        this.dispatchTouch(this.cursorX, this.cursorY);
    }

    /**
     * Screen 4: one action-0 button 5 over the whole 240 by 432 area, so key 53 stays held while
     * the pointer is down anywhere. No setSoftKeys call here, so both soft keys stay off after a
     * screen change.
     */
    private void layoutFullscreen() {
        ScreenController.setButton(5, 0, 0, 240, 432, 0);
    }

    /**
     * Screen 4's poll; like pollMainMenu it tests the buttons only.
     */
    private void pollCharacterPick() {
        this.dispatchTouch(this.cursorX, this.cursorY);
    }

    /**
     * Screen 26: hides buttons 0 to 11, puts action-0 buttons 2 and 8 as 50 by 50 squares at the
     * top and bottom of the left edge, and enables only the right soft key.
     */
    private void layoutConfirm() {
        this.resetButtonsExceptLast();
        ScreenController.setButton(2, 0, 0, 50, 50, 0);
        ScreenController.setButton(8, 0, 382, 50, 50, 0);
        this.setSoftKeys(false, true);
    }

    /**
     * Screen 26's poll, buttons only.
     */
    private void pollHelp() {
        this.dispatchTouch(this.cursorX, this.cursorY);
    }

    /**
     * Screen 27: right soft key only, with action-1 buttons 4 and 6 side by side at y 279.
     */
    private void layoutDialog() {
        this.setSoftKeys(false, true);
        this.showButton(4, 38, 279, 50, 45, true);
        this.showButton(6, 151, 279, 50, 45, true);
    }

    /**
     * Screen 27's poll, buttons only.
     */
    private void pollResults() {
        this.dispatchTouch(this.cursorX, this.cursorY);
    }

    /**
     * Puts action-0 buttons 4 and 6 on the row of the selected entry, 45 pixels apart per index (y
     * 140, 185 and 230 for 0, 1 and 2), and stores the index in lastGridState so pollLevelSelect
     * can spot a change. Indexes above 2 leave the buttons as they were.
     */
    private void layoutDifficulty() {
        this.setSoftKeys(true, true);
        ScreenController.lastGridState = GameState.selectedIndex;
        if (GameState.selectedIndex == 0) {
            ScreenController.setButton(4, 105, 140, 40, 50, 0);
            ScreenController.setButton(6, 190, 140, 55, 50, 0);
        } else if (GameState.selectedIndex == 1) {
            ScreenController.setButton(4, 105, 185, 40, 50, 0);
            ScreenController.setButton(6, 190, 185, 55, 50, 0);
        } else if (GameState.selectedIndex == 2) {
            ScreenController.setButton(4, 105, 230, 40, 50, 0);
            ScreenController.setButton(6, 190, 230, 50, 50, 0);
        }
    }

    /**
     * Three 105 by 35 tiles at x 0 and y 145, 190 and 235, so tile k lies on the row
     * layoutDifficulty uses for selectedIndex k.
     */
    private void layoutLevelSelect() {
        this.queueSprite(0, 145, 105, 35, 53);
        this.queueSprite(0, 190, 105, 35, 53);
        this.queueSprite(0, 235, 105, 35, 53);
    }

    /**
     * Requests a rebuild when the selection moved since layoutDifficulty ran, so buttons 4 and 6
     * follow the selected row, then tests buttons and tiles. On screen 14 findRegion selects only
     * on mode 0 or 2 and sends no key on mode 1.
     */
    private void pollLevelSelect() {
        if (GameState.selectedIndex != ScreenController.lastGridState && ScreenController.lastGridState != -1) {
            this.markDirty();
        }
        this.dispatchTouch(this.cursorX, this.cursorY);
        this.findRegion(this.cursorX, this.cursorY);
    }

    /**
     * Screen 16: both soft keys, plus action-1 buttons 2 and 8 at x 143, one at y 70 and one at y
     * 318.
     */
    private void layoutResume() {
        this.setSoftKeys(true, true);
        this.showButton(2, 143, 70, 46, 38, true);
        this.showButton(8, 143, 318, 46, 38, true);
    }

    /**
     * Screen 16's poll, buttons only.
     */
    private void pollOptions() {
        this.dispatchTouch(this.cursorX, this.cursorY);
    }

    /**
     * Screen 6 sets only the soft key flags, left key only, and places no other buttons.
     */
    private void layoutLoading() {
        this.setSoftKeys(true, false);
    }

    /**
     * Screen 6's poll, buttons only.
     */
    private void pollAbout() {
        this.dispatchTouch(this.cursorX, this.cursorY);
    }

    /**
     * Records the point with pointer mode 2 and notifies Renderer; keys are sent later, when
     * update polls the point.
     */
    final void pressAt(int x, int y) {
        int[] pts = ScreenController.makePoint(x, y);
        this.cursorX = pts[0];
        this.cursorY = pts[1];
        this.pointerMode = 2;
        Renderer.onPress(this.cursorX, this.cursorY);
    }

    /**
     * Same as pressAt with mode 1, the mode on which action-0 buttons release, and action-1
     * buttons, tiles and regions fire.
     */
    final void holdAt(int x, int y) {
        int[] pts = ScreenController.makePoint(x, y);
        this.cursorX = pts[0];
        this.cursorY = pts[1];
        this.pointerMode = 1;
        Renderer.onHold(this.cursorX, this.cursorY);
    }

    /**
     * Same with mode 0, which dispatchTouch and findRegion treat like mode 2.
     */
    final void releaseAt(int x, int y) {
        int[] pts = ScreenController.makePoint(x, y);
        this.cursorX = pts[0];
        this.cursorY = pts[1];
        this.pointerMode = 0;
        Renderer.onRelease(this.cursorX, this.cursorY);
    }

    /**
     * Raises keyFromTouch before forwarding the press; callers that also call queueKey get the
     * matching release on the next update.
     */
    private static void pressKey(int key) {
        keyFromTouch = true;
        gameState.keyPressed(key);
    }

    /**
     * Raises keyFromTouch before forwarding the release.
     */
    private static void releaseKey(int key) {
        keyFromTouch = true;
        gameState.keyReleased(key);
    }

    /**
     * Packs the point into a two-int array unchanged; the three pointer methods read it straight
     * back.
     */
    private static int[] makePoint(int x, int y) {
        int[] r = new int[]{x, y};
        return r;
    }

    /**
     * Sets how many mode-1 tile hits findRegion swallows before one may fire; with 2, the third
     * polled mode-1 frame over a tile is the first to send a key.
     */
    private void setSkipTaps(int count) {
        this.pointerPressed = false;
        this.skipTaps = count;
    }

    /**
     * Ends the current pointer event: parks the point off-screen, sets mode -1 so every poll
     * ignores it until the next pointer call, sets inputDelayFrames to -1 so polling may run, and
     * drops pending swallowed taps.
     */
    private void resetTouch() {
        this.cursorX = -9999;
        this.cursorY = -9999;
        this.pointerMode = -1;
        this.inputDelayFrames = -1;
        this.skipTaps = 0;
    }

    /**
     * Per-frame driver. The order is fixed: queued releases, change detection and reset, the
     * current screen's rebuild, then polling buttons before tiles before regions. Each screen case
     * rebuilds on a change or a markDirty request, skips polling while inputDelayFrames is zero or
     * more, and clears tapped and dragged before leaving.
     */
    public final void update() {
        boolean screenChanged;
        int screenId;
        int subState;
        // Releases every key queueKey marked during the previous update and idles the pointer, so
        // the event that sent the key is not polled again.
        for (int i = 0; i < 14; ++i) {
            if (!this.buttonPressed[i]) continue;
            ScreenController.releaseKey(buttons[i][4]);
            this.pointerMode = -1;
            this.buttonPressed[i] = false;
        }
        screenChanged = false;
        screenId = GameState.currentScreen;
        // The sub-state only counts on screen 25, so menuSubState changes elsewhere do not force a
        // rebuild.
        subState = GameState.currentScreen == 25 ? GameState.menuSubState : -1;
        if (screenId != this.currentScreenId) {
            this.currentScreenId = screenId;
            screenChanged = true;
        }
        if (subState != this.currentSubState) {
            this.currentSubState = subState;
            screenChanged = true;
        }
        // lastScreenId is reset to -1 here; any other value it holds forces one rebuild.
        if (-1 != this.lastScreenId) {
            this.lastScreenId = -1;
            screenChanged = true;
        }
        if (ScreenController.screenFullscreenMode != GameState.fullscreenMode) {
            ScreenController.screenFullscreenMode = GameState.fullscreenMode;
            screenChanged = true;
        }
        this.screenDirty = screenChanged;
        // A change wipes pointer state, tiles, regions, soft key flags and every button state.
        // Buttons are hidden after GameState.onScreenChanged returns, so the screen case below
        // must show every button it needs.
        if (this.screenDirty) {
            this.resetTouch();
            this.clearDrawQueue();
            this.clearRegions();
            keyFromTouch = true;
            GameState.onScreenChanged();
            keyFromTouch = false;
            this.setSoftKeys(false, false);
            this.resetAllButtons();
        } else {
            // Only frames without a change count the delay down.
            --this.inputDelayFrames;
        }
        switch (this.currentScreenId) {
            case 0: {
                // screenDirty covers a change seen above; backgroundStateChanged covers a
                // markDirty request, which rebuilds without hiding buttons or clearing tiles and
                // regions first.
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.layoutSetup();
                    this.layoutSoftKeys();
                }
                // After resetTouch or one clean frame the counter is -1 or lower, so polling
                // normally runs; it is skipped only while the counter is zero or more.
                if (this.inputDelayFrames >= 0) break;
                this.pollMainMenu();
                // tapped and dragged are cleared at the end of every case because updateHitRegions
                // returns without touching them when no regions exist.
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 25: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.layoutGame();
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                // menuFullscreenMode keeps its own copy of the flag; after a toggle both the
                // change check in update and this test react, the latter as a markDirty rebuild on
                // the next update.
                if (ScreenController.menuFullscreenMode != GameState.fullscreenMode) {
                    this.markDirty();
                    ScreenController.menuFullscreenMode = GameState.fullscreenMode;
                }
                this.dispatchTouch(this.cursorX, this.cursorY);
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 20: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.setSoftKeys(false, true);
                    // Two mode-1 tile hits are swallowed after the list is built.
                    this.setSkipTaps(2);
                    if (GameState.extendedMenu) {
                        // A vertical list of 170 by 40 tiles at x 33, six with extendedMenu and
                        // five without, starting at y 48 and 48 apart (48, 96, 144 and so on).
                        this.queueRow(6, 33, 48, 170, 40, 0, 48, 53);
                    } else {
                        this.queueRow(5, 33, 48, 170, 40, 0, 48, 53);
                    }
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.dispatchTouch(this.cursorX, this.cursorY);
                this.findRegion(this.cursorX, this.cursorY);
                // After a tile sent a key, two more hits are swallowed before the next one fires.
                if (this.tapHandled) {
                    this.setSkipTaps(2);
                    this.tapHandled = false;
                }
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 13: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.setSoftKeys(false, true);
                    this.setSkipTaps(2);
                    // Four tiles in a column at x 116, starting at y 141, 210, 257 and 305; the
                    // first is 60 high and the others 38.
                    this.queueSprite(116, 141, 118, 60, 53);
                    this.queueSprite(116, 210, 118, 38, 53);
                    this.queueSprite(116, 257, 118, 38, 53);
                    this.queueSprite(116, 305, 118, 38, 53);
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.dispatchTouch(this.cursorX, this.cursorY);
                this.findRegion(this.cursorX, this.cursorY);
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 18: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.setSoftKeys(true, true);
                    // Buttons 4 and 6 sit on the row of the selected entry; alternateLayout
                    // changes the row heights, and indexes above 5 leave the buttons where they
                    // were.
                    if (GameState.alternateLayout) {
                        if (GameState.selectedIndex == 0) {
                            ScreenController.setButton(4, 0, 95, 35, 53, 0);
                            ScreenController.setButton(6, 98, 95, 45, 53, 0);
                        } else if (GameState.selectedIndex == 1) {
                            ScreenController.setButton(4, 0, 157, 35, 53, 0);
                            ScreenController.setButton(6, 98, 157, 45, 53, 0);
                        } else if (GameState.selectedIndex == 2) {
                            ScreenController.setButton(4, 0, 177, 35, 53, 0);
                            ScreenController.setButton(6, 98, 177, 45, 53, 0);
                        } else if (GameState.selectedIndex == 3) {
                            ScreenController.setButton(4, 0, 170, 35, 53, 0);
                            ScreenController.setButton(6, 98, 170, 45, 53, 0);
                        } else if (GameState.selectedIndex == 4) {
                            ScreenController.setButton(4, 0, 226, 35, 53, 0);
                            ScreenController.setButton(6, 98, 226, 45, 53, 0);
                        } else if (GameState.selectedIndex == 5) {
                            ScreenController.setButton(4, 0, 299, 35, 53, 0);
                            ScreenController.setButton(6, 98, 299, 45, 53, 0);
                        }
                    } else if (GameState.selectedIndex == 0) {
                        ScreenController.setButton(4, 0, 94, 35, 53, 0);
                        ScreenController.setButton(6, 98, 94, 45, 53, 0);
                    } else if (GameState.selectedIndex == 3) {
                        ScreenController.setButton(4, 0, 208, 35, 53, 0);
                        ScreenController.setButton(6, 98, 208, 45, 53, 0);
                    } else if (GameState.selectedIndex == 1) {
                        ScreenController.setButton(4, 0, 175, 35, 53, 0);
                        ScreenController.setButton(6, 98, 175, 45, 53, 0);
                    } else if (GameState.selectedIndex == 2) {
                        ScreenController.setButton(4, 0, 167, 35, 53, 0);
                        ScreenController.setButton(6, 98, 167, 45, 53, 0);
                    } else if (GameState.selectedIndex == 4) {
                        ScreenController.setButton(4, 0, 228, 35, 53, 0);
                        ScreenController.setButton(6, 98, 228, 45, 53, 0);
                    } else if (GameState.selectedIndex == 5) {
                        ScreenController.setButton(4, 0, 300, 35, 53, 0);
                        ScreenController.setButton(6, 98, 300, 45, 53, 0);
                    }
                    // Hit region ids equal entry indexes, so a tap or drag below maps straight to
                    // selectedIndex.
                    this.showButton(2, 153, 32, 65, 60, true);
                    this.showButton(8, 153, 350, 65, 60, true);
                    if (GameState.alternateLayout) {
                        // Ids 0, 4 and 5 keep the same rectangles in both lists; only ids 1 to 3
                        // move.
                        this.addHitRegion(0, 155, 93, 67, 64);
                        this.addHitRegion(1, 130, 160, 30, 40);
                        this.addHitRegion(2, 210, 180, 30, 40);
                        this.addHitRegion(3, 170, 170, 40, 40);
                        this.addHitRegion(4, 160, 230, 70, 45);
                        this.addHitRegion(5, 150, 310, 90, 30);
                    } else {
                        this.addHitRegion(0, 155, 93, 67, 64);
                        this.addHitRegion(1, 210, 180, 30, 40);
                        this.addHitRegion(2, 170, 170, 40, 40);
                        this.addHitRegion(3, 156, 212, 30, 40);
                        this.addHitRegion(4, 160, 230, 70, 45);
                        this.addHitRegion(5, 150, 310, 90, 30);
                    }
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                // A rebuild every polled frame keeps buttons 4 and 6 on the current selection;
                // addHitRegion overwrites records that already hold an id, so the repeated build
                // does not grow the region list.
                this.markDirty();
                this.dispatchTouch(this.cursorX, this.cursorY);
                this.updateHitRegions(this.cursorX, this.cursorY);
                if (this.tapped) {
                    // A tap selects the tapped region's entry; a drag below selects the region
                    // under the pointer.
                    if (this.selectedOnPointerDown != -1) {
                        GameState.selectedIndex = this.selectedOnPointerDown;
                    }
                    this.tapped = false;
                }
                if (!this.dragged) break;
                if (this.selectedOnPointerUp != -1) {
                    GameState.selectedIndex = this.selectedOnPointerUp;
                }
                this.dragged = false;
                break;
            }
            case 22: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.setSoftKeys(false, true);
                    this.setSkipTaps(2);
                    // GameState.optionCount tiles 50 apart; the list starts at y 98 instead of 66
                    // when messageType is non-zero.
                    if (GameState.messageType != 0) {
                        this.queueRow(GameState.optionCount, 35, 98, 170, 40, 0, 50, 53);
                    } else {
                        this.queueRow(GameState.optionCount, 35, 66, 170, 40, 0, 50, 53);
                    }
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.dispatchTouch(this.cursorX, this.cursorY);
                this.findRegion(this.cursorX, this.cursorY);
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 24: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    // Only gameMode 10 enables a soft key here, the left one; otherwise both stay
                    // off after a screen change.
                    if (GameState.gameMode == 10) {
                        this.setSoftKeys(true, false);
                    }
                    // The layout rebuilt every frame in gameMode 10 keeps the tap skip count and
                    // the tiles of the screen change.
                    if (this.screenDirty) {
                        this.setSkipTaps(2);
                        // Two 100 by 37 tiles at x 69, y 186 and 235.
                        this.queueRow(2, 69, 186, 100, 37, 0, 49, 53);
                    }
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                if (GameState.gameMode == 10) {
                    this.markDirty();
                }
                this.dispatchTouch(this.cursorX, this.cursorY);
                this.findRegion(this.cursorX, this.cursorY);
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 14: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    // The row buttons and the three tiles are rebuilt together so both match the
                    // current selection.
                    this.layoutDifficulty();
                    this.layoutLevelSelect();
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.pollLevelSelect();
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 8: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    // Buttons 4 and 6 mark the selected row at the screen edges (y 167, 237 or 309
                    // for indexes 1 to 3); index 0 and any other value hide them.
                    if (GameState.selectedIndex == 1) {
                        this.showButton(4, 0, 167, 30, 40, true);
                        this.showButton(6, 210, 167, 30, 40, true);
                    } else if (GameState.selectedIndex == 2) {
                        this.showButton(4, 0, 237, 30, 40, true);
                        this.showButton(6, 210, 237, 30, 40, true);
                    } else if (GameState.selectedIndex == 3) {
                        this.showButton(4, 0, 309, 30, 40, true);
                        this.showButton(6, 210, 309, 30, 40, true);
                    } else {
                        this.resetButton(4);
                        this.resetButton(6);
                    }
                    this.setSoftKeys(true, true);
                    this.lastDifficulty = GameState.selectedIndex;
                    // The first four mode-1 calls after entering this screen are swallowed. A
                    // re-layout for a new selection keeps the count and the tiles.
                    if (this.screenDirty) {
                        this.setSkipTaps(4);
                        // Tile 0 is a 120 by 84 area at (3, 38) and tiles 1 to 3 are 246 by 50
                        // rows; a mode-1 hit on this screen selects any tile but only tile 0 sends
                        // its key.
                        this.queueSprite(3, 38, 120, 84, 53);
                        this.queueSprite(17, 160, 246, 50, 53);
                        this.queueSprite(17, 230, 246, 50, 53);
                        this.queueSprite(17, 300, 246, 50, 53);
                    }
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                // A new selection requests a rebuild so the edge buttons follow it.
                if (GameState.selectedIndex != this.lastDifficulty) {
                    this.markDirty();
                }
                this.dispatchTouch(this.cursorX, this.cursorY);
                this.findRegion(this.cursorX, this.cursorY);
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 4: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.layoutFullscreen();
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.pollCharacterPick();
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 5: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    // One action-0 button over the whole area, as on screen 4.
                    ScreenController.setButton(5, 0, 0, 240, 432, 0);
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.dispatchTouch(this.cursorX, this.cursorY);
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 12: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    // While a popup or dialog shows, one action-1 button 5 covers the whole area
                    // and btnFullscreen makes every polled frame rebuild, so the board buttons
                    // return once both flags clear.
                    if (GameState.popupVisible || GameState.dialogVisible) {
                        this.resetButtonsExceptLast();
                        this.showButton(5, 0, 0, 240, 432, true);
                        this.btnFullscreen = true;
                    } else {
                        this.btnFullscreen = false;
                        this.resetButton(5);
                        // Otherwise button 5 is hidden and buttons 4 and 6 go at the left and
                        // right edges at heights set per board layout; layout 4 has no button 6.
                        if (GameState.boardLayout == 0) {
                            this.showButton(6, 184, 123, 56, 35, true);
                            this.showButton(4, 0, 120, 55, 35, true);
                        } else if (GameState.boardLayout == 1) {
                            this.showButton(6, 184, 88, 56, 35, true);
                            this.showButton(4, 0, 145, 55, 35, true);
                        } else if (GameState.boardLayout == 2) {
                            this.showButton(6, 184, 140, 56, 35, true);
                            this.showButton(4, 0, 90, 55, 35, true);
                        } else if (GameState.boardLayout == 3) {
                            this.showButton(6, 184, 115, 56, 35, true);
                            this.showButton(4, 0, 116, 55, 35, true);
                        } else if (GameState.boardLayout == 4) {
                            this.resetButton(6);
                            this.showButton(4, 0, 96, 55, 35, true);
                        }
                    }
                    this.setSoftKeys(true, true);
                    this.lastBoardLayout = GameState.boardLayout;
                    for (int i = 0; i < activeLayouts.length; ++i) {
                        ScreenController.activeLayouts[i] = false;
                    }
                    // Regions are cleared here because a markDirty rebuild does not clear them and
                    // each layout uses different ids.
                    this.clearRegions();
                    // Each layout owns six ids from 6 × boardLayout to 6 × boardLayout + 5, for
                    // example 12 to 17 for layout 2, so an id names one board cell across all
                    // layouts.
                    if (GameState.boardLayout == 4) {
                        this.addHitRegion(24, 57, 110, 40, 40);
                        this.addHitRegion(25, 57, 160, 40, 40);
                        this.addHitRegion(26, 120, 160, 40, 40);
                        this.addHitRegion(27, 120, 113, 40, 40);
                        this.addHitRegion(28, 170, 113, 40, 40);
                        this.addHitRegion(29, 170, 164, 40, 40);
                    } else if (GameState.boardLayout == 1) {
                        this.addHitRegion(6, 56, 159, 40, 40);
                        this.addHitRegion(7, 50, 98, 40, 40);
                        this.addHitRegion(8, 117, 159, 40, 40);
                        this.addHitRegion(9, 157, 159, 40, 40);
                        this.addHitRegion(10, 86, 98, 40, 40);
                        this.addHitRegion(11, 126, 96, 40, 40);
                    } else if (GameState.boardLayout == 2) {
                        this.addHitRegion(12, 56, 98, 40, 40);
                        this.addHitRegion(13, 50, 154, 40, 40);
                        this.addHitRegion(14, 120, 103, 40, 40);
                        this.addHitRegion(15, 158, 103, 40, 40);
                        this.addHitRegion(16, 88, 154, 40, 40);
                        this.addHitRegion(17, 126, 154, 40, 40);
                    } else if (GameState.boardLayout == 3) {
                        this.addHitRegion(18, 54, 127, 40, 40);
                        this.addHitRegion(19, 89, 127, 40, 40);
                        this.addHitRegion(20, 57, 76, 40, 40);
                        this.addHitRegion(21, 116, 76, 40, 40);
                        this.addHitRegion(22, 121, 174, 40, 40);
                        this.addHitRegion(23, 126, 127, 40, 40);
                    } else if (GameState.boardLayout == 0) {
                        this.addHitRegion(0, 56, 135, 40, 40);
                        this.addHitRegion(1, 56, 190, 40, 40);
                        this.addHitRegion(2, 56, 80, 40, 40);
                        this.addHitRegion(3, 120, 80, 40, 40);
                        this.addHitRegion(4, 120, 190, 40, 40);
                        this.addHitRegion(5, 120, 135, 40, 40);
                    }
                    // boardLayout must be 0 to 4 here; other values fall outside the five-entry
                    // array.
                    ScreenController.activeLayouts[GameState.boardLayout] = true;
                    this.canInteract = true;
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                // Rebuild when the board layout changed or while the popup button covers the area.
                if (this.lastBoardLayout != GameState.boardLayout || this.btnFullscreen) {
                    this.markDirty();
                }
                this.dispatchTouch(this.cursorX, this.cursorY);
                // Regions are polled only while taps are accepted and the game reports a position,
                // so taps made during a walk are ignored.
                if (this.canInteract && GameState.boardPosition != -1) {
                    this.updateHitRegions(this.cursorX, this.cursorY);
                }
                // Once a tap has set currentAnimationState, each change of GameState.boardPosition
                // re-arms moveQueued so the walk may send its next key.
                if (this.currentAnimationState != -2 && this.currentAnimationState != GameState.boardPosition && GameState.boardPosition != -1) {
                    this.currentAnimationState = GameState.boardPosition;
                    this.moveQueued = true;
                }
                // Step towards the target cell one simulated key press at a time
                if (!this.canInteract && this.moveQueued && GameState.boardPosition != -1) {
                    // Each layout has its own table: from lastAnimationState, the target picks one
                    // of keys 50, 52, 54 and 56 (the codes of buttons 2, 4, 6 and 8) and the cell
                    // that key should reach. pressKey sends it now and queueKey schedules its
                    // release for the next update. When lastAnimationState already equals the
                    // target, no case matches and nothing is sent.
                    if (GameState.boardLayout == 4) {
                        switch (this.lastAnimationState) {
                            case -1: {
                                ScreenController.pressKey(54);
                                this.queueKey(54);
                                this.lastAnimationState = 24;
                                break;
                            }
                            case 24: {
                                if (this.targetAnimationState != 25 && this.targetAnimationState != 26 && this.targetAnimationState != 27 && this.targetAnimationState != 28 && this.targetAnimationState != 29) break;
                                ScreenController.pressKey(56);
                                this.queueKey(56);
                                this.lastAnimationState = 25;
                                break;
                            }
                            case 25: {
                                if (this.targetAnimationState == 24) {
                                    ScreenController.pressKey(50);
                                    this.queueKey(50);
                                    this.lastAnimationState = 24;
                                    break;
                                }
                                if (this.targetAnimationState != 26 && this.targetAnimationState != 27 && this.targetAnimationState != 28 && this.targetAnimationState != 29) break;
                                ScreenController.pressKey(54);
                                this.queueKey(54);
                                this.lastAnimationState = 26;
                                break;
                            }
                            case 26: {
                                if (this.targetAnimationState != 24 && this.targetAnimationState != 25) {
                                    if (this.targetAnimationState != 27 && this.targetAnimationState != 28 && this.targetAnimationState != 29) break;
                                    ScreenController.pressKey(50);
                                    this.queueKey(50);
                                    this.lastAnimationState = 27;
                                } else {
                                    ScreenController.pressKey(52);
                                    this.queueKey(52);
                                    this.lastAnimationState = 25;
                                }
                                break;
                            }
                            case 27: {
                                if (this.targetAnimationState != 24 && this.targetAnimationState != 25 && this.targetAnimationState != 26) {
                                    if (this.targetAnimationState != 28 && this.targetAnimationState != 29) break;
                                    ScreenController.pressKey(54);
                                    this.queueKey(54);
                                    this.lastAnimationState = 28;
                                } else {
                                    ScreenController.pressKey(56);
                                    this.queueKey(56);
                                    this.lastAnimationState = 26;
                                }
                                break;
                            }
                            case 28: {
                                if (this.targetAnimationState != 24 && this.targetAnimationState != 25 && this.targetAnimationState != 26 && this.targetAnimationState != 27) {
                                    if (this.targetAnimationState != 29) break;
                                    ScreenController.pressKey(56);
                                    this.queueKey(56);
                                    this.lastAnimationState = 29;
                                    break;
                                }
                                ScreenController.pressKey(52);
                                this.queueKey(52);
                                this.lastAnimationState = 27;
                                break;
                            }
                            case 29: {
                                if (this.targetAnimationState != 24 && this.targetAnimationState != 25 && this.targetAnimationState != 26 && this.targetAnimationState != 27 && this.targetAnimationState != 28) break;
                                ScreenController.pressKey(50);
                                this.queueKey(50);
                                this.lastAnimationState = 28;
                                break;
                            }
                        }
                    } else if (GameState.boardLayout == 1) {
                        switch (this.lastAnimationState) {
                            case -1: {
                                ScreenController.pressKey(54);
                                this.queueKey(54);
                                this.lastAnimationState = 6;
                                break;
                            }
                            case 6: {
                                if (this.targetAnimationState == 7) {
                                    ScreenController.pressKey(50);
                                    this.queueKey(50);
                                    this.lastAnimationState = 7;
                                    break;
                                }
                                if (this.targetAnimationState != 8 && this.targetAnimationState != 9 && this.targetAnimationState != 10 && this.targetAnimationState != 11) break;
                                ScreenController.pressKey(54);
                                this.queueKey(54);
                                this.lastAnimationState = 8;
                                break;
                            }
                            case 7: {
                                if (this.targetAnimationState != 6 && this.targetAnimationState != 8 && this.targetAnimationState != 9 && this.targetAnimationState != 10 && this.targetAnimationState != 11) break;
                                ScreenController.pressKey(56);
                                this.queueKey(56);
                                this.lastAnimationState = 6;
                                break;
                            }
                            case 8: {
                                if (this.targetAnimationState != 6 && this.targetAnimationState != 7) {
                                    if (this.targetAnimationState == 9) {
                                        ScreenController.pressKey(54);
                                        this.queueKey(54);
                                        this.lastAnimationState = 9;
                                        break;
                                    }
                                    if (this.targetAnimationState != 10 && this.targetAnimationState != 11) break;
                                    ScreenController.pressKey(50);
                                    this.queueKey(50);
                                    this.lastAnimationState = 11;
                                    break;
                                }
                                ScreenController.pressKey(52);
                                this.queueKey(52);
                                this.lastAnimationState = 6;
                                break;
                            }
                            case 9: {
                                if (this.targetAnimationState != 6 && this.targetAnimationState != 7 && this.targetAnimationState != 8 && this.targetAnimationState != 10 && this.targetAnimationState != 11) {
                                    if (this.targetAnimationState != 28 && this.targetAnimationState != 29) break;
                                    ScreenController.pressKey(54);
                                    this.queueKey(54);
                                    this.lastAnimationState = 28;
                                    break;
                                }
                                ScreenController.pressKey(52);
                                this.queueKey(52);
                                this.lastAnimationState = 8;
                                break;
                            }
                            case 10: {
                                if (this.targetAnimationState != 6 && this.targetAnimationState != 7 && this.targetAnimationState != 11 && this.targetAnimationState != 8 && this.targetAnimationState != 9) break;
                                ScreenController.pressKey(54);
                                this.queueKey(54);
                                this.lastAnimationState = 11;
                                break;
                            }
                            case 11: {
                                if (this.targetAnimationState == 10) {
                                    ScreenController.pressKey(52);
                                    this.queueKey(52);
                                    this.lastAnimationState = 10;
                                    break;
                                }
                                if (this.targetAnimationState != 6 && this.targetAnimationState != 7 && this.targetAnimationState != 8 && this.targetAnimationState != 9) break;
                                ScreenController.pressKey(56);
                                this.queueKey(56);
                                this.lastAnimationState = 8;
                                break;
                            }
                        }
                    } else if (GameState.boardLayout == 2) {
                        switch (this.lastAnimationState) {
                            case -1: {
                                ScreenController.pressKey(54);
                                this.queueKey(54);
                                this.lastAnimationState = 12;
                                break;
                            }
                            case 12: {
                                if (this.targetAnimationState == 13) {
                                    ScreenController.pressKey(56);
                                    this.queueKey(56);
                                    this.lastAnimationState = 13;
                                    break;
                                }
                                if (this.targetAnimationState != 14 && this.targetAnimationState != 15 && this.targetAnimationState != 16 && this.targetAnimationState != 17) break;
                                ScreenController.pressKey(54);
                                this.queueKey(54);
                                this.lastAnimationState = 14;
                                break;
                            }
                            case 13: {
                                if (this.targetAnimationState != 12 && this.targetAnimationState != 14 && this.targetAnimationState != 15 && this.targetAnimationState != 16 && this.targetAnimationState != 17) break;
                                ScreenController.pressKey(50);
                                this.queueKey(50);
                                this.lastAnimationState = 12;
                                break;
                            }
                            case 14: {
                                if (this.targetAnimationState != 12 && this.targetAnimationState != 13) {
                                    if (this.targetAnimationState == 15) {
                                        ScreenController.pressKey(54);
                                        this.queueKey(54);
                                        this.lastAnimationState = 15;
                                        break;
                                    }
                                    if (this.targetAnimationState != 16 && this.targetAnimationState != 17) break;
                                    ScreenController.pressKey(56);
                                    this.queueKey(56);
                                    this.lastAnimationState = 17;
                                    break;
                                }
                                ScreenController.pressKey(52);
                                this.queueKey(52);
                                this.lastAnimationState = 12;
                                break;
                            }
                            case 15: {
                                if (this.targetAnimationState != 12 && this.targetAnimationState != 13 && this.targetAnimationState != 14 && this.targetAnimationState != 16 && this.targetAnimationState != 17) break;
                                ScreenController.pressKey(52);
                                this.queueKey(52);
                                this.lastAnimationState = 14;
                                break;
                            }
                            case 16: {
                                if (this.targetAnimationState != 12 && this.targetAnimationState != 13 && this.targetAnimationState != 14 && this.targetAnimationState != 17 && this.targetAnimationState != 15) break;
                                ScreenController.pressKey(54);
                                this.queueKey(54);
                                this.lastAnimationState = 17;
                                break;
                            }
                            case 17: {
                                if (this.targetAnimationState == 16) {
                                    ScreenController.pressKey(52);
                                    this.queueKey(52);
                                    this.lastAnimationState = 16;
                                    break;
                                }
                                if (this.targetAnimationState != 12 && this.targetAnimationState != 13 && this.targetAnimationState != 14 && this.targetAnimationState != 15) break;
                                ScreenController.pressKey(50);
                                this.queueKey(50);
                                this.lastAnimationState = 14;
                                break;
                            }
                        }
                    } else if (GameState.boardLayout == 3) {
                        switch (this.lastAnimationState) {
                            case -1: {
                                ScreenController.pressKey(54);
                                this.queueKey(54);
                                this.lastAnimationState = 18;
                                break;
                            }
                            case 18: {
                                if (this.targetAnimationState == 19) {
                                    ScreenController.pressKey(54);
                                    this.queueKey(54);
                                    this.lastAnimationState = 19;
                                    break;
                                }
                                if (this.targetAnimationState != 20 && this.targetAnimationState != 21 && this.targetAnimationState != 22 && this.targetAnimationState != 23) break;
                                ScreenController.pressKey(50);
                                this.queueKey(50);
                                this.lastAnimationState = 20;
                                break;
                            }
                            case 19: {
                                if (this.targetAnimationState != 18 && this.targetAnimationState != 20 && this.targetAnimationState != 21 && this.targetAnimationState != 22 && this.targetAnimationState != 23) break;
                                ScreenController.pressKey(52);
                                this.queueKey(52);
                                this.lastAnimationState = 18;
                                break;
                            }
                            case 20: {
                                if (this.targetAnimationState != 18 && this.targetAnimationState != 19) {
                                    if (this.targetAnimationState != 21 && this.targetAnimationState != 22 && this.targetAnimationState != 23) break;
                                    ScreenController.pressKey(54);
                                    this.queueKey(54);
                                    this.lastAnimationState = 21;
                                    break;
                                }
                                ScreenController.pressKey(56);
                                this.queueKey(56);
                                this.lastAnimationState = 18;
                                break;
                            }
                            case 21: {
                                if (this.targetAnimationState != 18 && this.targetAnimationState != 19 && this.targetAnimationState != 20) {
                                    if (this.targetAnimationState != 22 && this.targetAnimationState != 23) break;
                                    ScreenController.pressKey(56);
                                    this.queueKey(56);
                                    this.lastAnimationState = 23;
                                    break;
                                }
                                ScreenController.pressKey(52);
                                this.queueKey(52);
                                this.lastAnimationState = 20;
                                break;
                            }
                            case 22: {
                                if (this.targetAnimationState != 18 && this.targetAnimationState != 19 && this.targetAnimationState != 20 && this.targetAnimationState != 21 && this.targetAnimationState != 23) break;
                                ScreenController.pressKey(50);
                                this.queueKey(50);
                                this.lastAnimationState = 23;
                                break;
                            }
                            case 23: {
                                if (this.targetAnimationState != 18 && this.targetAnimationState != 19 && this.targetAnimationState != 20 && this.targetAnimationState != 21) {
                                    if (this.targetAnimationState != 22) break;
                                    ScreenController.pressKey(56);
                                    this.queueKey(56);
                                    this.lastAnimationState = 22;
                                    break;
                                }
                                ScreenController.pressKey(50);
                                this.queueKey(50);
                                this.lastAnimationState = 21;
                                break;
                            }
                        }
                    } else if (GameState.boardLayout == 0) {
                        switch (this.lastAnimationState) {
                            case -1: {
                                ScreenController.pressKey(54);
                                this.queueKey(54);
                                this.lastAnimationState = 0;
                                break;
                            }
                            // For example, from cell 0 towards cell 4 the walk sends 54 and
                            // expects cell 5, then after the next position change sends 56 from 5
                            // and expects 4.
                            case 0: {
                                if (this.targetAnimationState == 1) {
                                    ScreenController.pressKey(56);
                                    this.queueKey(56);
                                    this.lastAnimationState = 1;
                                    break;
                                }
                                if (this.targetAnimationState == 2) {
                                    ScreenController.pressKey(50);
                                    this.queueKey(50);
                                    this.lastAnimationState = 2;
                                    break;
                                }
                                if (this.targetAnimationState != 3 && this.targetAnimationState != 4 && this.targetAnimationState != 5) break;
                                ScreenController.pressKey(54);
                                this.queueKey(54);
                                this.lastAnimationState = 5;
                                break;
                            }
                            case 1: {
                                if (this.targetAnimationState != 0 && this.targetAnimationState != 2 && this.targetAnimationState != 3 && this.targetAnimationState != 4 && this.targetAnimationState != 5) break;
                                ScreenController.pressKey(50);
                                this.queueKey(50);
                                this.lastAnimationState = 0;
                                break;
                            }
                            case 2: {
                                if (this.targetAnimationState != 0 && this.targetAnimationState != 1 && this.targetAnimationState != 3 && this.targetAnimationState != 4 && this.targetAnimationState != 5) break;
                                ScreenController.pressKey(56);
                                this.queueKey(56);
                                this.lastAnimationState = 0;
                                break;
                            }
                            case 3: {
                                if (this.targetAnimationState != 0 && this.targetAnimationState != 1 && this.targetAnimationState != 2 && this.targetAnimationState != 4 && this.targetAnimationState != 5) break;
                                ScreenController.pressKey(56);
                                this.queueKey(56);
                                this.lastAnimationState = 5;
                                break;
                            }
                            case 4: {
                                if (this.targetAnimationState != 0 && this.targetAnimationState != 1 && this.targetAnimationState != 2 && this.targetAnimationState != 3 && this.targetAnimationState != 5) break;
                                ScreenController.pressKey(50);
                                this.queueKey(50);
                                this.lastAnimationState = 5;
                                break;
                            }
                            case 5: {
                                if (this.targetAnimationState != 0 && this.targetAnimationState != 1 && this.targetAnimationState != 2) {
                                    if (this.targetAnimationState == 3) {
                                        ScreenController.pressKey(50);
                                        this.queueKey(50);
                                        this.lastAnimationState = 3;
                                        break;
                                    }
                                    if (this.targetAnimationState != 4) break;
                                    ScreenController.pressKey(56);
                                    this.queueKey(56);
                                    this.lastAnimationState = 4;
                                    break;
                                }
                                ScreenController.pressKey(52);
                                this.queueKey(52);
                                this.lastAnimationState = 0;
                                break;
                            }
                        }
                    }
                    // Each pass sends at most one key, then waits for a position change. The step
                    // that reaches the target sets moveRepeatCount to 1; the next pass sends
                    // nothing and ends the walk, re-enabling taps and leaving moveQueued set for
                    // the next walk.
                    this.moveQueued = false;
                    if (this.moveRepeatCount == 1) {
                        this.canInteract = true;
                        this.moveQueued = true;
                        this.moveRepeatCount = 0;
                    } else if (this.lastAnimationState == this.targetAnimationState) {
                        ++this.moveRepeatCount;
                    } else {
                        // A step that has not reached the target resets the count.
                        this.moveRepeatCount = 0;
                    }
                }
                if (this.tapped) {
                    // A tap starts a walk only when taps are accepted, GameState.inputPhase is 1,
                    // a position is known and the first boardCells value of the tapped cell is
                    // non-zero.
                    if (this.canInteract && this.selectedOnPointerUp != -1 && GameState.inputPhase == 1 && GameState.boardPosition != -1 && GameState.boardCells[this.selectedOnPointerDown][0] != 0) {
                        this.lastAnimationState = GameState.boardPosition;
                        this.currentAnimationState = GameState.boardPosition;
                        this.targetAnimationState = this.selectedOnPointerUp;
                        // Tapping the cell the game already reports sends key 53 at once instead
                        // of walking; any other cell disables taps and the step block above walks
                        // there from the next update, since the end of each walk and the
                        // constructor leave moveQueued set.
                        if (this.currentAnimationState == this.selectedOnPointerUp) {
                            ScreenController.pressKey(53);
                            this.queueKey(53);
                        } else if (this.lastAnimationState != this.targetAnimationState) {
                            this.canInteract = false;
                        }
                    }
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 6: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.layoutLoading();
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.pollAbout();
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 15: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.setSoftKeys(true, true);
                    // Action-1 buttons 4 and 6 at the left and right edges at y 144, plus six
                    // scattered tiles whose index findRegion writes to hoveredButton.
                    this.showButton(4, 0, 144, 33, 33, true);
                    this.showButton(6, 210, 144, 33, 30, true);
                    this.setSkipTaps(2);
                    this.queueSprite(8, 184, 30, 30, 53);
                    this.queueSprite(50, 209, 35, 35, 53);
                    this.queueSprite(88, 217, 35, 35, 53);
                    this.queueSprite(125, 236, 35, 35, 53);
                    this.queueSprite(155, 204, 35, 35, 53);
                    this.queueSprite(200, 248, 35, 35, 53);
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.dispatchTouch(this.cursorX, this.cursorY);
                // hoveredButton gets the hit tile index, or -1, on every polled frame.
                hoveredButton = this.findRegion(this.cursorX, this.cursorY);
                if (this.tapHandled) {
                    this.setSkipTaps(2);
                    this.tapHandled = false;
                }
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 3: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.setSkipTaps(2);
                    // Two 100 by 37 tiles side by side at y 195, at x 15 and 120, stepping right
                    // by 105.
                    this.queueRow(2, 15, 195, 100, 37, 105, 0, 53);
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                // Only tiles are polled on this screen; the buttons get no touch handling.
                this.findRegion(this.cursorX, this.cursorY);
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 17: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    // Both soft keys and nothing else, polled through the buttons only.
                    this.setSoftKeys(true, true);
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.dispatchTouch(this.cursorX, this.cursorY);
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 23: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.setSoftKeys(false, true);
                    this.setSkipTaps(2);
                    // Four 170 by 40 tiles at x 35, y 122, 172, 222 and 272.
                    this.queueRow(4, 35, 122, 170, 40, 0, 50, 53);
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.dispatchTouch(this.cursorX, this.cursorY);
                this.findRegion(this.cursorX, this.cursorY);
                if (this.tapHandled) {
                    this.setSkipTaps(2);
                    this.tapHandled = false;
                }
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 9: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    // gridHidden switches between two modes: hidden shows two tiles and only the
                    // right soft key; shown clears the tiles, hides every button and builds the
                    // grid regions. Tiles and regions never both exist here, so only one of
                    // findRegion and updateHitRegions reacts.
                    if (GameState.gridHidden) {
                        this.setSoftKeys(false, true);
                    } else {
                        this.resetAllButtons();
                        this.setSoftKeys(true, true);
                    }
                    if (GameState.gridHidden) {
                        this.setSkipTaps(2);
                        this.queueRow(2, 35, 122, 98, 36, 0, 49, 53);
                    } else {
                        this.clearDrawQueue();
                    }
                    // The grid fills all 40 region slots: ids 0 to 34 in seven rows of five from y
                    // 144, then ids 35 to 39 on y 354, each cell 48 by 30 across x 0 to 240.
                    int regionId = 0;
                    int rx = 0;
                    int ry = 144;
                    if (!GameState.gridHidden) {
                        // 7 rows of 5 cells, then one extra row of 5
                        for (int row = 0; row < 7; ++row) {
                            for (int col = 0; col < 5; ++col) {
                                this.addHitRegion(regionId, rx, ry, 48, 30);
                                rx += 48;
                                ++regionId;
                            }
                            rx = 0;
                            ry += 30;
                        }
                        int id = 35;
                        int hx = 0;
                        int i = 0;
                        while (i < 5) {
                            this.addHitRegion(id, hx, ry, 48, 30);
                            hx += 48;
                            ++i;
                            ++id;
                        }
                    } else {
                        this.clearRegions();
                    }
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.dispatchTouch(this.cursorX, this.cursorY);
                this.findRegion(this.cursorX, this.cursorY);
                this.updateHitRegions(this.cursorX, this.cursorY);
                if (this.tapped) {
                    if (this.selectedOnPointerDown != -1) {
                        // Ids count along rows of five: id 17 gives column 2, row 3, and id 37
                        // from the extra row gives column 2, row 7.
                        GameState.gridColumn = this.selectedOnPointerDown % 5;
                        GameState.gridRow = this.selectedOnPointerDown / 5;
                        ScreenController.pressKey(53);
                        this.queueKey(53);
                    }
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 16: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.layoutResume();
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.pollOptions();
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 26: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.layoutConfirm();
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.pollHelp();
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 27: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.layoutDialog();
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.pollResults();
                if (this.tapped) {
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
            case 7: {
                if (this.screenDirty || this.backgroundStateChanged) {
                    this.backgroundStateChanged = false;
                    this.setSoftKeys(false, true);
                    this.setSkipTaps(3);
                    // Renderer.getEntryIndex and isEntryListFull choose among three arrangements:
                    // two single tiles at x 112, then a column of 2, 4 or 3 row tiles.
                    if (Renderer.getEntryIndex() == -1) {
                        this.queueSprite(112, 106, 120, 36, 53);
                        this.queueSprite(112, 161, 120, 55, 53);
                        this.queueRow(2, 112, 218, 120, 40, 0, 50, 53);
                    } else if (Renderer.isEntryListFull()) {
                        this.queueSprite(112, 56, 120, 36, 53);
                        this.queueSprite(112, 116, 120, 55, 53);
                        this.queueRow(4, 112, 183, 120, 36, 0, 50, 53);
                    } else {
                        this.queueSprite(112, 76, 120, 40, 53);
                        this.queueSprite(112, 135, 120, 55, 53);
                        this.queueRow(3, 112, 204, 120, 40, 0, 50, 53);
                    }
                    // Action-0 button 10 at (160, 0), and hit region 0 as the 40 by 40 square at
                    // the top-left, the only region on this screen.
                    ScreenController.setButton(10, 160, 0, 40, 40, 0);
                    this.addHitRegion(0, 0, 0, 40, 40);
                    this.layoutSoftKeys();
                }
                if (this.inputDelayFrames >= 0) break;
                this.dispatchTouch(this.cursorX, this.cursorY);
                this.findRegion(this.cursorX, this.cursorY);
                this.updateHitRegions(this.cursorX, this.cursorY);
                if (this.tapped) {
                    // Each tap on region 0 adds one to comboCount.
                    if (this.selectedOnPointerDown != -1) {
                        if (this.selectedOnPointerDown == 0) {
                            ++ScreenController.comboCount;
                        }
                    } else {
                        ScreenController.comboCount = 0;
                    }
                    this.tapped = false;
                }
                if (!this.dragged) break;
                this.dragged = false;
                break;
            }
        }
    }

    /**
     * Requests a rebuild of the current screen's layout on the next update; unlike a screen change
     * it hides no buttons and clears no tiles or regions, which is why cases 24 and 8 queue their
     * tiles only on a real change.
     */
    public final void markDirty() {
        this.backgroundStateChanged = true;
    }

    /**
     * Marks the first button row whose key code equals key, for example 53 marks row 5, so update
     * releases that key next frame; a code that no row holds is not marked and gets no release
     * from here.
     */
    private void queueKey(int key) {
        for (int i = 0; i < 14; ++i) {
            if (buttons[i][4] != key) continue;
            this.buttonPressed[i] = true;
            return;
        }
    }

    /**
     * State 0 hides the button, and dispatchTouch skips it; its rectangle and action stay stored.
     */
    public static void resetButton(int id) {
        ScreenController.buttons[id][5] = 0;
    }

    /**
     * Stores the rectangle and action and sets state 1, shown but not held.
     */
    private static void setButton(int id, int x, int y, int w, int h, int action) {
        ScreenController.buttons[id][0] = x;
        ScreenController.buttons[id][1] = y;
        ScreenController.buttons[id][2] = w;
        ScreenController.buttons[id][3] = h;
        ScreenController.buttons[id][5] = 1;
        ScreenController.buttons[id][6] = action;
    }

    /**
     * Short form used by layoutSoftKeys.
     */
    private void showButton(int id, int x, int y, int w, int h) {
        this.showButton(id, x, y, w, h, true);
    }

    /**
     * Every button placed through showButton gets action 1, whatever visible says.
     */
    public final void showButton(int id, int x, int y, int w, int h, boolean visible) {
        ScreenController.setButton(id, x, y, w, h, 1);
    }

    /**
     * All four edges count as inside: a button at x 200 with width 40 matches x 200 to 240
     * inclusive.
     */
    private static boolean hitButton(int id, int x, int y) {
        if (x < ScreenController.buttons[id][0]) {
            return false;
        }
        if (x > ScreenController.buttons[id][0] + ScreenController.buttons[id][2]) {
            return false;
        }
        if (y < ScreenController.buttons[id][1]) {
            return false;
        }
        if (y > ScreenController.buttons[id][1] + ScreenController.buttons[id][3]) {
            return false;
        }
        return true;
    }

    /**
     * Hides all 14 rows.
     */
    private void resetAllButtons() {
        for (int i = 0; i < buttons.length; ++i) {
            ScreenController.resetButton(i);
        }
    }

    /**
     * Hides rows 0 to 11; the last two rows, the soft key buttons 12 and 13, keep their state.
     */
    private void resetButtonsExceptLast() {
        for (int i = 0; i < buttons.length - 2; ++i) {
            ScreenController.resetButton(i);
        }
    }

    /**
     * Walks the rows from 13 down to 0, so higher rows win where rectangles overlap: the first
     * shown button containing the point consumes it and every lower row takes the miss path.
     * Action 0 holds its key from a mode 2 or 0 event and releases it on mode 1 or when the point
     * leaves; action 1 only highlights on mode 2 or 0 and sends a press with a queued release on
     * mode 1; action 2 sends a press with a queued release on mode 2.
     */
    private void dispatchTouch(int x, int y) {
        if (this.pointerMode == -1) {
            return;
        }
        boolean consumed = false;
        for (int i = buttons.length - 1; i >= 0; --i) {
            int action = ScreenController.buttons[i][6];
            boolean enabled = ScreenController.buttons[i][5] > 0;
            if (!enabled) continue;
            switch (action) {
                case 0: {
                    if (consumed || !ScreenController.hitButton(i, x, y)) {
                        // A held action-0 button that the point has left, or that a higher row
                        // took, releases its key here.
                        if (ScreenController.buttons[i][5] == 2) {
                            ScreenController.releaseKey(ScreenController.buttons[i][4]);
                        }
                        ScreenController.buttons[i][5] = 1;
                        break;
                    }
                    consumed = true;
                    if (this.pointerMode == 1) {
                        ScreenController.releaseKey(ScreenController.buttons[i][4]);
                        // Mode 1 ends the event: the key is released and resetTouch idles the
                        // pointer; lower rows then only see the miss path because consumed is set.
                        this.pointerMode = -1;
                        ScreenController.buttons[i][5] = 1;
                        this.resetTouch();
                        break;
                    }
                    if (this.pointerMode != 2 && this.pointerMode != 0) break;
                    // pressKey fires once on entering state 2; later frames over the same button
                    // keep it held without another press.
                    if (ScreenController.buttons[i][5] != 2) {
                        ScreenController.pressKey(ScreenController.buttons[i][4]);
                    }
                    ScreenController.buttons[i][5] = 2;
                    break;
                }
                case 1: {
                    if (consumed || !ScreenController.hitButton(i, x, y)) {
                        ScreenController.buttons[i][5] = 1;
                        break;
                    }
                    consumed = true;
                    if (this.pointerMode == 1) {
                        // Mode 1 sends the key once and queueKey schedules its release for the
                        // next update; resetTouch keeps the same event from firing again.
                        ScreenController.pressKey(ScreenController.buttons[i][4]);
                        this.resetTouch();
                        ScreenController.buttons[i][5] = 1;
                        this.queueKey(ScreenController.buttons[i][4]);
                        break;
                    }
                    if (this.pointerMode != 2 && this.pointerMode != 0) break;
                    ScreenController.buttons[i][5] = 2;
                    break;
                }
                case 2: {
                    if (consumed || !ScreenController.hitButton(i, x, y)) {
                        ScreenController.buttons[i][5] = 1;
                        break;
                    }
                    consumed = true;
                    // Mode 2 fires at once; resetTouch sets mode -1, so the check below leaves the
                    // button at state 1.
                    if (this.pointerMode == 2) {
                        ScreenController.pressKey(ScreenController.buttons[i][4]);
                        this.resetTouch();
                        this.queueKey(ScreenController.buttons[i][4]);
                        ScreenController.buttons[i][5] = 1;
                    }
                    if (this.pointerMode != 2 && this.pointerMode != 0) break;
                    ScreenController.buttons[i][5] = 2;
                    break;
                }
            }
        }
    }

    /**
     * True only while the button is in state 2.
     */
    public static boolean isButtonPressed(int id) {
        if (ScreenController.buttons[id][5] == 2) {
            return true;
        }
        return false;
    }

    private void clearDrawQueue() {
        this.tileCount = 0;
    }

    /**
     * Queues count tiles of w by h starting at (x, y) and moving by (dx, dy) each time, each with
     * key code 53; for example count 3 from y 204 with dy 50 gives tiles at y 204, 254 and 304.
     */
    private void queueRow(int count, int x, int y, int w, int h, int dx, int dy, int keyCode) {
        int cx = x;
        int cy = y;
        for (int i = 0; i < count; ++i) {
            this.queueSprite(cx, cy, w, h, 53);
            cx += dx;
            cy += dy;
        }
    }

    /**
     * The fifth value goes into the key-code slot that findRegion presses on a tap. Capacity is
     * 100 tiles of 5 ints, matching the 500 ints of tileData. Further tiles are dropped.
     */
    private void queueSprite(int x, int y, int w, int h, int keyCode) {
        if (this.tileCount >= 100) {
            return;
        }
        this.tileData[this.tileCount * 5 + 0] = x;
        this.tileData[this.tileCount * 5 + 1] = y;
        this.tileData[this.tileCount * 5 + 2] = w;
        this.tileData[this.tileCount * 5 + 3] = h;
        this.tileData[this.tileCount * 5 + 4] = keyCode;
        ++this.tileCount;
    }

    /**
     * Returns the index of the first tile containing the point, or -1, and acts on it by pointer
     * mode: modes 0 and 2 move the selection, mode 1 sends the tile's key once skipTaps has run
     * out. Tiles are half-open, so a tile at x 33 with width 170 covers x 33 to 202.
     */
    private int findRegion(int x, int y) {
        int k;
        if (this.pointerMode == -1) {
            return -1;
        }
        int result = -1;
        for (k = 0; k < this.tileCount; ++k) {
            int tx = this.tileData[k * 5 + 0];
            int ty = this.tileData[k * 5 + 1];
            int tw = this.tileData[k * 5 + 2];
            int th = this.tileData[k * 5 + 3];
            if (x < tx || y < ty || x >= tx + tw || y >= ty + th) continue;
            result = k;
            break;
        }
        if (result >= 0) {
            switch (this.pointerMode) {
                case 0: 
                case 2: {
                    k = result;
                    // On screen 9 a hover only records the tile in touchedIndex.
                    if (GameState.currentScreen == 9) {
                        GameState.touchedIndex = k;
                        break;
                    }
                    // selectionChanged reports whether the hovered tile differs from the current
                    // selection, even when a locked tile leaves the selection unchanged.
                    if (GameState.selectedIndex != k) {
                        GameState.selectionChanged = true;
                    } else {
                        GameState.selectionChanged = false;
                    }
                    // Entries with the top bit set are locked and cannot be selected
                    if ((GameState.itemFlags[k] & Integer.MIN_VALUE) == Integer.MIN_VALUE) break;
                    GameState.selectedIndex = k;
                    break;
                }
                case 1: {
                    this.pointerPressed = true;
                    // With swallowed taps left, the hit only counts one down and sends nothing.
                    if (this.skipTaps == 0) {
                        k = result;
                        if (GameState.currentScreen == 9) {
                            GameState.touchedIndex = k;
                            // The key goes out now; for the code 53 every layout queues, queueKey
                            // marks row 5, so the next update releases it and idles the pointer,
                            // ending the tap.
                            ScreenController.pressKey(this.tileData[k * 5 + 4]);
                            this.queueKey(this.tileData[k * 5 + 4]);
                            this.tapHandled = true;
                            this.pointerPressed = false;
                            break;
                        }
                        // Screen 14 ignores mode-1 tile hits; its selection comes from hover.
                        if (GameState.currentScreen != 14) {
                            if (GameState.currentScreen == 8) {
                                // On screen 8 any tile is selected, but only tile 0 sends its key.
                                GameState.selectedIndex = k;
                                if (k == 0) {
                                    ScreenController.pressKey(this.tileData[k * 5 + 4]);
                                    this.queueKey(this.tileData[k * 5 + 4]);
                                    this.tapHandled = true;
                                    this.pointerPressed = false;
                                }
                                break;
                            }
                            // Elsewhere a locked entry swallows the tap without a key yet still
                            // counts as handled, so screens that re-arm skipTaps do so here too.
                            if ((GameState.itemFlags[k] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                                this.tapHandled = true;
                                GameState.selectionChanged = false;
                            } else {
                                GameState.selectedIndex = k;
                                ScreenController.pressKey(this.tileData[k * 5 + 4]);
                                this.queueKey(this.tileData[k * 5 + 4]);
                                this.tapHandled = true;
                                this.pointerPressed = false;
                            }
                            break;
                        }
                        break;
                    }
                    --this.skipTaps;
                    break;
                }
            }
        } else {
            // A miss clears both flags.
            this.pointerPressed = false;
            GameState.selectionChanged = false;
        }
        return result;
    }

    /**
     * Writes the record into the slot already holding id, else a slot whose flag bit 1 is clear,
     * else a new slot while fewer than 40 are used; beyond that the region is dropped. Flags
     * become 3, active with no highlight, so rebuilding an existing id also clears its highlight.
     */
    private void addHitRegion(int id, int x, int y, int w, int h) {
        int i;
        int existingSlot = -1;
        for (i = 0; i < this.regionCount; ++i) {
            if (this.regions[i * 6 + 0] != id) continue;
            existingSlot = i;
            break;
        }
        if (existingSlot == -1) {
            for (i = 0; i < this.regionCount; ++i) {
                if ((this.regions[i * 6 + 5] & 1) != 0) continue;
                existingSlot = i;
                break;
            }
        }
        if (existingSlot == -1 && this.regionCount < 40) {
            existingSlot = this.regionCount;
            ++this.regionCount;
        }
        if (existingSlot >= 0) {
            this.regions[existingSlot * 6 + 0] = id;
            this.regions[existingSlot * 6 + 1] = x;
            this.regions[existingSlot * 6 + 2] = y;
            this.regions[existingSlot * 6 + 3] = w;
            this.regions[existingSlot * 6 + 4] = h;
            this.regions[existingSlot * 6 + 5] = 3;
        }
        // Keep regions sorted by id for the binary search in isRegionActive
        i = 0;
        // Scratch buffer for swapping one whole six-int record.
        int[] tmp = new int[6];
        for (int start = 0; start < this.regionCount - 1; ++start) {
            int j = i + 6;
            boolean swapped = false;
            for (int k = start + 1; k < this.regionCount; ++k) {
                if (this.regions[i + 0] > this.regions[j + 0]) {
                    System.arraycopy(this.regions, i, tmp, 0, 6);
                    System.arraycopy(this.regions, j, this.regions, i, 6);
                    System.arraycopy(tmp, 0, this.regions, j, 6);
                    swapped = true;
                }
                j += 6;
            }
            if (!swapped) break;
            i += 6;
        }
    }

    private void clearRegions() {
        this.regionCount = 0;
    }

    /**
     * Clears tapped and dragged, then handles the point by pointer mode: idle clears highlights
     * once, mode 2 marks the first region containing the point as the drag target, mode 1 reports
     * a tap on the first active region containing it, and mode 0 highlights one region and makes
     * it the selection. With no regions it returns at once and leaves both flags as they were.
     */
    private void updateHitRegions(int x, int y) {
        if (this.regionCount == 0) {
            return;
        }
        int i = 0;
        this.tapped = false;
        this.dragged = false;
        switch (this.pointerMode) {
            case -1: {
                // lastPointerType makes the clearing run once per idle stretch instead of every
                // frame.
                if (this.lastPointerType == -1) break;
                this.lastPointerType = -1;
                for (int j = 0; j < this.regionCount; ++j) {
                    this.regions[i + 5] = (this.regions[i + 5] & 0xFFFFFFFB);
                    i += 6;
                }
                break;
            }
            case 2: {
                this.lastPointerType = this.pointerMode;
                for (int j = 0; j < this.regionCount; ++j) {
                    // Mode 2 checks neither bit 1 nor bit 2 and sets bit 4 without clearing other
                    // highlights.
                    if (!this.dragged && ScreenController.inRect(x, y, this.regions[i + 1], this.regions[i + 2], this.regions[i + 3], this.regions[i + 4])) {
                        this.dragged = true;
                        this.selectedOnPointerUp = this.regions[i + 0];
                        this.regions[i + 5] = (this.regions[i + 5] | 4);
                    }
                    i += 6;
                }
                break;
            }
            case 1: {
                this.lastPointerType = this.pointerMode;
                for (int j = 0; j < this.regionCount; ++j) {
                    // A region counts for a tap only with both bits 1 and 2 set; every highlight
                    // is cleared in the same pass.
                    if (!this.tapped && (this.regions[i + 5] & 1) != 0 && (this.regions[i + 5] & 2) != 0 && ScreenController.inRect(x, y, this.regions[i + 1], this.regions[i + 2], this.regions[i + 3], this.regions[i + 4])) {
                        this.tapped = true;
                        this.selectedOnPointerDown = this.regions[i + 0];
                        this.selectedOnPointerUp = this.selectedOnPointerDown;
                    }
                    this.regions[i + 5] = (this.regions[i + 5] & 0xFFFFFFFB);
                    i += 6;
                }
                if (!this.tapped) break;
                // resetTouch idles the pointer, so one mode-1 event yields one tap.
                this.resetTouch();
                break;
            }
            case 0: {
                this.lastPointerType = this.pointerMode;
                boolean found = false;
                for (int j = 0; j < this.regionCount; ++j) {
                    int w;
                    int h;
                    int py;
                    int px;
                    if ((this.regions[i + 5] & 1) == 0 || (this.regions[i + 5] & 2) == 0) {
                        i += 6;
                        continue;
                    }
                    int id = this.regions[i + 0];
                    px = this.regions[i + 1];
                    py = this.regions[i + 2];
                    w = this.regions[i + 3];
                    h = this.regions[i + 4];
                    // Only the first active region under the point is highlighted; all others lose
                    // bit 4.
                    if (!found && !found && ScreenController.inRect(x, y, px, py, w, h)) {
                        this.regions[i + 5] = (this.regions[i + 5] | 4);
                        found = true;
                    } else {
                        this.regions[i + 5] = (this.regions[i + 5] & 0xFFFFFFFB);
                    }
                    // isRegionActive looks the id up and reports bit 4, so only the region just
                    // highlighted passes: screen 9 turns its id into a grid column and row, screen
                    // 12 skips it, and any other screen makes it the selected index.
                    if (this.isRegionActive(id)) {
                        int region = id;
                        if (GameState.currentScreen == 9) {
                            GameState.gridColumn = region % 5;
                            GameState.gridRow = region / 5;
                        } else if (GameState.currentScreen != 12) {
                            if (GameState.selectedIndex != region) {
                                GameState.selectionChanged = true;
                            } else {
                                GameState.selectionChanged = false;
                            }
                            GameState.selectedIndex = region;
                        }
                    }
                    i += 6;
                }
                break;
            }
        }
    }

    /**
     * Binary search for id over the record ids in slot order, which assumes they ascend; true only
     * when the record is found and has bit 4 set. mid is lo plus half the gap, which stays within
     * int range.
     */
    public final boolean isRegionActive(int id) {
        int lo = 0;
        int hi = this.regionCount;
        int slot;
        while (true) {
            if (hi <= lo) {
                slot = -1;
                break;
            }
            int mid = lo + (hi - lo >> 1);
            int midId = this.regions[mid * 6];
            if (id > midId) {
                lo = mid;
                continue;
            }
            if (id >= midId) {
                slot = mid;
                break;
            }
            hi = mid;
        }
        if (slot >= 0 && (this.regions[slot * 6 + 5] & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Turns the soft key flags into buttons 12 and 13, both placed through showButton and so
     * action 1, sending key -6 or -7 on a mode-1 event. Button 12 is 70 by 28 at the bottom-left
     * corner, or 136 and 125 by 43 on screens 16 and 17; button 13 is 60 by 28 at (180, 404).
     * Every screen case calls it last in its rebuild.
     */
    private void layoutSoftKeys() {
        if (!this.leftSoftKeyPressed) {
            if (this.leftSoftKeyEnabled) {
                if (GameState.currentScreen == 16) {
                    this.showButton(12, 0, 389, 136, 43);
                } else if (GameState.currentScreen == 17) {
                    this.showButton(12, 0, 389, 125, 43);
                } else {
                    this.showButton(12, 0, 404, 70, 28);
                }
            } else {
                ScreenController.resetButton(12);
            }
        } else if (this.leftSoftKeyEnabled) {
            if (GameState.currentScreen == 16) {
                this.showButton(12, 0, 389, 136, 43);
            } else if (GameState.currentScreen == 17) {
                this.showButton(12, 0, 389, 125, 43);
            } else {
                this.showButton(12, 0, 0, 0, 0);
            }
        } else {
            ScreenController.resetButton(12);
            this.leftSoftKeyPressed = false;
        }
        if (this.rightSoftKeyEnabled) {
            this.showButton(13, 180, 404, 60, 28);
        } else {
            ScreenController.resetButton(13);
        }
    }

    /**
     * The first flag is stored in leftSoftKeyEnabled, which layoutSoftKeys uses for button 12 at
     * the left edge (x 0). The second flag drives button 13 at x 180. Neither takes effect until
     * layoutSoftKeys runs.
     */
    private void setSoftKeys(boolean leftVisible, boolean rightVisible) {
        this.leftSoftKeyEnabled = leftVisible;
        this.rightSoftKeyEnabled = rightVisible;
    }

    /**
     * Strict on all four edges, unlike hitButton: a region at (56, 135) of size 40 matches x 57 to
     * 95 and y 136 to 174, and a region at x 0 never matches x 0.
     */
    private static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        if (x <= rx) {
            return false;
        }
        if (y <= ry) {
            return false;
        }
        if (x >= rx + rw) {
            return false;
        }
        if (y >= ry + rh) {
            return false;
        }
        return true;
    }

    /**
     * Starts with no screen (-1), so the first update counts as a change and builds the layout;
     * tileData holds 100 tiles of 5 ints and regions 40 records of 6 ints.
     */
    private ScreenController(GameState game) {
        this.cursorX = -9999;
        this.cursorY = -9999;
        this.pointerMode = -1;
        this.lastDifficulty = -1;
        this.btnFullscreen = false;
        this.lastBoardLayout = -1;
        this.canInteract = true;
        this.lastAnimationState = -1;
        this.targetAnimationState = -1;
        this.moveQueued = true;
        this.currentAnimationState = -2;
        this.moveRepeatCount = 0;
        this.currentScreenId = -1;
        this.currentSubState = -1;
        this.lastScreenId = -1;
        this.screenDirty = true;
        this.buttonPressed = new boolean[14];
        this.inputDelayFrames = 0;
        this.skipTaps = 0;
        this.pointerPressed = false;
        this.tapHandled = false;
        this.backgroundStateChanged = false;
        this.tileData = new int[500];
        this.regions = new int[240];
        this.regionCount = 0;
        this.lastPointerType = -9999;
        this.selectedOnPointerDown = -1;
        this.selectedOnPointerUp = -1;
        this.tapped = false;
        this.dragged = false;
        this.leftSoftKeyEnabled = false;
        this.rightSoftKeyEnabled = false;
        this.leftSoftKeyPressed = false;
        // Replaces the shared GameState reference; getInstance lets this run only once.
        gameState = game;
    }

    /**
     * Lazily creates the single instance; only the first call's argument is used.
     */
    public static ScreenController getInstance(GameState gamestate) {
        if (ScreenController.instance == null) {
            ScreenController.instance = new ScreenController(gamestate);
        }
        return ScreenController.instance;
    }
}
