/**
 * Turns pointer events into key presses and releases on a shared GameState, with a layout chosen
 * by the game's current screen id. setPressAt, setHoldAt and setReleaseAt record the latest
 * pointer position and touch state between frames. update then releases keys fired on the previous
 * call, rebuilds the layout when the screen changes or a redraw is requested, and hands the
 * pointer to three hit-tested layers: fourteen fixed-key buttons, a list of sprite rectangles that
 * move the selection, and a table of id-tagged regions. Buttons are tested first, and some of
 * their handlers reset the touch, so the layers after them then see none.
 */
final class GameScreen implements Screen {

    /**
     * Used by the static key helpers and assigned only in the constructor, so a GameState passed
     * to a later getInstance call is ignored.
     */
    private static GameState game;
    private static GameScreen instance;
    /**
     * Last pointer position; -9999 keeps it off every layout rectangle until a touch arrives, and
     * resetTouch puts it back.
     */
    private int pointerX = -9999;
    private int pointerY = -9999;
    /** -1: none, 0: hold, 1: release, 2: press */
    private int  touchState = -1;

    /**
     * One row per button id: x, y, width, height, key code, state (0 disabled, 1 enabled, 2
     * pressed) and type, which dispatchTouch reads as 0 held while inside, 1 fire on release, 2
     * fire on press. Codes 48 to 57 are the ASCII digits, so button id n below 10 sends the
     * character n; button 5, for instance, sends 53. Rectangles start at -1 and every button
     * starts disabled until a layout calls setButton.
     */
    private static int buttons[][] =
    {
        {-1,-1,-1,-1,48,0,0},// 0
        {-1,-1,-1,-1,49,0,0},// 1
        {-1,-1,-1,-1,50,0,0},// 2
        {-1,-1,-1,-1,51,0,0},// 3
        {-1,-1,-1,-1,52,0,0},// 4
        {-1,-1,-1,-1,53,0,0},// 5
        {-1,-1,-1,-1,54,0,0},// 6
        {-1,-1,-1,-1,55,0,0},// 7
        {-1,-1,-1,-1,56,0,0},// 8
        {-1,-1,-1,-1,57,0,0},// 9
        {-1,-1,-1,-1,35,0,0},// #
        {-1,-1,-1,-1,42,0,0},// *
        {-1,-1,-1,-1,-6,0,0},// function0
        {-1,-1,-1,-1,-7,0,0} // function1
    };

    /**
     * Public counter raised on screen 7 by each tap in region 0, the 60 by 60 square at the top
     * left.
     */
    public static int consecutiveHits = 0;

    /**
     * Selection index screen 8 was laid out for; a mismatch asks for a redraw so its side buttons
     * move to the new row.
     */
    private int lastChoice = -1;
    /**
     * Sprite index returned by the last hit test on screen 15, -1 for a miss.
     */
    public static int hitIndex = -1;
    /**
     * Set while screen 12 shows an overlay or dialog, which makes that screen lay itself out again
     * on every update until both are gone.
     */
    private boolean forceRedraw = false;
    /**
     * Level index screen 12 was laid out for; a change asks for a redraw.
     */
    private int lastLevel = -1;
    /**
     * One flag per level index 0 to 4; each screen 12 layout clears all of them and sets only the
     * current level's.
     */
    public static boolean unlocked[] = {false, false, false, false, false};

    /**
     * Taps on screen 12 regions are read only while this is true; a tap on a node other than the
     * current one clears it until the walk toward that node ends.
     */
    public boolean ready = true;
    /**
     * Node the screen 12 walk is on; each step moves it to a neighbouring node.
     */
    private int comboState = -1;
    /**
     * Target node of the screen 12 walk, taken from the tapped region id.
     */
    private int comboInput = -1;
    /**
     * Allows one walk step; cleared after each step and set again when GameState.currentNode
     * changes, so the walk sends one key per node change.
     */
    private boolean pendingCombo = true;
    /**
     * Last GameState.currentNode seen by the walk; -2 until the first accepted tap, so node
     * changes before that are not tracked.
     */
    private int lastCombo = -2;
    /**
     * Becomes 1 when a step lands on the target; the next step then ends the walk.
     */
    private int comboRepeats = 0;

    /**
     * Horizontal shift of the stage buttons, GameState.scrollX minus 240, so it is zero when the
     * scroll sits at the middle of the 480-wide layout.
     */
    private int offsetX = 0;

    /**
     * Debug flag the stage screen last saw; a change there asks for a redraw.
     */
    private static boolean previousDebugFlag = GameState.debugMode;
    /**
     * Selection index the difficulty layout was built for; -1 until then, which keeps
     * updateDifficulty from asking for a redraw.
     */
    private static int lastMenuChoice = -1;
    /**
     * Screen id and stage sub-state from the last update; any difference from the current values
     * counts as a screen change.
     */
    private int lastScreen = -1;
    private int lastSubScreen = -1;
    private int lastMarker = -1;
    /**
     * True only during the update that detected the change, so the layouts built then start from
     * cleared tables.
     */
    private boolean screenChanged = true;
    /**
     * Parallel to buttons: a set entry means that button's key was sent as a one-shot press and
     * must be released at the start of the next update.
     */
    private boolean pressedKeys[] = new boolean[14];
    /**
     * resetTouch sets this to -1 and updates without a change decrement it, so from the first
     * screen change on it stays negative and the input blocks run.
     */
    private int transitionTimer = 0;
    /**
     * Number of updates with a release over a sprite that hitTestSprites absorbs before one fires
     * the sprite's key.
     */
    public int holdCounter = 0;
    /**
     * Set by a release over a sprite; cleared by a miss, by a firing or by setHoldCounter.
     */
    public boolean holdActive = false;
    /**
     * Set when a release over a sprite is handled; screens 15, 20 and 23 answer it by re-arming
     * the hold counter.
     */
    private boolean pendingRelease = false;

    /**
     * Asks the next update to rebuild the current screen's layout without the resets of a screen
     * change.
     */
    private boolean needsRedraw = false;
    /**
     * Debug flag from the last update; update treats a toggle as a screen change.
     */
    private static boolean lastDebugFlag = GameState.debugMode;
    /**
     * Private so the only instance comes from getInstance; stores the game in the static field the
     * key helpers use.
     */
    private GameScreen(GameState g) {
        game = g;
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards; the
     * argument matters only the first time.
     */
    public static GameScreen getInstance(GameState g) {
        if (instance == null) {
            instance = new GameScreen(g);
        }
        return instance;
    }

    /**
     * Strict on every edge: a region at (0, 0) sized 60 by 60 takes x and y from 1 to 59 only,
     * unlike the inclusive button test and the half-open sprite test.
     */
    private static boolean isPointInRect(int x, int y, int left, int top, int width, int height)
    {
        if ((x > left) && (y > top) && (x < left + width) &&  (y < top + height))
        {
            return true;
        }
        return false;
    }


    /**
     * Each sprite is five ints in spriteData, stored back to back in insertion order: x, y, width,
     * height and key code; at most 100 fit.
     */
    private static final int SPRITE_FIELDS = 5;
    private static final int MAX_SPRITES = 100;

    private int[] spriteData = new int[MAX_SPRITES * SPRITE_FIELDS];
    /**
     * Sprites in use; clearing resets only this count and later adds overwrite the old data.
     */
    private int spriteCount;

    /**
     * Each hit region is six ints: id, x, y, width, height and a flags word. addHitRegion writes
     * flags 3, handleTouch reads a hold or release only on regions with both low bits set, and bit
     * value 4 marks the region under the finger.
     */
    private static final int REGION_FIELDS = 6;
    private static final int MAX_HIT_REGIONS = 40;

    private int[] hitRegions = new int[MAX_HIT_REGIONS * REGION_FIELDS];
    /**
     * Regions in use; appending a new slot raises it, up to 40.
     */
    private int hitRegionCount = 0;
    /**
     * Touch state handleTouch last acted on; it lets the idle case clear region marks once rather
     * than on every idle update.
     */
    private int lastMode = -9999;
    /**
     * Id of the region the last tap landed in; it is kept after the tap has been handled.
     */
    private int pressedId = -1;
    /**
     * Id of the region the last press or tap landed in.
     */
    private int releasedId = -1;
    /**
     * Set by handleTouch when a release lands in an enabled region; the screen reads it and clears
     * it in the same update.
     */
    private boolean tapPending = false;
    /**
     * Set by handleTouch when a press lands in any region; screen 18 then takes releasedId as the
     * selection.
     */
    private boolean releasePending = false;

    /**
     * Origin of the current slider drag, shared by all instances; -999999 means no origin.
     */
    private static int dragX = -999999;
    private static int dragY = -999999;

    /**
     * Whether layoutOverlays enables button 12 and button 13; every screen change sets both false
     * before the new layout runs.
     */
    private boolean headerVisible = false;
    private boolean footerVisible = false;
    private boolean altLayout = false;


    /**
     * Runs one frame of input. The order matters: release the one-shot keys of the last call,
     * detect a screen change, rebuild the layout if needed, then route the pointer to the screen's
     * buttons, sprites and regions.
     */
    public final void update() {

        // Releases each key marked by markKeyPressed during the previous update, so every one-shot
        // key gets its press on one update and its release on the next. Dropping touchState as
        // well stops the touch that fired it from firing again; for example a release on type 1
        // button 5 sends 53 pressed now and 53 released at the next call.
        for (int i = 0; i < pressedKeys.length; i++) {
            if (pressedKeys[i]) {
                releaseKey(buttons[i][4]);
                touchState = -1;
                pressedKeys[i] = false;
            }
        }

        GameScreen current = this;
        boolean screenChange = false;
        int newScreen = GameState.screenId;
        // The stage sub-state counts only on screen 25, where a change of GameState.stageState is
        // handled like a screen change.
        int newSubScreen = (GameState.screenId == 25) ? GameState.stageState : -1;
        if (newScreen != current.lastScreen) {
            current.lastScreen = newScreen;
            screenChange = true;
        }
        if (newSubScreen != current.lastSubScreen) {
            current.lastSubScreen = newSubScreen;
            screenChange = true;
        }
        int newMarker = -1;
        if (newMarker != current.lastMarker) {
            current.lastMarker = newMarker;
            screenChange = true;
        }
        if (lastDebugFlag != GameState.debugMode) {
            lastDebugFlag = GameState.debugMode;
            screenChange = true;
        }
        // screenChanged stays set for the whole of this update and is worked out again on the
        // next.
        screenChanged = screenChange;

        // A change wipes the touch, the sprites, the regions and every button state before the
        // game reacts, so each case's layout below builds on empty tables. Button rectangles
        // survive; only their state cells drop to 0.
        if (screenChanged) {
            resetTouch();
            clearSprites();
            clearHitRegions();
            GameState.onScreenChange();

            setLayoutFlags(false, false);

            clearButtons();
        } else {
            transitionTimer--;
        }

        // Each case first lays out when the screen changed or a redraw was asked for, then, with
        // the timer negative, routes the pointer. Where buttons are dispatched they go first, so a
        // button that takes a release resets the touch and the sprite and region tests after it
        // find no touch.
        switch (lastScreen) {
            case 0:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    layoutSelectScreen();
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    updateHome();
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 3:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self = this;
                    // Two 212 by 100 sprites side by side at x 22 and 244; with the counter at 2,
                    // a release over one fires key 53 on the third update that still sees the
                    // release.
                    setHoldCounter(2);
                    self.addSpriteRow(2, 22, 380, 212, 100, 222, 0, 53);
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self = this;
                    hitTestSprites(self.pointerX, self.pointerY);
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 4:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    layoutFullScreen();
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    updateSplash();
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 5:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self = this;
                    // One full-screen hold button: key 53 stays down while the finger is anywhere
                    // on the 480 by 800 area and is released when it lifts.
                    self.setButton(5, 0, 0, 480, 800, 0);
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self = this;
                    dispatchTouch(self.pointerX, self.pointerY);
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 6:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    layoutLoading();
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    updateLoading();
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                    }
                }
                break;

            case 7:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self = this;
                    setLayoutFlags(false, true);
                    setHoldCounter(3);
                    // The sprite set depends on the touch input's active id and layout: two single
                    // sprites plus a row of two, four or three, all 240 wide at x 223. With no
                    // active id, for example, the row starts at y 410 and its second sprite sits
                    // 108 lower, at 518.
                    int joyId = TouchInput.getActiveId();
                    if (joyId == -1) {
                        self.addSprite(223, 190, 240, 77, 53);
                        self.addSprite(223, 287, 240, 105, 53);
                        self.addSpriteRow(2, 223, 410, 240, 73, 0, 108, 53);
                    } else if (TouchInput.isAltLayout()) {
                        self.addSprite(223, 55, 240, 103, 53);
                        self.addSprite(223, 178, 240, 120, 53);
                        self.addSpriteRow(4, 223, 303, 240, 93, 0, 104, 53);
                    } else {
                        self.addSprite(223, 114, 240, 103, 53);
                        self.addSprite(223, 237, 240, 120, 53);
                        self.addSpriteRow(3, 223, 369, 240, 93, 0, 108, 53);
                    }
                    GameScreen self2 = this;
                    // Region 0 is the 60 by 60 square at the top left; the tap check below counts
                    // taps in it.
                    self2.addHitRegion(0, 0, 0, 60, 60);
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self = this;
                    dispatchTouch(self.pointerX, self.pointerY);
                    self.hitTestSprites(self.pointerX, self.pointerY);
                    self.handleTouch(self.pointerX, self.pointerY);
                    // A tap whose region id is 0 adds one to consecutiveHits.
                    if (tapPending) {
                        GameScreen self2 = this;
                        if (self2.pressedId != -1) {
                            if (self2.pressedId == 0) {
                                consecutiveHits++;
                            }
                        } else {
                            consecutiveHits = 0;
                        }
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 8:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self = this;
                    // Side buttons 4 and 6 (keys 52 and 54) flank the selected row; the heights
                    // 283, 439 and 577 match the tops of sprites 1 to 3 added below. Index 0 sets
                    // neither, so after a screen change they stay disabled and after a redraw they
                    // keep their last place.
                    if (GameState.selectedIndex == 1) {
                        self.setButton(4, 0, 283, 80, 80, 1);
                        self.setButton(6, 399, 283, 80, 80, 1);
                    } else if (GameState.selectedIndex == 2) {
                        self.setButton(4, 0, 439, 80, 80, 1);
                        self.setButton(6, 399, 439, 80, 80, 1);
                    } else if (GameState.selectedIndex == 3) {
                        self.setButton(4, 0, 577, 80, 80, 1);
                        self.setButton(6, 399, 577, 80, 80, 1);
                    }
                    self.setLayoutFlags(true, true);
                    GameScreen self2 = this;
                    lastChoice = GameState.selectedIndex;
                    self2.setHoldCounter(4);
                    // One sprite per menu row, so a sprite index equals a selection index; a
                    // release on any row selects it, but only sprite 0 fires key 53.
                    self2.addSprite(9, 92, 238, 102, 53);
                    self2.addSprite(36, 283, 376, 80, 53);
                    self2.addSprite(60, 439, 376, 80, 53);
                    self2.addSprite(80, 577, 376, 80, 53);
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self = this;
                    // The redraw on the next update moves the side buttons to the new row.
                    if (GameState.selectedIndex != self.lastChoice) {
                        self.requestRedraw();
                    }
                    self.dispatchTouch(self.pointerX, self.pointerY);
                    self.hitTestSprites(self.pointerX, self.pointerY);
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 9:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self = this;
                    // In confirm mode the screen is two stacked 194 by 69 choice sprites at y 245
                    // and 341, with no grid; otherwise it is a grid of regions with no sprites,
                    // and clearButtons drops the buttons left from confirm mode before
                    // layoutOverlays adds the overlays back.
                    if (GameState.confirmMode) {
                        self.setLayoutFlags(false, true);
                    } else {
                        self.clearButtons();
                        self.setLayoutFlags(true, true);
                    }
                    GameScreen self2 = this;
                    if (GameState.confirmMode) {
                        self2.setHoldCounter(2);
                        self2.addSpriteRow(2, 71, 245, 194, 69, 0, 96, 53);
                    } else {
                        self2.clearSprites();
                    }
                    GameScreen self3 = this;
                    // Grid of 40 regions, 8 across and 5 down, 60 pixels apart and starting at y
                    // 412. Id n sits at x = (n % 8) × 60 and y = 412 + (n / 8) × 60, so id 13 is
                    // at (300, 472).
                    int x = 0;
                    int y = 412;
                    int num = 0;
                    if (!GameState.confirmMode) {
                        for (int row = 0; row < 5; row++) {
                            for (int col = 0; col < 8; col++) {
                                self3.addHitRegion(num, x, y, 60, 60);
                                x += 60;
                                num++;
                            }
                            x = 0;
                            y += 60;
                        }
                    } else {
                        self3.clearHitRegions();
                    }
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self = this;
                    dispatchTouch(self.pointerX, self.pointerY);
                    self.hitTestSprites(self.pointerX, self.pointerY);
                    self.handleTouch(self.pointerX, self.pointerY);
                    if (tapPending) {
                        // A tap on grid cell n stores column n % 8 and row n / 8 and sends key 53
                        // as a one-shot; cell 13 gives column 5, row 1.
                        GameScreen self2 = this;
                        if (self2.pressedId != -1) {
                            GameState.gridColumn = self2.pressedId % 8;
                            GameState.gridRow = self2.pressedId / 8;
                            pressKey(53);
                            self2.markKeyPressed(53);
                        }
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 12:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self2 = this;
                    // While an overlay or dialog shows, buttons 0 to 11 are disabled and button 5
                    // becomes a full-screen release button, while the overlay buttons are kept.
                    // forceRedraw then rebuilds the layout every update, so the level layout comes
                    // back on the first update after both close.
                    if (GameState.overlayShown || GameState.dialogShown) {
                        GameScreen self3 = self2;
                        self3.forceRedraw = true;
                        for (int i = 0; i < buttons.length - 2; i++) {
                            clearButton(i);
                        }
                        self3.showButtonSel(5, 0, 0, 480, 800, true);
                    } else {
                        self2.forceRedraw = false;
                        clearButton(5);
                        // Per level, button 6 (key 54) and button 4 (key 52) are placed by hand;
                        // level 4 has no button 6.
                        if (GameState.levelIndex == 0) {
                            self2.showButtonSel(6, 345, 207, 102, 65, true);
                            self2.showButtonSel(4, 0, 218, 100, 70, true);
                        } else if (GameState.levelIndex == 1) {
                            self2.showButtonSel(6, 350, 186, 86, 60, true);
                            self2.showButtonSel(4, 0, 242, 86, 60, true);
                        } else if (GameState.levelIndex == 2) {
                            self2.showButtonSel(6, 401, 244, 78, 60, true);
                            self2.showButtonSel(4, 0, 190, 78, 35, true);
                        } else if (GameState.levelIndex == 3) {
                            self2.showButtonSel(6, 370, 215, 98, 66, true);
                            self2.showButtonSel(4, 0, 230, 78, 35, true);
                        } else if (GameState.levelIndex == 4) {
                            clearButton(6);
                            self2.showButtonSel(4, 0, 214, 78, 35, true);
                        }
                    }
                    self2.setLayoutFlags(true, true);
                    GameScreen self3 = this;
                    lastLevel = GameState.levelIndex;
                    // levelIndex must lie in 0 to 4, since it indexes unlocked directly.
                    for (int i = 0; i < unlocked.length; i++) {
                        unlocked[i] = false;
                    }
                    self3.clearHitRegions();
                    // Six 86 by 60 regions per level, with ids that run on from level to level: 0
                    // to 5 for level 0, 6 to 11 for level 1 and so on up to 24 to 29 for level 4.
                    // The walk below treats these ids as nodes. Any other level index gets no
                    // regions.
                    if (GameState.levelIndex == 4) {
                        self3.addHitRegion(24, 112, 220, 86, 60);
                        self3.addHitRegion(25, 112, 280, 86, 60);
                        self3.addHitRegion(26, 237, 285, 86, 60);
                        self3.addHitRegion(27, 235, 193, 86, 60);
                        self3.addHitRegion(28, 334, 193, 86, 60);
                        self3.addHitRegion(29, 334, 253, 86, 60);
                    } else if (GameState.levelIndex == 1) {
                        self3.addHitRegion(6, 72, 273, 86, 60);
                        self3.addHitRegion(7, 72, 212, 86, 60);
                        self3.addHitRegion(8, 244, 273, 86, 60);
                        self3.addHitRegion(9, 330, 273, 86, 60);
                        self3.addHitRegion(10, 158, 212, 86, 60);
                        self3.addHitRegion(11, 244, 212, 86, 60);
                    } else if (GameState.levelIndex == 2) {
                        self3.addHitRegion(12, 69, 201, 86, 60);
                        self3.addHitRegion(13, 69, 261, 86, 60);
                        self3.addHitRegion(14, 238, 201, 86, 60);
                        self3.addHitRegion(15, 324, 201, 86, 60);
                        self3.addHitRegion(16, 155, 261, 86, 60);
                        self3.addHitRegion(17, 241, 261, 86, 60);
                    } else if (GameState.levelIndex == 3) {
                        self3.addHitRegion(18, 77, 239, 86, 60);
                        self3.addHitRegion(19, 163, 239, 86, 60);
                        self3.addHitRegion(20, 77, 179, 86, 60);
                        self3.addHitRegion(21, 250, 179, 86, 60);
                        self3.addHitRegion(22, 250, 299, 86, 60);
                        self3.addHitRegion(23, 250, 239, 86, 60);
                    } else if (GameState.levelIndex == 0) {
                        self3.addHitRegion(0, 104, 239, 86, 60);
                        self3.addHitRegion(1, 104, 295, 86, 60);
                        self3.addHitRegion(2, 104, 184, 86, 60);
                        self3.addHitRegion(3, 229, 184, 86, 60);
                        self3.addHitRegion(4, 229, 295, 86, 60);
                        self3.addHitRegion(5, 229, 239, 86, 60);
                    }
                    unlocked[GameState.levelIndex] = true;
                    // Each layout sets ready, so a relayout during a walk lets taps through again.
                    self3.ready = true;
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self2 = this;
                    // A level change or an open overlay rebuilds the layout on the next update.
                    if (lastLevel != GameState.levelIndex || self2.forceRedraw) {
                        self2.requestRedraw();
                    }
                    self2.dispatchTouch(self2.pointerX, self2.pointerY);
                    // Region taps are read only while no walk runs and the game reports a current
                    // node.
                    if (self2.ready && GameState.currentNode != -1) {
                        self2.handleTouch(self2.pointerX, self2.pointerY);
                    }
                    // After the first accepted tap, each change of GameState.currentNode allows
                    // one walk step.
                    if (self2.lastCombo != -2 && self2.lastCombo != GameState.currentNode && GameState.currentNode != -1) {
                        self2.lastCombo = GameState.currentNode;
                        self2.pendingCombo = true;
                    }
                    // One walk step per node change: the switch for the current level matches
                    // comboState, the node the walk is on, against comboInput, the tapped target,
                    // presses one key as a one-shot (54, 56, 50 or 52) and moves comboState to the
                    // next node. A pair with no entry presses nothing.
                    if (!self2.ready && self2.pendingCombo && GameState.currentNode != -1) {
                        GameScreen self3 = self2;
                        if (GameState.levelIndex == 4) {
                            GameScreen self4 = self3;
                            // Level 4 nodes form a chain from 24 to 29: a target with a higher id
                            // takes one key toward it, a lower id one key back. From 24 to target
                            // 27 the steps send 56, 54 and 50, passing 25 and 26.
                            switch (self3.comboState) {
                                case -1:
                                    pressKey(54);
                                    self4.markKeyPressed(54);
                                    self4.comboState = 24;
                                    break;
                                case 24:
                                    if (self4.comboInput != 25 &&
                                        self4.comboInput != 26 &&
                                        self4.comboInput != 27 &&
                                        self4.comboInput != 28 &&
                                        self4.comboInput != 29) {
                                        break;
                                    }
                                    pressKey(56);
                                    self4.markKeyPressed(56);
                                    self4.comboState = 25;
                                    break;
                                case 25:
                                    if (self4.comboInput == 24) {
                                        pressKey(50);
                                        self4.markKeyPressed(50);
                                        self4.comboState = 24;
                                        break;
                                    }
                                    if (self4.comboInput != 26 &&
                                        self4.comboInput != 27 &&
                                        self4.comboInput != 28 &&
                                        self4.comboInput != 29) {
                                        break;
                                    }
                                    pressKey(54);
                                    self4.markKeyPressed(54);
                                    self4.comboState = 26;
                                    break;
                                case 26:
                                    if (self4.comboInput == 24 ||
                                        self4.comboInput == 25) {
                                        pressKey(52);
                                        self4.markKeyPressed(52);
                                        self4.comboState = 25;
                                        break;
                                    }
                                    if (self4.comboInput != 27 &&
                                        self4.comboInput != 28 &&
                                        self4.comboInput != 29) {
                                        break;
                                    }
                                    pressKey(50);
                                    self4.markKeyPressed(50);
                                    self4.comboState = 27;
                                    break;
                                case 27:
                                    if (self4.comboInput == 24 ||
                                        self4.comboInput == 25 ||
                                        self4.comboInput == 26) {
                                        pressKey(56);
                                        self4.markKeyPressed(56);
                                        self4.comboState = 26;
                                        break;
                                    }
                                    if (self4.comboInput != 28 &&
                                        self4.comboInput != 29) {
                                        break;
                                    }
                                    pressKey(54);
                                    self4.markKeyPressed(54);
                                    self4.comboState = 28;
                                    break;
                                case 28:
                                    if (self4.comboInput == 24 ||
                                        self4.comboInput == 25 ||
                                        self4.comboInput == 26 ||
                                        self4.comboInput == 27) {
                                        pressKey(52);
                                        self4.markKeyPressed(52);
                                        self4.comboState = 27;
                                        break;
                                    }
                                    if (self4.comboInput == 29) {
                                        pressKey(56);
                                        self4.markKeyPressed(56);
                                        self4.comboState = 29;
                                    }
                                    break;
                                case 29:
                                    if (self4.comboInput != 24 &&
                                        self4.comboInput != 25 &&
                                        self4.comboInput != 26 &&
                                        self4.comboInput != 27 &&
                                        self4.comboInput != 28) {
                                        break;
                                    }
                                    pressKey(50);
                                    self4.markKeyPressed(50);
                                    self4.comboState = 28;
                                    break;
                            }
                        } else if (GameState.levelIndex == 1) {
                            GameScreen self4 = self3;
                            switch (self3.comboState) {
                                case -1:
                                    pressKey(54);
                                    self4.markKeyPressed(54);
                                    self4.comboState = 6;
                                    break;
                                case 6:
                                    if (self4.comboInput == 7) {
                                        pressKey(50);
                                        self4.markKeyPressed(50);
                                        self4.comboState = 7;
                                        break;
                                    }
                                    if (self4.comboInput != 8 &&
                                        self4.comboInput != 9 &&
                                        self4.comboInput != 10 &&
                                        self4.comboInput != 11) {
                                        break;
                                    }
                                    pressKey(54);
                                    self4.markKeyPressed(54);
                                    self4.comboState = 8;
                                    break;
                                case 7:
                                    if (self4.comboInput == 6 ||
                                        self4.comboInput == 8 ||
                                        self4.comboInput == 9 ||
                                        self4.comboInput == 10 ||
                                        self4.comboInput == 11) {
                                        pressKey(56);
                                        self4.markKeyPressed(56);
                                        self4.comboState = 6;
                                        break;
                                    }
                                    break;
                                case 8:
                                    if (self4.comboInput == 6 ||
                                        self4.comboInput == 7) {
                                        pressKey(52);
                                        self4.markKeyPressed(52);
                                        self4.comboState = 6;
                                        break;
                                    }
                                    if (self4.comboInput == 9) {
                                        pressKey(54);
                                        self4.markKeyPressed(54);
                                        self4.comboState = 9;
                                        break;
                                    }
                                    if (self4.comboInput != 10 &&
                                        self4.comboInput != 11) {
                                        break;
                                    }
                                    pressKey(50);
                                    self4.markKeyPressed(50);
                                    self4.comboState = 11;
                                    break;
                                case 9:
                                    if (self4.comboInput == 6 ||
                                        self4.comboInput == 7 ||
                                        self4.comboInput == 8 ||
                                        self4.comboInput == 10 ||
                                        self4.comboInput == 11) {
                                        pressKey(52);
                                        self4.markKeyPressed(52);
                                        self4.comboState = 8;
                                        break;
                                    }
                                    if (self4.comboInput == 28 ||
                                        self4.comboInput == 29) {
                                        pressKey(54);
                                        self4.markKeyPressed(54);
                                        self4.comboState = 28;
                                        break;
                                    }
                                    break;
                                case 10:
                                    if (self4.comboInput == 6 ||
                                        self4.comboInput == 7 ||
                                        self4.comboInput == 11 ||
                                        self4.comboInput == 8 ||
                                        self4.comboInput == 9) {
                                        pressKey(54);
                                        self4.markKeyPressed(54);
                                        self4.comboState = 11;
                                        break;
                                    }
                                    break;
                                case 11:
                                    if (self4.comboInput == 10) {
                                        pressKey(52);
                                        self4.markKeyPressed(52);
                                        self4.comboState = 10;
                                        break;
                                    }
                                    if (self4.comboInput == 6 ||
                                        self4.comboInput == 7 ||
                                        self4.comboInput == 8 ||
                                        self4.comboInput == 9) {
                                        pressKey(56);
                                        self4.markKeyPressed(56);
                                        self4.comboState = 8;
                                        break;
                                    }
                                    break;
                            }
                        } else if (GameState.levelIndex == 2) {
                            GameScreen self4 = self3;
                            switch (self3.comboState) {
                                case -1:
                                    pressKey(54);
                                    self4.markKeyPressed(54);
                                    self4.comboState = 12;
                                    break;
                                case 12:
                                    if (self4.comboInput == 13) {
                                        pressKey(56);
                                        self4.markKeyPressed(56);
                                        self4.comboState = 13;
                                        break;
                                    }
                                    if (self4.comboInput != 14 &&
                                        self4.comboInput != 15 &&
                                        self4.comboInput != 16 &&
                                        self4.comboInput != 17) {
                                        break;
                                    }
                                    pressKey(54);
                                    self4.markKeyPressed(54);
                                    self4.comboState = 14;
                                    break;
                                case 13:
                                    if (self4.comboInput == 12 ||
                                        self4.comboInput == 14 ||
                                        self4.comboInput == 15 ||
                                        self4.comboInput == 16 ||
                                        self4.comboInput == 17) {
                                        pressKey(50);
                                        self4.markKeyPressed(50);
                                        self4.comboState = 12;
                                        break;
                                    }
                                    break;
                                case 14:
                                    if (self4.comboInput == 12 ||
                                        self4.comboInput == 13) {
                                        pressKey(52);
                                        self4.markKeyPressed(52);
                                        self4.comboState = 12;
                                        break;
                                    }
                                    if (self4.comboInput == 15) {
                                        pressKey(54);
                                        self4.markKeyPressed(54);
                                        self4.comboState = 15;
                                        break;
                                    }
                                    if (self4.comboInput != 16 &&
                                        self4.comboInput != 17) {
                                        break;
                                    }
                                    pressKey(56);
                                    self4.markKeyPressed(56);
                                    self4.comboState = 17;
                                    break;
                                case 15:
                                    if (self4.comboInput == 12 ||
                                        self4.comboInput == 13 ||
                                        self4.comboInput == 14 ||
                                        self4.comboInput == 16 ||
                                        self4.comboInput == 17) {
                                        pressKey(52);
                                        self4.markKeyPressed(52);
                                        self4.comboState = 14;
                                        break;
                                    }
                                    break;
                                case 16:
                                    if (self4.comboInput == 12 ||
                                        self4.comboInput == 13 ||
                                        self4.comboInput == 14 ||
                                        self4.comboInput == 17 ||
                                        self4.comboInput == 15) {
                                        pressKey(54);
                                        self4.markKeyPressed(54);
                                        self4.comboState = 17;
                                        break;
                                    }
                                    break;
                                case 17:
                                    if (self4.comboInput == 16) {
                                        pressKey(52);
                                        self4.markKeyPressed(52);
                                        self4.comboState = 16;
                                        break;
                                    }
                                    if (self4.comboInput == 12 ||
                                        self4.comboInput == 13 ||
                                        self4.comboInput == 14 ||
                                        self4.comboInput == 15) {
                                        pressKey(50);
                                        self4.markKeyPressed(50);
                                        self4.comboState = 14;
                                        break;
                                    }
                                    break;
                            }
                        } else if (GameState.levelIndex == 3) {
                            GameScreen self4 = self3;
                            switch (self3.comboState) {
                                case -1:
                                    pressKey(54);
                                    self4.markKeyPressed(54);
                                    self4.comboState = 18;
                                    break;
                                case 18:
                                    if (self4.comboInput == 19) {
                                        pressKey(54);
                                        self4.markKeyPressed(54);
                                        self4.comboState = 19;
                                        break;
                                    }
                                    if (self4.comboInput != 20 &&
                                        self4.comboInput != 21 &&
                                        self4.comboInput != 22 &&
                                        self4.comboInput != 23) {
                                        break;
                                    }
                                    pressKey(50);
                                    self4.markKeyPressed(50);
                                    self4.comboState = 20;
                                    break;
                                case 19:
                                    if (self4.comboInput == 18 ||
                                        self4.comboInput == 20 ||
                                        self4.comboInput == 21 ||
                                        self4.comboInput == 22 ||
                                        self4.comboInput == 23) {
                                        pressKey(52);
                                        self4.markKeyPressed(52);
                                        self4.comboState = 18;
                                        break;
                                    }
                                    break;
                                case 20:
                                    if (self4.comboInput == 18 ||
                                        self4.comboInput == 19) {
                                        pressKey(56);
                                        self4.markKeyPressed(56);
                                        self4.comboState = 18;
                                        break;
                                    }
                                    if (self4.comboInput == 21 ||
                                        self4.comboInput == 22 ||
                                        self4.comboInput == 23) {
                                        pressKey(54);
                                        self4.markKeyPressed(54);
                                        self4.comboState = 21;
                                        break;
                                    }
                                    break;
                                case 21:
                                    if (self4.comboInput == 18 ||
                                        self4.comboInput == 19 ||
                                        self4.comboInput == 20) {
                                        pressKey(52);
                                        self4.markKeyPressed(52);
                                        self4.comboState = 20;
                                        break;
                                    }
                                    if (self4.comboInput == 22 ||
                                        self4.comboInput == 23) {
                                        pressKey(56);
                                        self4.markKeyPressed(56);
                                        self4.comboState = 23;
                                        break;
                                    }
                                    break;
                                case 22:
                                    if (self4.comboInput == 18 ||
                                        self4.comboInput == 19 ||
                                        self4.comboInput == 20 ||
                                        self4.comboInput == 21 ||
                                        self4.comboInput == 23) {
                                        pressKey(50);
                                        self4.markKeyPressed(50);
                                        self4.comboState = 23;
                                        break;
                                    }
                                    break;
                                case 23:
                                    if (self4.comboInput == 18 ||
                                        self4.comboInput == 19 ||
                                        self4.comboInput == 20 ||
                                        self4.comboInput == 21) {
                                        pressKey(50);
                                        self4.markKeyPressed(50);
                                        self4.comboState = 21;
                                        break;
                                    }
                                    if (self4.comboInput == 22) {
                                        pressKey(56);
                                        self4.markKeyPressed(56);
                                        self4.comboState = 22;
                                    }
                                    break;
                            }
                        } else if (GameState.levelIndex == 0) {
                            // Level 0 example: at node 0 with target 3, the first step sends 54
                            // and moves to node 5; after the game's node changes, node 5 with
                            // target 3 sends 50 and reaches 3, which sets comboRepeats to 1; at
                            // the next node change node 3 has no entry for target 3 and the repeat
                            // check ends the walk.
                            GameScreen self4 = self3;
                            switch (self3.comboState) {
                                case -1:
                                    pressKey(54);
                                    self4.markKeyPressed(54);
                                    self4.comboState = 0;
                                    break;
                                case 0:
                                    if (self4.comboInput == 1) {
                                        pressKey(56);
                                        self4.markKeyPressed(56);
                                        self4.comboState = 1;
                                        break;
                                    }
                                    if (self4.comboInput == 2) {
                                        pressKey(50);
                                        self4.markKeyPressed(50);
                                        self4.comboState = 2;
                                        break;
                                    }
                                    if (self4.comboInput == 3 ||
                                        self4.comboInput == 4 ||
                                        self4.comboInput == 5) {
                                        pressKey(54);
                                        self4.markKeyPressed(54);
                                        self4.comboState = 5;
                                        break;
                                    }
                                    break;
                                case 1:
                                    if (self4.comboInput == 0 ||
                                        self4.comboInput == 2 ||
                                        self4.comboInput == 3 ||
                                        self4.comboInput == 4 ||
                                        self4.comboInput == 5) {
                                        pressKey(50);
                                        self4.markKeyPressed(50);
                                        self4.comboState = 0;
                                        break;
                                    }
                                    break;
                                case 2:
                                    if (self4.comboInput == 0 ||
                                        self4.comboInput == 1 ||
                                        self4.comboInput == 3 ||
                                        self4.comboInput == 4 ||
                                        self4.comboInput == 5) {
                                        pressKey(56);
                                        self4.markKeyPressed(56);
                                        self4.comboState = 0;
                                        break;
                                    }
                                    break;
                                case 3:
                                    if (self4.comboInput == 0 ||
                                        self4.comboInput == 1 ||
                                        self4.comboInput == 2 ||
                                        self4.comboInput == 4 ||
                                        self4.comboInput == 5) {
                                        pressKey(56);
                                        self4.markKeyPressed(56);
                                        self4.comboState = 5;
                                        break;
                                    }
                                    break;
                                case 4:
                                    if (self4.comboInput == 0 ||
                                        self4.comboInput == 1 ||
                                        self4.comboInput == 2 ||
                                        self4.comboInput == 3 ||
                                        self4.comboInput == 5) {
                                        pressKey(50);
                                        self4.markKeyPressed(50);
                                        self4.comboState = 5;
                                        break;
                                    }
                                    break;
                                case 5:
                                    if (self4.comboInput == 0 ||
                                        self4.comboInput == 1 ||
                                        self4.comboInput == 2) {
                                        pressKey(52);
                                        self4.markKeyPressed(52);
                                        self4.comboState = 0;
                                        break;
                                    }
                                    if (self4.comboInput == 3) {
                                        pressKey(50);
                                        self4.markKeyPressed(50);
                                        self4.comboState = 3;
                                        break;
                                    }
                                    if (self4.comboInput == 4) {
                                        pressKey(56);
                                        self4.markKeyPressed(56);
                                        self4.comboState = 4;
                                    }
                                    break;
                            }
                        }
                        // After every step the walk waits for another node change. If the previous
                        // step reached the target, comboRepeats is 1 and this call ends the walk:
                        // ready returns and pendingCombo stays set, so the first step of the next
                        // walk needs no node change.
                        GameScreen self4 = self3;
                        self4.pendingCombo = false;
                        if (self4.comboRepeats == 1) {
                            self4.ready = true;
                            self4.pendingCombo = true;
                            self4.comboRepeats = 0;
                        } else if (self4.comboState == self4.comboInput) {
                            self4.comboRepeats++;
                        } else {
                            self4.comboRepeats = 0;
                        }
                    }
                    if (tapPending) {
                        GameScreen self3 = self2;
                        // A tap starts a walk only when no walk runs, the game is in input mode 1
                        // and reports a node, and the tapped region's first node flag is nonzero.
                        // Tapping the node the game is on sends key 53 as a one-shot; tapping
                        // another node clears ready, and the walk starts on the next update
                        // because pendingCombo is still set.
                        if (self3.ready &&
                            self3.releasedId != -1 &&
                            GameState.inputMode == 1 &&
                            GameState.currentNode != -1 &&
                            GameState.nodeFlags[self3.pressedId][0] != 0) {
                            self3.comboState = GameState.currentNode;
                            self3.lastCombo = GameState.currentNode;
                            self3.comboInput = self3.releasedId;
                            if (self3.lastCombo == self3.releasedId) {
                                pressKey(53);
                                self3.markKeyPressed(53);
                            } else if (self3.comboState != self3.comboInput) {
                                self3.ready = false;
                            }
                        }
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 13:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self = this;
                    setLayoutFlags(false, true);
                    setHoldCounter(2);
                    // Four sprites: one 232 by 100 at (239, 194) and three 236 by 78 at x 236, 80
                    // apart from y 305; each fires key 53 after two absorbed release updates.
                    self.addSprite(239, 194, 232, 100, 53);
                    self.addSprite(236, 305, 236, 78, 53);
                    self.addSprite(236, 385, 236, 78, 53);
                    self.addSprite(236, 465, 236, 78, 53);
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self = this;
                    dispatchTouch(self.pointerX, self.pointerY);
                    self.hitTestSprites(self.pointerX, self.pointerY);
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 14:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    // Side buttons for the selected difficulty row plus the three row sprites.
                    layoutDifficulty();
                    layoutChoices();
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    updateDifficulty();
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 15:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self = this;
                    // Two release buttons at y 225 on the left and right edges, plus six 60 by 60
                    // sprites between y 392 and 580; the hit index is published in hitIndex on
                    // every update.
                    setLayoutFlags(true, true);
                    self.setButton(4, 0, 225, 80, 60, 1);
                    self.setButton(6, 400, 225, 80, 60, 1);
                    GameScreen self2 = this;
                    setHoldCounter(2);
                    self2.addSprite(15, 392, 60, 60, 53);
                    self2.addSprite(105, 440, 60, 60, 53);
                    self2.addSprite(181, 466, 60, 60, 53);
                    self2.addSprite(255, 504, 60, 60, 53);
                    self2.addSprite(316, 432, 60, 60, 53);
                    self2.addSprite(411, 520, 60, 60, 53);
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self = this;
                    dispatchTouch(self.pointerX, self.pointerY);
                    hitIndex = self.hitTestSprites(self.pointerX, self.pointerY);
                    // After a sprite has been handled, the counter is re-armed, so the next firing
                    // again needs two absorbed release updates.
                    if (self.pendingRelease) {
                        self.setHoldCounter(2);
                        self.pendingRelease = false;
                    }
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 16:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    layoutHelp();
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    updateHelp();
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 17:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    setLayoutFlags(true, true);
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self = this;
                    dispatchTouch(self.pointerX, self.pointerY);
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 18:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self = this;
                    self.setLayoutFlags(true, true);
                    // Hold buttons 4 and 6 (keys 52 and 54) sit at the height of the selected
                    // item, with one table of heights for each menu variant. Button 4 is always at
                    // x 0, button 6 at x 208, or 204 for item 0.
                    if (GameState.altMenu) {
                        if (GameState.selectedIndex == 0) {
                            self.setButton(4, 0, 192, 70, 70, 0);
                            self.setButton(6, 204, 192, 70, 70, 0);
                        } else if (GameState.selectedIndex == 1) {
                            self.setButton(4, 0, 292, 70, 70, 0);
                            self.setButton(6, 208, 292, 70, 70, 0);
                        } else if (GameState.selectedIndex == 2) {
                            self.setButton(4, 0, 319, 70, 70, 0);
                            self.setButton(6, 208, 319, 70, 70, 0);
                        } else if (GameState.selectedIndex == 3) {
                            self.setButton(4, 0, 339, 70, 70, 0);
                            self.setButton(6, 208, 339, 70, 70, 0);
                        } else if (GameState.selectedIndex == 4) {
                            self.setButton(4, 0, 454, 70, 70, 0);
                            self.setButton(6, 208, 454, 70, 70, 0);
                        } else if (GameState.selectedIndex == 5) {
                            self.setButton(4, 0, 564, 70, 70, 0);
                            self.setButton(6, 208, 564, 70, 70, 0);
                        }
                    } else if (GameState.selectedIndex == 0) {
                        self.setButton(4, 0, 192, 70, 70, 0);
                        self.setButton(6, 204, 192, 70, 70, 0);
                    } else if (GameState.selectedIndex == 3) {
                        self.setButton(4, 0, 390, 70, 70, 0);
                        self.setButton(6, 208, 390, 70, 70, 0);
                    } else if (GameState.selectedIndex == 1) {
                        self.setButton(4, 0, 319, 70, 70, 0);
                        self.setButton(6, 208, 319, 70, 70, 0);
                    } else if (GameState.selectedIndex == 2) {
                        self.setButton(4, 0, 358, 70, 70, 0);
                        self.setButton(6, 208, 358, 70, 70, 0);
                    } else if (GameState.selectedIndex == 4) {
                        self.setButton(4, 0, 452, 70, 70, 0);
                        self.setButton(6, 208, 452, 70, 70, 0);
                    } else if (GameState.selectedIndex == 5) {
                        self.setButton(4, 0, 573, 70, 70, 0);
                        self.setButton(6, 208, 573, 70, 70, 0);
                    }
                    // Release buttons 2 and 8 (keys 50 and 56) at the top and bottom of the right
                    // side.
                    self.setButton(2, 336, 44, 100, 70, 1);
                    self.setButton(8, 336, 624, 100, 70, 1);
                    GameScreen self2 = this;
                    // Six regions whose ids are selection indices; the variants differ in which
                    // rectangles hold ids 1 to 3. A redraw does not clear the table, so
                    // addHitRegion finds each id and rewrites it in place with flags 3, which also
                    // drops its mark.
                    if (GameState.altMenu) {
                        self2.addHitRegion(0, 317, 134, 118, 134);
                        self2.addHitRegion(1, 243, 262, 85, 95);
                        self2.addHitRegion(2, 412, 314, 67, 93);
                        self2.addHitRegion(3, 331, 273, 80, 100);
                        self2.addHitRegion(4, 298, 452, 166, 80);
                        self2.addHitRegion(5, 301, 539, 179, 91);
                    } else {
                        self2.addHitRegion(0, 317, 134, 118, 134);
                        self2.addHitRegion(1, 412, 314, 67, 93);
                        self2.addHitRegion(2, 331, 273, 80, 100);
                        self2.addHitRegion(3, 284, 375, 94, 74);
                        self2.addHitRegion(4, 298, 452, 166, 80);
                        self2.addHitRegion(5, 301, 539, 179, 91);
                    }
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self = this;
                    // The layout is rebuilt on every update, so the side buttons follow the
                    // selection one update later and the region marks are refreshed before each
                    // hold.
                    self.requestRedraw();
                    self.dispatchTouch(self.pointerX, self.pointerY);
                    self.handleTouch(self.pointerX, self.pointerY);
                    // A tap in a region selects its id, and so does a press, through
                    // releasePending and releasedId.
                    if (tapPending) {
                        GameScreen self2 = this;
                        if (self2.pressedId != -1) {
                            GameState.selectedIndex = self2.pressedId;
                        }
                        tapPending = false;
                    }
                    if (releasePending) {
                        GameScreen self2 = this;
                        if (self2.releasedId != -1) {
                            GameState.selectedIndex = self2.releasedId;
                        }
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 20:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self2 = this;
                    setLayoutFlags(false, true);
                    setHoldCounter(2);
                    // A column of five or six 340 by 93 sprites at x 66 from y 93, 104 apart; with
                    // six, the last one starts at y 613.
                    if (GameState.extendedList) {
                        self2.addSpriteRow(6, 66, 93, 340, 93, 0, 104, 53);
                    } else {
                        self2.addSpriteRow(5, 66, 93, 340, 93, 0, 104, 53);
                    }
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self = this;
                    dispatchTouch(self.pointerX, self.pointerY);
                    self.hitTestSprites(self.pointerX, self.pointerY);
                    if (self.pendingRelease) {
                        self.setHoldCounter(2);
                        self.pendingRelease = false;
                    }
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 22:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self2 = this;
                    setLayoutFlags(false, true);
                    setHoldCounter(2);
                    // optionCount sprites, 337 by 96 and 105 apart, starting at y 143 or 89
                    // according to the dialog type; any beyond the limit of 100 are dropped.
                    if (GameState.dialogType != 0) {
                        self2.addSpriteRow(GameState.optionCount, 73, 143, 337, 96, 0, 105, 53);
                    } else {
                        self2.addSpriteRow(GameState.optionCount, 72, 89, 337, 96, 0, 105, 53);
                    }
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self = this;
                    dispatchTouch(self.pointerX, self.pointerY);
                    self.hitTestSprites(self.pointerX, self.pointerY);
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 23:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self2 = this;
                    setLayoutFlags(false, true);
                    setHoldCounter(2);
                    // Four 337 by 96 sprites from (72, 196), 105 apart.
                    self2.addSpriteRow(4, 72, 196, 337, 96, 0, 105, 53);
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    updateCredits();
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 24:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    GameScreen self2 = this;
                    // Dialog state 10 shows only the header overlay; in other states the flags
                    // keep their earlier values, which right after a screen change means neither
                    // overlay.
                    if (GameState.dialogState == 10) {
                        self2.setLayoutFlags(true, false);
                    }
                    // The layout redone on every update in dialog state 10 keeps the hold counter
                    // and the sprites of the screen change.
                    if (screenChanged) {
                        setHoldCounter(2);
                        self2.addSpriteRow(2, 141, 310, 194, 74, 0, 83, 53);
                    }
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    GameScreen self = this;
                    // In dialog state 10 the layout is redone on every update, so the overlay
                    // buttons are set again each time.
                    if (GameState.dialogState == 10) {
                        self.requestRedraw();
                    }
                    self.dispatchTouch(self.pointerX, self.pointerY);
                    self.hitTestSprites(self.pointerX, self.pointerY);
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 25:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    // The layout depends on GameState.stageState, which update already folds into
                    // the screen change check on screen 25.
                    layoutStageScreen();
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    updateStageButtons();
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 26:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    // Only the footer overlay is laid out; updateSlider turns vertical drags into
                    // keys 50 and 56.
                    setLayoutFlags(false, true);
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    updateSlider();
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;

            case 27:
                if (screenChanged || needsRedraw) {
                    needsRedraw = false;
                    layoutResult();
                    layoutOverlays();
                }
                if (transitionTimer < 0) {
                    updateResult();
                    if (tapPending) {
                        tapPending = false;
                    }
                    if (releasePending) {
                        releasePending = false;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Button 7 (key 55), a 40 by 40 hold button at the top, is set in every stage state. Cases
     * that return set their own overlay flags, the others fall through to header and footer both
     * on, and a state without a case gets only button 7 and both overlays.
     */
    private void layoutStageScreen() {
        setButton(7, 320, 0, 40, 40, 0);
        switch (GameState.stageState) {
            case 0:
                setButton(5, 0, 0, 480, 730, 0);
                setLayoutFlags(true, false);
                return;

            case 5:
                // With scrollX 260, offsetX is 20: hold button 4 spans x 0 to 220, button 6 spans
                // 300 to 480 and release button 5 spans 180 to 340. In general button 4 ends 40
                // left of scrollX, button 6 starts 40 right of it and button 5 is centred on it,
                // 160 wide.
                offsetX = GameState.scrollX - 240;
                // In debug mode the side buttons are disabled and a 480 by 730 hold button 5
                // covers the screen down to y 730.
                if (GameState.debugMode)
                {
                    clearButton(4);
                    clearButton(6);
                    setButton(5, 0, 0, 480, 730, 0);
                }
                else
                {
                    setButton(4, 0, 523, 200+offsetX, 80, 0);
                    setButton(6, 280+offsetX, 523, 200-offsetX, 80, 0);
                    setButton(5, 160+offsetX, 660, 160, 140, 1);
                }
                setLayoutFlags(true, true);
                return;

            case 4:
                if (GameState.debugMode)
                    setButton(5, 0, 0, 480, 730, 0);
                setLayoutFlags(true, true);
                return;

            case 6:
                if (GameState.debugMode)
                {
                    setButton(5, 0, 0, 480, 730, 0);
                    setLayoutFlags(true, false);
                    return;
                }
                else
                {
                    // Here button 5 covers the full 800 height, including the overlay area;
                    // dispatchTouch tests higher ids first, so buttons 7, 12 and 13 still win
                    // where they overlap it.
                    setButton(5, 0, 0, 480, 800, 0);
                }
                break;

            case 7:
                // The bottom strip from y 540 to 800 is one hold button; only the footer overlay
                // is kept.
                setButton(5, 0, 540, 480, 260, 0);
                setLayoutFlags(false, true);
                return;

            case 8:
                if (GameState.debugMode) {
                    clearButton(4);
                    clearButton(6);
                    setButton(5, 0, 0, 480, 730, 0);
                } else {
                    setButton(4, 0, 531, 110, 80, 0);
                    setButton(6, 370, 531, 110, 80, 0);
                }
                setLayoutFlags(true, true);
                return;

            case 10:
                setButton(5, 0, 0, 480, 730, 0);
                break;

            case 12:
                setButton(5, 0, 0, 480, 730, 0);
                break;

            case 30:
                setButton(5, 0, 0, 480, 730, 0);
                break;

            case 20:
                // Two 110 by 110 release buttons for keys 52 and 54 at mid-height.
                setButton(4, 45, 170, 110, 110, 1);
                setButton(6, 326, 170, 110, 110, 1);
                break;
        }
        setLayoutFlags(true, true);
    }

    /**
     * Keeps the stage buttons in step with the game between layouts, then dispatches the pointer.
     */
    private void updateStageButtons() {
        if (previousDebugFlag != GameState.debugMode) {
            needsRedraw = true;
            previousDebugFlag = GameState.debugMode;
        }
        // In state 5 the rectangles follow scrollX on every update; setButtonRect leaves each
        // state cell alone, so a held button stays pressed while it moves.
        if (GameState.stageState == 5) {
            offsetX = GameState.scrollX - 240;
            setButtonRect(4, 0, 523, 200+offsetX, 80);
            setButtonRect(6, 280+offsetX, 523, 200-offsetX, 80);
            if (!GameState.debugMode) {
                setButtonRect(5, 160+offsetX, 660, 160, 140);
            }
        }
        dispatchTouch(pointerX, pointerY);
    }

    /**
     * Three tall release buttons side by side (80 by 480 at x 240, 320 and 400, keys 52, 53 and
     * 54) and release buttons 2 and 8 (keys 50 and 56) to their left, one near the top and one
     * lower down.
     */
    private void layoutSelectScreen() {
        setButton(4, 240, 80, 80, 480, 1);
        setButton(5, 320, 80, 80, 480, 1);
        setButton(6, 400, 80, 80, 480, 1);
        setButton(2, 84, 40, 100, 100, 1);
        setButton(8, 94, 532, 100, 100, 1);
        setLayoutFlags(true, true);
    }

    private void updateHome() {
        dispatchTouch(pointerX, pointerY);
    }

    private void layoutFullScreen() {
        setButton(5, 0, 0, 480, 800, 0);
    }

    private void updateSplash() {
        dispatchTouch(pointerX, pointerY);
    }

    /**
     * Maps vertical drags to keys 50 and 56 after the usual button dispatch. A press records the
     * origin, each hold compares its y with the previous point, and a release or a hold at y 597
     * or below queues both keys for release, which also ends the touch at the next update.
     */
    private void updateSlider() {
        dispatchTouch(pointerX, pointerY);

        int x = pointerX;
        int y = pointerY;
        int up = 50;
        int down = 56;

        switch (touchState) {
            case -1:
                dragX = -999999;
                dragY = -999999;
                return;
            case 0:
                // A hold in the bottom strip queues both keys for release instead of dragging.
                if (y >= 597) {
                    markKeyPressed(up);
                    markKeyPressed(down);
                    return;
                }
                // With no origin, because the press began in the bottom strip or none was
                // recorded, the hold is ignored.
                if ((dragX < 0) || (dragY < 0)) return;
                // Moving down the screen sends 56 and releases 50; moving up does the reverse.
                // Neither key is flagged, so the touch and its origin stay. The key sent stays down
                // until a later move the other way releases it, or the bottom strip or a release
                // queues its release.
                if (y > dragY) {
                    releaseKey(up);
                    pressKey(down);
                } else if (y < dragY) {
                    releaseKey(down);
                    pressKey(up);
                }
                dragX = x;
                dragY = y;
                return;
            case 1:
                dragX = -999999;
                dragY = -999999;
                markKeyPressed(up);
                markKeyPressed(down);
                return;
            case 2:
                // A press in the strip leaves no origin, so the holds that follow do not drag.
                if (y >= 597) {
                    dragX = -999999;
                    dragY = -999999;
                    return;
                }
                dragX = x;
                dragY = y;
                return;
        }
    }

    /**
     * Two 85 by 50 release buttons for keys 52 and 54 at y 484, with only the footer overlay.
     */
    private void layoutResult() {
        setLayoutFlags(false, true);
        setButton(4, 87, 484, 85, 50, 1);
        setButton(6, 312, 484, 85, 50, 1);
    }

    private void updateResult() {
        dispatchTouch(pointerX, pointerY);
    }

    /**
     * Hold buttons 4 and 6 at x 218 and 384 are placed beside the selected row sprite; a selection
     * outside 0 to 2 sets neither. The index is recorded so updateDifficulty can spot a change.
     */
    private void layoutDifficulty() {
        setLayoutFlags(true, true);
        lastMenuChoice = GameState.selectedIndex;
        if (GameState.selectedIndex == 0) {
            setButton(4, 218, 406, 85, 70, 0);
            setButton(6, 384, 406, 85, 70, 0);
        } else if (GameState.selectedIndex == 1) {
            setButton(4, 218, 486, 85, 70, 0);
            setButton(6, 384, 486, 85, 70, 0);
        } else if (GameState.selectedIndex == 2) {
            setButton(4, 218, 546, 85, 70, 0);
            setButton(6, 384, 546, 85, 70, 0);
        }
    }

    /**
     * Three 195 by 80 row sprites at x 10 and y 400, 480 and 560; on screen 14 a release over them
     * fires nothing, so they only move the selection.
     */
    private void layoutChoices() {
        addSprite(10, 400, 195, 80, 53);
        addSprite(10, 480, 195, 80, 53);
        addSprite(10, 560, 195, 80, 53);
    }

    /**
     * A selection change asks for a relayout on the next update so the side buttons move to the
     * new row.
     */
    private void updateDifficulty() {
        if (GameState.selectedIndex != lastMenuChoice && lastMenuChoice != -1) {
            needsRedraw = true;
        }
        dispatchTouch(pointerX, pointerY);
        hitTestSprites(pointerX, pointerY);
    }

    /**
     * Release buttons 2 and 8 (keys 50 and 56), 129 by 87 at x 179, near the top and bottom.
     */
    private void layoutHelp() {
        setLayoutFlags(true, true);
        setButton(2, 179, 89, 129, 87, 1);
        setButton(8, 179, 636, 129, 87, 1);
    }

    private void updateHelp() {
        dispatchTouch(pointerX, pointerY);
    }

    /**
     * Only the header overlay; no other button is set.
     */
    private void layoutLoading() {
        setLayoutFlags(true, false);
    }

    private void updateLoading() {
        dispatchTouch(pointerX, pointerY);
    }

    /**
     * Records a press at (x, y) for the next update and forwards it to TouchInput; makePoint
     * returns the pair unchanged. Only the last of setPressAt, setHoldAt and setReleaseAt before
     * an update is seen, so a press and a release between two updates reach the layouts as a
     * release.
     */
    final void setPressAt(int x, int y) {
        int pos[] = makePoint(x, y);
        x = pos[0];
        y = pos[1];
        pointerX = x;
        pointerY = y;
        touchState = 2;
        TouchInput.onPress(pointerX, pointerY);
    }

    /**
     * Records a release; type 1 buttons, region taps and sprite firing act on this state, which
     * stays until the next touch call or a handler resets it.
     */
    final void setReleaseAt(int x, int y) {
        int pos[] = makePoint(x, y);
        x = pos[0];
        y = pos[1];
        pointerX = x;
        pointerY = y;
        touchState = 1;
        TouchInput.onRelease(pointerX, pointerY);
    }

    /**
     * Records a finger held at (x, y); type 0 buttons stay down, and sprites and regions under it
     * move the selection.
     */
    final void setHoldAt(int x, int y) {
        int pos[] = makePoint(x, y);
        x = pos[0];
        y = pos[1];
        pointerX = x;
        pointerY = y;
        touchState = 0;
        TouchInput.onHold(pointerX, pointerY);
    }

    /**
     * Both helpers go straight to the shared game and leave the button table alone; a one-shot
     * press must also call markKeyPressed to get its release on the next update.
     */
    private static void pressKey(int keyCode) {
        game.keyPressed(keyCode);
    }

    private static void releaseKey(int keyCode) {
        game.keyReleased(keyCode);
    }

    private static int[] makePoint(int x, int y) {
        return new int[] { x, y };
    }

    /**
     * Arms the sprite release delay and clears holdActive.
     */
    private void setHoldCounter(int count) {
        holdActive = false;
        holdCounter = count;
    }

    /**
     * Drops the touch, so every hit test sees state -1 until the next touch call, sets the timer
     * to -1 so the input blocks run at once, and zeroes the sprite counter. Button states and
     * queued one-shot releases are left alone.
     */
    private void resetTouch() {
        pointerX = -9999;
        pointerY = -9999;
        touchState = -1;
        transitionTimer = -1;
        holdCounter = 0;
    }

    /**
     * Takes effect at the next update, which lays the current screen out again without clearing
     * the touch, the sprites or the regions.
     */
    public final void requestRedraw() {
        needsRedraw = true;
    }
    
    /**
     * Flags the first button whose key code matches, so update releases that key next time; a key
     * absent from the table is never released this way. The bound 14 is the table length.
     */
    private void markKeyPressed(int keyCode) {
        int i = 0;
        while (i < 14) {
            if (buttons[i][4] == keyCode) {
                pressedKeys[i] = true;
                return;
            }
            i++;
        }
    }

    /**
     * Disables the button by setting its state to 0; the rectangle stays, and no key event is sent
     * even if the button was down.
     */
    public static void clearButton(int id) {
        buttons[id][5] = 0;
    }

    /**
     * Places and enables the button; the state becomes 1 even if it was 2, with no release sent.
     * The key code in column 4 is never changed.
     */
    public static void setButton(int id, int x, int y, int w, int h, int type) {
        buttons[id][0] = x;
        buttons[id][1] = y;
        buttons[id][2] = w;
        buttons[id][3] = h;
        buttons[id][5] = 1;
        buttons[id][6] = type;
    }

    /**
     * Always a type 1 release button.
     */
    private void showButton(int id, int x, int y, int w, int h) {
        setButton(id, x, y, w, h, 1);
    }

    /** The flag is ignored; the button always gets type 1. */
    public final void showButtonSel(int id, int x, int y, int w, int h, boolean selected) {
        setButton(id, x, y, w, h, 1);
    }

    /**
     * Inclusive on all edges, so a button at (0, 0) sized 480 by 800 contains (480, 800).
     */
    private static boolean isPointInButton(int id, int x, int y) {
        if (x >= buttons[id][0] && x <= buttons[id][0] + buttons[id][2]
                && y >= buttons[id][1] && y <= buttons[id][1] + buttons[id][3]) {
            return true;
        }
        return false;
    }

    /**
     * Disables all 14 buttons, overlays included.
     */
    private void clearButtons() {
        for (int i = 0; i < buttons.length; i++) {
            clearButton(i);
        }
    }

    /**
     * True while dispatchTouch holds the button in state 2, that is while a finger is on it.
     */
    public static boolean isButtonPressed(int id) {
        return buttons[id][5] == 2;
    }

    /**
     * Moves the button without touching its state or type.
     */
    private static void setButtonRect(int id, int x, int y, int w, int h) {
        buttons[id][0] = x;
        buttons[id][1] = y;
        buttons[id][2] = w;
        buttons[id][3] = h;
    }

    private void clearSprites() {
        spriteCount = 0;
    }

    /**
     * Adds count sprites, each offset by (xStep, yStep) from the last, all stored with key 53:
     * three from (10, 20) with step (0, 50) start at y 20, 70 and 120.
     */
    private void addSpriteRow(int count, int x, int y, int w, int h, int xStep, int yStep, int flags) {
        int cx = x;
        int cy = y;

        for (int i = 0; i < count; i++) {
            addSprite(cx, cy, w, h, 53);
            cx += xStep;
            cy += yStep;
        }
    }

    /**
     * Appends one record; past 100 sprites the call does nothing.
     */
    private void addSprite(int x, int y, int w, int h, int keyCode) {
        if (spriteCount < MAX_SPRITES) {
            int off = spriteCount * SPRITE_FIELDS;
            spriteData[off++] = x;
            spriteData[off++] = y;
            spriteData[off++] = w;
            spriteData[off++] = h;
            spriteData[off] = keyCode;
            spriteCount++;
        }
    }

    /**
     * Finds the first sprite, in insertion order, whose half-open rectangle holds the point, and
     * returns its index or -1; with no touch it returns -1 and changes nothing. A press or hold
     * moves the selection; a release fires the sprite's key as a one-shot once holdCounter has
     * counted down, with rules per screen id.
     */
    private int hitTestSprites(int x, int y) {
        if (touchState == -1) {
            return -1;
        }

        int hitIndex = -1;
        int off = 0;
        int count = spriteCount;
        int k = 0;

        while (k < count) {
            int sx = spriteData[off];
            int sy = spriteData[off + 1];
            int sw = spriteData[off + 2];
            int sh = spriteData[off + 3];
            off += SPRITE_FIELDS;

            // Half-open test: a sprite at x 22 and 212 wide takes x 22 to 233.
            if (x >= sx && y >= sy && x < sx + sw && y < sy + sh) {
                hitIndex = k;
                break;
            }
            k++;
        }

        if (hitIndex >= 0) {
            switch (touchState) {
                case 0:
                case 2:
                    // Screen 9 only tracks the hovered sprite. Elsewhere selectionChanged tells
                    // whether the hit differs from the old selection, and the sprite becomes the
                    // selection unless its item flags have the sign bit set.
                    if (GameState.screenId == 9) {
                        GameState.hoverIndex = hitIndex;
                        break;
                    }
                    if (GameState.selectedIndex != hitIndex) {
                        GameState.selectionChanged = true;
                    } else {
                        GameState.selectionChanged = false;
                    }
                    if ((GameState.itemFlags[hitIndex] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                        GameState.selectedIndex = hitIndex;
                    }
                    break;

                case 1:
                    holdActive = true;
                    // Each update that sees a release over a sprite spends one count; with a
                    // counter of 2, the key fires on the third such update unless the touch was
                    // reset first.
                    if (holdCounter != 0) {
                        holdCounter--;
                        break;
                    }

                    // Screen 9 fires on any sprite; screen 14 fires nothing; screen 8 selects any
                    // sprite but fires only for sprite 0; other screens fire only for items whose
                    // sign bit is clear.
                    if (GameState.screenId == 9) {
                        GameState.hoverIndex = hitIndex;
                        pressKey(spriteData[hitIndex * SPRITE_FIELDS + 4]);
                        markKeyPressed(spriteData[hitIndex * SPRITE_FIELDS + 4]);
                        pendingRelease = true;
                        holdActive = false;
                        break;
                    }

                    if (GameState.screenId == 14) {
                        break;
                    }

                    if (GameState.screenId == 8) {
                        GameState.selectedIndex = hitIndex;
                        if (hitIndex == 0) {
                            pressKey(spriteData[hitIndex * SPRITE_FIELDS + 4]);
                            markKeyPressed(spriteData[hitIndex * SPRITE_FIELDS + 4]);
                            pendingRelease = true;
                            holdActive = false;
                        }
                        break;
                    }

                    if ((GameState.itemFlags[hitIndex] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                        GameState.selectedIndex = hitIndex;
                        pressKey(spriteData[hitIndex * SPRITE_FIELDS + 4]);
                        markKeyPressed(spriteData[hitIndex * SPRITE_FIELDS + 4]);
                        pendingRelease = true;
                        holdActive = false;
                        break;
                    }

                    // An item with the sign bit set still raises pendingRelease, so the screen
                    // re-arms the counter as if it had fired.
                    pendingRelease = true;
                    GameState.selectionChanged = false;
                    break;

                default:
                    break;
            }
        } else {
            // A miss clears holdActive and selectionChanged whatever the touch state.
            holdActive = false;
            GameState.selectionChanged = false;
        }

        return hitIndex;
    }

    /**
     * Stores a region in the slot already holding the same id, else in the first slot whose flag
     * bit 1 is clear, else at the end while fewer than 40 are in use; with no slot the region is
     * dropped. The flags become 3 every time, so rewriting an id also drops its mark.
     */
    private void addHitRegion(int id, int x, int y, int w, int h) {
        int slot = -1;
        int off = 0;
        int count = hitRegionCount;

        // already exists?
        for (int k = 0; k < count; k++) {
            if (hitRegions[off] == id) {
                slot = k;
                break;
            }
            off += REGION_FIELDS;
        }

        // find free slot
        if (slot == -1) {
            off = 0;
            for (int k = 0; k < count; k++) {
                if ((hitRegions[off + 5] & 1) == 0) {
                    slot = k;
                    break;
                }
                off += REGION_FIELDS;
            }
        }

        // expand if needed
        if (slot == -1 && count < MAX_HIT_REGIONS) {
            slot = count;
            hitRegionCount++;
        }

        if (slot >= 0) {
            int base = slot * REGION_FIELDS;
            hitRegions[base]     = id;
            hitRegions[base + 1] = x;
            hitRegions[base + 2] = y;
            hitRegions[base + 3] = w;
            hitRegions[base + 4] = h;
            hitRegions[base + 5] = 3;
        }

        // simple O(n^2) sort by id
        GameScreen self = this;
        count = self.hitRegionCount;
        int offA = 0;
        int offB;
        int swapped;

        int[] temp = new int[REGION_FIELDS];

        // Each pass swaps the block at offA with any later block of smaller id, and the loop stops
        // after the first pass with no swap. The callers here add ids in ascending order, so the
        // first pass finds nothing to swap and a call costs one scan; isRegionActive needs the
        // table ordered by id.
        for (int i = 0; i < count - 1; i++) {
            offB = offA + REGION_FIELDS;
            swapped = 0;

            for (int j = i + 1; j < count; j++) {
                if (self.hitRegions[offA] > self.hitRegions[offB]) {
                    // swap blocks
                    System.arraycopy(self.hitRegions, offA, temp, 0, REGION_FIELDS);
                    System.arraycopy(self.hitRegions, offB, self.hitRegions, offA, REGION_FIELDS);
                    System.arraycopy(temp, 0, self.hitRegions, offB, REGION_FIELDS);
                    swapped = 1;
                }
                offB += REGION_FIELDS;
            }
            offA += REGION_FIELDS;
            if (swapped == 0) {
                break;
            }
        }
    }

    private void clearHitRegions() {
        hitRegionCount = 0;
    }

    /**
     * Runs every enabled button against the pointer from the highest id down; the first one
     * containing the point takes the touch and the rest are handled as if outside, so buttons 12
     * and 13 win over lower ids they overlap. Nothing happens without a touch.
     */
    private void dispatchTouch(int x, int y) {
        if (touchState == -1) {
            return;
        }

        boolean done = false;

        for (int i = buttons.length - 1; i >= 0; i--) {
            int type = buttons[i][6];

            boolean enabled = buttons[i][5] > 0;
            if (!enabled) {
                continue;
            }

            switch (type) {
                // Type 0 keeps its key down while the finger is inside: pressed on entry; released
                // when the finger leaves or another button takes the touch, if it was down; and
                // released on a release inside, which also ends the touch.
                case 0:
                    if (done || !isPointInButton(i, x, y)) {
                        if (buttons[i][5] == 2) {
                            int key1 = buttons[i][4];
                            game.keyReleased(key1);
                        }
                        buttons[i][5] = 1;
                        break;
                    }
                    done = true;
                    if (touchState == 1) {
                        int key1 = buttons[i][4];
                        game.keyReleased(key1);
                        touchState = -1;
                        buttons[i][5] = 1;
                        resetTouch();
                        break;
                    }

                    if (touchState != 2 && touchState != 0) {
                        break;
                    }

                    // Only the first update inside sends the press; later holds keep state 2
                    // without repeating it.
                    if (buttons[i][5] != 2) {
                        int key1 = buttons[i][4];
                        game.keyPressed(key1);
                    }
                    buttons[i][5] = 2;
                    break;

                // Type 1 fires on release: a press or hold inside only shows state 2, moving out
                // sends nothing, and a release inside sends the key as a one-shot and ends the
                // touch.
                case 1:
                    if (done || !isPointInButton(i, x, y)) {
                        buttons[i][5] = 1;
                        break;
                    }
                    done = true;
                    if (touchState == 1) {
                        GameScreen self = this;
                        int key1 = buttons[i][4];
                        game.keyPressed(key1);
                        resetTouch();
                        buttons[i][5] = 1;
                        self.markKeyPressed(buttons[i][4]);
                        break;
                    }
                    if (touchState == 2 || touchState == 0) {
                        buttons[i][5] = 2;
                    }
                    break;

                // Type 2 fires on press: the key goes out as a one-shot and the touch ends, so the
                // button shows state 1 until a later hold arrives.
                case 2:
                    if (done || !isPointInButton(i, x, y)) {
                        buttons[i][5] = 1;
                        break;
                    }
                    done = true;
                    if (touchState == 2) {
                        GameScreen self = this;
                        int key1 = buttons[i][4];
                        game.keyPressed(key1);
                        resetTouch();
                        self.markKeyPressed(buttons[i][4]);
                        buttons[i][5] = 1;
                    }
                    if (touchState == 2 || touchState == 0) {
                        buttons[i][5] = 2;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Matches the pointer against the region table by touch state and leaves the outcome in
     * tapPending, releasePending, pressedId and releasedId for the caller to read in the same
     * update. With no regions it returns at once and leaves the two flags as they were.
     */
    private void handleTouch(int x, int y) {
        if (hitRegionCount == 0) {
            return;
        }

        int off = 0;
        boolean handled = false;

        tapPending = false;
        releasePending = false;

        switch (touchState) {
            case -1:
                // When the touch ends, the marks are cleared once; lastMode stops the loop from
                // repeating on later idle updates.
                if (lastMode != -1) {
                    lastMode = -1;
                    for (int k = 0; k < hitRegionCount; k++) {
                        hitRegions[off + 5] &= ~4;
                        off += REGION_FIELDS;
                    }
                }
                return;

            // Hold: the first region with both low flag bits set that holds the point gets mark 4
            // and every other one loses it; the marked region then drives the selection, as a grid
            // cell on screen 9, not at all on screen 12 and as selectedIndex elsewhere.
            case 0:
                lastMode = touchState;
                for (int k = 0; k < hitRegionCount; k++) {
                    if ((hitRegions[off + 5] & 1) != 0 &&
                        (hitRegions[off + 5] & 2) != 0) {
                        int id = hitRegions[off];
                        int hx = hitRegions[off + 1];
                        int hy = hitRegions[off + 2];
                        int hw = hitRegions[off + 3];
                        int hh = hitRegions[off + 4];

                        if (!handled && isPointInRect(x, y, hx, hy, hw, hh)) {
                            hitRegions[off + 5] |= 4;
                            handled = true;
                        } else {
                            hitRegions[off + 5] &= ~4;
                        }

                        if (isRegionActive(id)) {
                            if (GameState.screenId == 9) {
                                GameState.gridColumn = id % 8;
                                GameState.gridRow = id / 8;
                            } else if (GameState.screenId != 12) {
                                if (GameState.selectedIndex != id) {
                                    GameState.selectionChanged = true;
                                } else {
                                    GameState.selectionChanged = false;
                                }
                                GameState.selectedIndex = id;
                            }
                        }
                    }
                    off += REGION_FIELDS;
                }
                return;

            // Release: the first enabled region holding the point becomes a tap, with pressedId
            // and releasedId both set to its id; all marks are cleared, and a tap ends the touch
            // so later updates do not repeat it.
            case 1:
                lastMode = touchState;
                for (int k = 0; k < hitRegionCount; k++) {
                    if (!tapPending &&
                        (hitRegions[off + 5] & 1) != 0 &&
                        (hitRegions[off + 5] & 2) != 0 &&
                        isPointInRect(x, y,
                            hitRegions[off + 1],
                            hitRegions[off + 2],
                            hitRegions[off + 3],
                            hitRegions[off + 4])) {
                        tapPending = true;
                        pressedId = hitRegions[off];
                        releasedId = pressedId;
                    }
                    hitRegions[off + 5] &= ~4;
                    off += REGION_FIELDS;
                }
                if (tapPending) {
                    resetTouch();
                }
                return;

            // Press: the first region holding the point, enabled or not, sets releasePending,
            // releasedId and its mark, and other marks are left as they were. touchState stays 2
            // until a hold or release arrives, so this repeats on each update.
            case 2:
                lastMode = touchState;
                for (int k = 0; k < hitRegionCount; k++) {
                    if (!releasePending &&
                        isPointInRect(x, y,
                            hitRegions[off + 1],
                            hitRegions[off + 2],
                            hitRegions[off + 3],
                            hitRegions[off + 4])) {
                        releasePending = true;
                        releasedId = hitRegions[off];
                        hitRegions[off + 5] |= 4;
                    }
                    off += REGION_FIELDS;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Binary search by id, true when the region found carries mark 4. It needs the table ordered
     * by id; the caller in handleTouch passes an id read from the table, which keeps the target
     * inside [lo, hi) until it is found. With ids 0 to 5 and target 4, mid 3 moves lo to 3 and mid
     * 4 matches.
     */
    public final boolean isRegionActive(int targetId) {

        GameScreen self = this;
        int lo = 0;
        int hi = self.hitRegionCount;

        // inline binary search
        while (hi > lo) {
            int mid = lo + ((hi - lo) >> 1);
            int val = self.hitRegions[mid * REGION_FIELDS];

            if (targetId > val) {
                lo = mid;
            } else if (targetId < val) {
                hi = mid;
            } else {
                if ((self.hitRegions[mid * REGION_FIELDS + 5] & 4) != 0) {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Enables or disables the two overlay release buttons from the layout flags: button 12 at (0,
     * 710), 120 by 90, for the header and button 13 at (359, 715), 120 by 85, for the footer. With
     * altLayout false, every screen id gets the same header rectangle.
     */
    private void layoutOverlays() {
        if (!altLayout) {
            if (headerVisible) {
                if (GameState.screenId == 16) {
                    showButton(12, 0, 710, 120, 90);
                } else if (GameState.screenId == 17) {
                    showButton(12, 0, 710, 120, 90);
                } else {
                    showButton(12, 0, 710, 120, 90);
                }
            } else {
                clearButton(12);
            }
        } else if (headerVisible) {
            if (GameState.screenId == 16) {
                showButton(12, 0, 710, 120, 90);
            } else if (GameState.screenId == 17) {
                showButton(12, 0, 710, 120, 90);
            } else {
                showButton(12, 0, 0, 0, 0);
            }
        } else {
            clearButton(12);
            altLayout = false;
        }
        if (footerVisible) {
            showButton(13, 359, 715, 120, 85);
        } else {
            clearButton(13);
        }
    }

    /**
     * Only records the flags; they take effect when layoutOverlays runs at the end of the layout.
     */
    private void setLayoutFlags(boolean header, boolean footer) {
        headerVisible = header;
        footerVisible = footer;
    }

    /**
     * Buttons first, then the four sprites; a handled sprite release re-arms the two-update
     * counter.
     */
    private void updateCredits() {
        dispatchTouch(pointerX, pointerY);
        hitTestSprites(pointerX, pointerY);
        if (pendingRelease) {
            setHoldCounter(2);
            pendingRelease = false;
        }
    }

}
