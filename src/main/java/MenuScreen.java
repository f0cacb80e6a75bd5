/**
 * Turns touch input into the key presses the game already handles, through a singleton whose
 * update() is called repeatedly. The touch callbacks record the pointer and a touch mode. update()
 * compares the current screen and sub-state with the previous call and, when they differ, rebuilds
 * three hit-test tables: fourteen key buttons, up to 100 sprites and up to 40 id-tagged touch
 * regions. Layouts are written in portrait coordinates and stored rotated, so they can be compared
 * directly with raw pointer positions. A hit becomes a canvas.keyPressed or keyReleased call, and
 * any press recorded in pressedKeys is released at the start of the next update, so a synthetic
 * tap lasts one update.
 */
final class MenuScreen implements InputHandler {
   /**
    * Pointer position in raw screen space. -9999 lies far outside every button, sprite and region,
    * so no hit test matches while no touch is recorded.
    */
   private int pointerX = -9999;
   private int pointerY = -9999;
   /**
    * Touch mode of the last event: -1 none, 0 drag (dragAt), 1 release (releaseAt), 2 press
    * (pressAt). The hit tests use it to decide whether a touch holds a key, fires one or only
    * highlights.
    */
   private int touchMode = -1;
   // Per button: rotated x, rotated y, width, height, key code, state (0 hidden, 1 shown, 2 held), type
   private static int[][] buttons = new int[][]{
      {-1, -1, -1, -1, 48, 0, 0},
      {-1, -1, -1, -1, 49, 0, 0},
      {-1, -1, -1, -1, 50, 0, 0},
      {-1, -1, -1, -1, 51, 0, 0},
      {-1, -1, -1, -1, 52, 0, 0},
      {-1, -1, -1, -1, 53, 0, 0},
      {-1, -1, -1, -1, 54, 0, 0},
      {-1, -1, -1, -1, 55, 0, 0},
      {-1, -1, -1, -1, 56, 0, 0},
      {-1, -1, -1, -1, 57, 0, 0},
      {-1, -1, -1, -1, 35, 0, 0},
      {-1, -1, -1, -1, 42, 0, 0},
      {-1, -1, -1, -1, -6, 0, 0},
      {-1, -1, -1, -1, -7, 0, 0}
   };
   /**
    * Screen and sub-state seen on the previous update; a difference from ArrayUtil triggers a full
    * reset and relayout. lastSubState is only tracked on screen 25 and is -1 on every other
    * screen.
    */
   private int lastScreen = -1;
   private int lastSubState = -1;
   private int lastFocus = -1;
   private boolean stateChanged = true;
   /**
    * Key target shared through a static field. The constructor sets it, so only the canvas passed
    * to the first getInstance call is kept.
    */
   private static ArrayUtil canvas;
   private static MenuScreen instance;
   /**
    * One flag per button row, set when a synthetic key press was sent, so that update releases
    * that key on its next call.
    */
   private boolean[] pressedKeys = new boolean[14];
   /**
    * clearPointer sets this to -1, and it drops by one on each update that sees no state change.
    * The per-screen input code runs only while it is below zero.
    */
   private int frameCountdown = 0;
   /**
    * Number of release frames that pickSprite counts down before firing a sprite. resetHold sets
    * it and clearPointer zeroes it.
    */
   public int holdCounter = 0;
   public boolean pressed = false;
   /**
    * Set by pickSprite after a sprite selection fires. Screens 15, 20 and 23 then re-arm the
    * two-frame hold with resetHold(2).
    */
   private boolean selectionPending = false;
   private boolean redrawNeeded = false;
   /**
    * Difficulty that the screen 8 arrow buttons were placed for; when the current difficulty
    * differs, a redraw is requested.
    */
   private int savedDifficulty = -1;
   /**
    * Index of the sprite under the pointer on screen 15, or -1 when there is none; exposed as a
    * public static.
    */
   public static int hoveredIndex = -1;
   /**
    * True while screen 12 shows its paused or game-over layout, which makes each input frame
    * request a rebuild.
    */
   private boolean pendingRefresh = false;
   private int savedTrack = -1;
   /**
    * One flag per track, 0 to 4. Each screen 12 layout clears all of them and sets the entry for
    * the current track.
    */
   public static boolean[] trackShown = new boolean[]{false, false, false, false, false};
   /**
    * False while screen 12 is walking its cursor towards a tapped slot. Touch regions are not
    * dispatched until it is true again.
    */
   public boolean inputReady = true;
   /**
    * Slot the walk assumes the game cursor is on. -1 makes the first step press key 54 and assume
    * the track's first slot.
    */
   private int cursorSlot = -1;
   private int tappedSlot = -1;
   private boolean moveReady = true;
   /**
    * Last ArrayUtil.selectedSlot the walk saw. -2 means no walk has started yet, which disables
    * the selection-change check.
    */
   private int lastSelection = -2;
   /**
    * Counts the steps made while cursorSlot already equals tappedSlot; reaching 1 ends the walk.
    */
   private int framesAtTarget = 0;
   /**
    * Muted state last seen by screen 25's redraw check. It is separate from lastMutedSeen, which
    * forces a full reset in update.
    */
   private static boolean lastMuted = ArrayUtil.muted;
   private static int lastLevelShown = -1;
   private static boolean lastMutedSeen = ArrayUtil.muted;
   /**
    * Number of sprites in use. Each sprite takes five ints in spriteData (rotated x, rotated y,
    * width, height, key), which leaves room for 100 sprites.
    */
   private int spriteCount;
   private int[] spriteData = new int[500];
   /**
    * Six ints per region, laid out as described at addTouchRegion, with room for 40 regions.
    */
   private int[] touchRegions = new int[240];
   private int touchRegionCount = 0;
   /**
    * Touch mode that dispatchTouch handled last. It lets dispatchTouch clear the highlights only
    * once after a touch ends.
    */
   private int lastTouchMode = -9999;
   /**
    * Region id under the last release. hoverTouchIndex also takes the region under a press.
    */
   private int pressedTouchIndex = -1;
   private int hoverTouchIndex = -1;
   /**
    * Set by dispatchTouch when a release lands on an active region; each screen's handler clears
    * it in the same frame.
    */
   private boolean tapPending = false;
   /**
    * Set by dispatchTouch when a press lands on any region, whatever its flags.
    */
   private boolean releasePending = false;
   /**
    * Whether drawSoftKeys shows button 12 (key -6) and button 13 (key -7).
    */
   private boolean leftSoftKey = false;
   private boolean rightSoftKey = false;
   private boolean softKeyLocked = false;

   /**
    * Each call releases the previous call's synthetic keys, detects a screen change, rebuilds the
    * current screen's layout on a change or a redraw request, and then tests the pointer against
    * that layout.
    */
   public final void update() {
      // Synthetic presses from the previous call are released first, so each one lasts exactly one
      // update. touchMode is also reset, which drops the touch that caused the press.
      for (int index = 0; index < 14; index++) {
         if (this.pressedKeys[index]) {
            releaseKey(buttons[index][4]);
            this.touchMode = -1;
            this.pressedKeys[index] = false;
         }
      }

      boolean changed = false;
      int screen = ArrayUtil.screen;
      // Sub-states only matter on screen 25, whose layoutGame depends on them. Elsewhere, -1 keeps
      // sub-state changes from causing resets.
      int subState = ArrayUtil.screen == 25 ? ArrayUtil.subState : -1;
      if (screen != this.lastScreen) {
         this.lastScreen = screen;
         changed = true;
      }

      if (subState != this.lastSubState) {
         this.lastSubState = subState;
         changed = true;
      }

      if (-1 != this.lastFocus) {
         this.lastFocus = -1;
         changed = true;
      }

      // A mute toggle also counts as a state change, because several screen 25 layouts differ when
      // muted.
      if (lastMutedSeen != ArrayUtil.muted) {
         lastMutedSeen = ArrayUtil.muted;
         changed = true;
      }

      this.stateChanged = changed;
      // A full reset clears the pointer, all sprites and regions, held keys, the soft key flags
      // and every button. The layout below then rebuilds what the screen needs. clearPointer also
      // sets frameCountdown to -1, so input is handled in this same call.
      if (this.stateChanged) {
         this.clearPointer();
         this.clearSprites();
         this.clearTouchRegions();
         ArrayUtil.clearHeldKeys();
         this.setSoftKeys(false, false);
         this.resetAllButtons();
      } else {
         // With no change the countdown keeps falling, so after the first reset it stays below
         // zero and input runs on every call.
         this.frameCountdown--;
      }

      // Every case has the same shape. It rebuilds the layout on stateChanged or redrawNeeded and
      // ends with drawSoftKeys, because the reset hid buttons 12 and 13. It then hit-tests the
      // pointer and clears tapPending and releasePending so neither carries into another frame. A
      // screen with no case gets no touch controls.
      switch (lastScreen) {
         case 3:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               this.resetHold(2);
               // Two sprites side by side, at (15,193) and (120,193), each 100 by 37. A release on
               // either waits through the two-frame hold and then fires key 53.
               this.addSpriteRow(2, 15, 193, 100, 37, 105, 0, 53);
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.pickSprite(this.pointerX, this.pointerY);
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  // Nothing follows the switch, so this return has the same effect as a break.
                  return;
               }
            }
            break;
         case 4:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               // One full-screen type 0 button for key 53: any touch holds the key until the touch
               // is released.
               this.setButton(5, 0, 0, 240, 400, 0);
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.updatePointer();
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 5:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               this.setButton(5, 0, 0, 240, 400, 0);
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.updatePointer();
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 6:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               // Only the left soft key is shown; no other control is added.
               this.showLeftKeyOnly();
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.updateCursor();
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
               }
            }
            break;
         case 7:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               this.setSoftKeys(false, true);
               this.resetHold(3);
               // Two fixed sprites and a row of two, four or three more, spaced 57 apart. The row
               // size depends on whether Navigator has no selection, a locked one or an unlocked
               // one, and the fixed sprites move up as the row grows.
               if (Navigator.getSelected() == -1) {
                  this.addSprite(112, 90, 120, 36, 53);
                  this.addSprite(112, 145, 120, 55, 53);
                  this.addSpriteRow(2, 112, 216, 120, 36, 0, 57, 53);
               } else if (Navigator.isLocked()) {
                  this.addSprite(112, 32, 120, 36, 53);
                  this.addSprite(112, 87, 120, 55, 53);
                  this.addSpriteRow(4, 112, 163, 120, 36, 0, 57, 53);
               } else {
                  this.addSprite(112, 60, 120, 36, 53);
                  this.addSprite(112, 115, 120, 55, 53);
                  this.addSpriteRow(3, 112, 191, 120, 36, 0, 57, 53);
               }

               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               // Buttons are tested before sprites, and pickSprite then handles the choice by
               // sprite index.
               this.processTap(this.pointerX, this.pointerY);
               this.pickSprite(this.pointerX, this.pointerY);
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 8:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               // Arrow buttons 4 and 6 sit beside the sprite of the current difficulty: sprite 1
               // at y 177, sprite 2 at 231, sprite 3 at 283. Difficulty 0 gets no arrows.
               if (ArrayUtil.difficulty == 1) {
                  this.setButton(4, 0, 179, 30, 40, 1);
                  this.setButton(6, 210, 179, 30, 40, 1);
               } else if (ArrayUtil.difficulty == 2) {
                  this.setButton(4, 0, 231, 30, 40, 1);
                  this.setButton(6, 210, 231, 30, 40, 1);
               } else if (ArrayUtil.difficulty == 3) {
                  this.setButton(4, 0, 284, 30, 40, 1);
                  this.setButton(6, 210, 284, 30, 40, 1);
               }

               this.setSoftKeys(true, true);
               this.savedDifficulty = ArrayUtil.difficulty;
               this.resetHold(4);
               this.addSprite(7, 56, 120, 54, 53);
               this.addSprite(0, 177, 240, 40, 53);
               this.addSprite(0, 231, 240, 40, 53);
               this.addSprite(0, 283, 240, 40, 53);
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               // When a key or a sprite press changes the difficulty, the arrows are moved on the
               // next layout.
               if (ArrayUtil.difficulty != this.savedDifficulty) {
                  this.requestRedraw();
               }

               this.processTap(this.pointerX, this.pointerY);
               this.pickSprite(this.pointerX, this.pointerY);
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 9:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               // With a saved game the screen shows two choice sprites and no grid. Otherwise it
               // shows a tappable grid and no sprites.
               if (ArrayUtil.hasSavedGame) {
                  this.setSoftKeys(false, true);
               } else {
                  this.resetAllButtons();
                  this.setSoftKeys(true, true);
               }

               if (ArrayUtil.hasSavedGame) {
                  this.resetHold(2);
                  this.addSpriteRow(2, 35, 137, 98, 36, 0, 49, 53);
               } else {
                  this.clearSprites();
               }

               // Grid cells are 39 by 30, starting at (3,159). Ids 0 to 35 fill six rows of six,
               // and ids 36 to 39 sit on the row below at y 339.
               int x = 3;
               int y = 159;
               int id = 0;
               if (!ArrayUtil.hasSavedGame) {
                  // 6x6 grid of cells followed by a row of four extra cells
                  for (int row = 0; row < 6; row++) {
                     for (int column = 0; column < 6; column++) {
                        this.addTouchRegion(id, x, y, 39, 30);
                        x += 39;
                        id++;
                     }

                     x = 3;
                     y += 30;
                  }

                  // The extra cells continue the id sequence, so id % 6 and id / 6 map them to
                  // columns 0 to 3 of row 6.
                  int extraX = 3;
                  int extraId = 36;

                  for (int extra = 0; extra < 4; extra++) {
                     this.addTouchRegion(extraId, extraX, y, 39, 30);
                     extraX += 39;
                     extraId++;
                  }
               } else {
                  this.clearTouchRegions();
               }

               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.processTap(this.pointerX, this.pointerY);
               this.pickSprite(this.pointerX, this.pointerY);
               // dispatchTouch sets tapPending and pressedTouchIndex when a release lands on a
               // cell.
               this.dispatchTouch(this.pointerX, this.pointerY);
               if (this.tapPending) {
                  if (this.pressedTouchIndex != -1) {
                     ArrayUtil.prevCursorX = ArrayUtil.cursorX;
                     ArrayUtil.prevCursorY = ArrayUtil.cursorY;
                     // The cell id becomes a cursor position; for example, id 14 gives column 2,
                     // row 2. Key 53 (the digit 5 code) is then pressed for one update to act on
                     // that cell.
                     ArrayUtil.cursorX = this.pressedTouchIndex % 6;
                     ArrayUtil.cursorY = this.pressedTouchIndex / 6;
                     pressKey(53);
                     this.markKeyPressed(53);
                  }

                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 12:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               // During play, button 5 is hidden and arrow buttons 4 and 6 are placed for the
               // current track, with no right arrow on track 4. When the game is paused or over, a
               // full-screen button 5 replaces them, and pendingRefresh keeps requesting rebuilds
               // until play resumes.
               if (!ArrayUtil.gameOver && !ArrayUtil.paused) {
                  this.pendingRefresh = false;
                  resetButton(5);
                  if (ArrayUtil.track == 0) {
                     this.addButtonFlagged(6, 185, 63, 55, 35, true);
                     this.addButtonFlagged(4, 0, 58, 55, 35, true);
                  } else if (ArrayUtil.track == 1) {
                     this.addButtonFlagged(6, 185, 48, 55, 35, true);
                     this.addButtonFlagged(4, 0, 83, 55, 35, true);
                  } else if (ArrayUtil.track == 2) {
                     this.addButtonFlagged(6, 185, 87, 55, 35, true);
                     this.addButtonFlagged(4, 0, 51, 55, 35, true);
                  } else if (ArrayUtil.track == 3) {
                     this.addButtonFlagged(6, 185, 71, 55, 35, true);
                     this.addButtonFlagged(4, 0, 70, 55, 35, true);
                  } else if (ArrayUtil.track == 4) {
                     resetButton(6);
                     this.addButtonFlagged(4, 0, 53, 55, 35, true);
                  }
               } else {
                  this.resetMostButtons();
                  this.addButtonFlagged(5, 0, 0, 240, 400, true);
                  this.pendingRefresh = true;
               }

               this.setSoftKeys(true, true);
               this.savedTrack = ArrayUtil.track;

               for (int index = 0; index < trackShown.length; index++) {
                  trackShown[index] = false;
               }

               // Six 30 by 30 regions per track, with ids track*6 to track*6+5; for example, track
               // 2 uses ids 12 to 17.
               this.clearTouchRegions();
               if (ArrayUtil.track == 4) {
                  this.addTouchRegion(24, 59, 73, 30, 30);
                  this.addTouchRegion(25, 59, 105, 30, 30);
                  this.addTouchRegion(26, 127, 105, 30, 30);
                  this.addTouchRegion(27, 127, 57, 30, 30);
                  this.addTouchRegion(28, 179, 57, 30, 30);
                  this.addTouchRegion(29, 179, 90, 30, 30);
               } else if (ArrayUtil.track == 1) {
                  this.addTouchRegion(6, 56, 100, 30, 30);
                  this.addTouchRegion(7, 56, 68, 30, 30);
                  this.addTouchRegion(8, 125, 100, 30, 30);
                  this.addTouchRegion(9, 160, 100, 30, 30);
                  this.addTouchRegion(10, 89, 66, 30, 30);
                  this.addTouchRegion(11, 125, 66, 30, 30);
               } else if (ArrayUtil.track == 2) {
                  this.addTouchRegion(12, 56, 70, 30, 30);
                  this.addTouchRegion(13, 56, 103, 30, 30);
                  this.addTouchRegion(14, 123, 70, 30, 30);
                  this.addTouchRegion(15, 157, 70, 30, 30);
                  this.addTouchRegion(16, 87, 103, 30, 30);
                  this.addTouchRegion(17, 123, 103, 30, 30);
               } else if (ArrayUtil.track == 3) {
                  this.addTouchRegion(18, 57, 87, 30, 30);
                  this.addTouchRegion(19, 93, 87, 30, 30);
                  this.addTouchRegion(20, 57, 55, 30, 30);
                  this.addTouchRegion(21, 125, 55, 30, 30);
                  this.addTouchRegion(22, 125, 119, 30, 30);
                  this.addTouchRegion(23, 125, 87, 30, 30);
               } else if (ArrayUtil.track == 0) {
                  this.addTouchRegion(0, 56, 78, 30, 30);
                  this.addTouchRegion(1, 56, 111, 30, 30);
                  this.addTouchRegion(2, 56, 45, 30, 30);
                  this.addTouchRegion(3, 125, 45, 30, 30);
                  this.addTouchRegion(4, 125, 111, 30, 30);
                  this.addTouchRegion(5, 125, 78, 30, 30);
               }

               // ArrayUtil.track must be 0 to 4 here, or this index throws
               // ArrayIndexOutOfBoundsException.
               trackShown[ArrayUtil.track] = true;
               this.inputReady = true;
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               // A track change, or the paused or game-over layout, forces a rebuild on the next
               // update.
               if (this.savedTrack != ArrayUtil.track || this.pendingRefresh) {
                  this.requestRedraw();
               }

               this.processTap(this.pointerX, this.pointerY);
               // Touches reach the regions only while no walk is running and the game has a
               // selected slot.
               if (this.inputReady && ArrayUtil.selectedSlot != -1) {
                  this.dispatchTouch(this.pointerX, this.pointerY);
               }

               // When the game moves its selection after a simulated key, the walk is re-armed for
               // its next step. This holds each step back until the previous key has taken effect.
               if (this.lastSelection != -2 && this.lastSelection != ArrayUtil.selectedSlot && ArrayUtil.selectedSlot != -1) {
                  this.lastSelection = ArrayUtil.selectedSlot;
                  this.moveReady = true;
               }

               // Walk the cursor one step at a time towards the tapped slot by simulating direction keys
               if (!this.inputReady && this.moveReady && ArrayUtil.selectedSlot != -1) {
                  // For each track, the current slot and the group the tapped slot belongs to
                  // decide one of keys 50, 52, 54 or 56 (digits 2, 4, 6 and 8) and the slot that
                  // key should reach. On track 4 the slots form the chain 24-25-26-27-28-29, and
                  // each step moves one link towards the tapped slot.
                  if (ArrayUtil.track == 4) {
                     switch (this.cursorSlot) {
                        // With no break, this case runs into default, which only breaks, so the
                        // step ends after pressing 54.
                        case -1:
                           pressKey(54);
                           this.markKeyPressed(54);
                           this.cursorSlot = 24;
                        default:
                           break;
                        case 24:
                           if (this.tappedSlot == 25 || this.tappedSlot == 26 || this.tappedSlot == 27 || this.tappedSlot == 28 || this.tappedSlot == 29) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 25;
                           }
                           break;
                        case 25:
                           if (this.tappedSlot == 24) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 24;
                           } else if (this.tappedSlot == 26 || this.tappedSlot == 27 || this.tappedSlot == 28 || this.tappedSlot == 29) {
                              pressKey(54);
                              this.markKeyPressed(54);
                              this.cursorSlot = 26;
                           }
                           break;
                        case 26:
                           if (this.tappedSlot == 24 || this.tappedSlot == 25) {
                              pressKey(52);
                              this.markKeyPressed(52);
                              this.cursorSlot = 25;
                           } else if (this.tappedSlot == 27 || this.tappedSlot == 28 || this.tappedSlot == 29) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 27;
                           }
                           break;
                        case 27:
                           if (this.tappedSlot == 24 || this.tappedSlot == 25 || this.tappedSlot == 26) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 26;
                           } else if (this.tappedSlot == 28 || this.tappedSlot == 29) {
                              pressKey(54);
                              this.markKeyPressed(54);
                              this.cursorSlot = 28;
                           }
                           break;
                        case 28:
                           if (this.tappedSlot == 24 || this.tappedSlot == 25 || this.tappedSlot == 26 || this.tappedSlot == 27) {
                              pressKey(52);
                              this.markKeyPressed(52);
                              this.cursorSlot = 27;
                           } else if (this.tappedSlot == 29) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 29;
                           }
                           break;
                        case 29:
                           if (this.tappedSlot == 24 || this.tappedSlot == 25 || this.tappedSlot == 26 || this.tappedSlot == 27 || this.tappedSlot == 28) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 28;
                           }
                     }
                  } else if (ArrayUtil.track == 1) {
                     // Track 1 forms two branches from slot 8: 7-6-8-9 and 8-11-10. Keys 50 and 56
                     // move between 6 and 7, while 54 and 52 move along the other links.
                     switch (this.cursorSlot) {
                        case -1:
                           pressKey(54);
                           this.markKeyPressed(54);
                           this.cursorSlot = 6;
                        default:
                           break;
                        case 6:
                           if (this.tappedSlot == 7) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 7;
                           } else if (this.tappedSlot == 8 || this.tappedSlot == 9 || this.tappedSlot == 10 || this.tappedSlot == 11) {
                              pressKey(54);
                              this.markKeyPressed(54);
                              this.cursorSlot = 8;
                           }
                           break;
                        case 7:
                           if (this.tappedSlot == 6 || this.tappedSlot == 8 || this.tappedSlot == 9 || this.tappedSlot == 10 || this.tappedSlot == 11) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 6;
                           }
                           break;
                        case 8:
                           if (this.tappedSlot == 6 || this.tappedSlot == 7) {
                              pressKey(52);
                              this.markKeyPressed(52);
                              this.cursorSlot = 6;
                           } else if (this.tappedSlot == 9) {
                              pressKey(54);
                              this.markKeyPressed(54);
                              this.cursorSlot = 9;
                           } else if (this.tappedSlot == 10 || this.tappedSlot == 11) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 11;
                           }
                           break;
                        case 9:
                           if (this.tappedSlot == 6 || this.tappedSlot == 7 || this.tappedSlot == 8 || this.tappedSlot == 10 || this.tappedSlot == 11) {
                              pressKey(52);
                              this.markKeyPressed(52);
                              this.cursorSlot = 8;
                           } else if (this.tappedSlot == 28 || this.tappedSlot == 29) {
                              pressKey(54);
                              this.markKeyPressed(54);
                              this.cursorSlot = 28;
                           }
                           break;
                        case 10:
                           if (this.tappedSlot == 6 || this.tappedSlot == 7 || this.tappedSlot == 11 || this.tappedSlot == 8 || this.tappedSlot == 9) {
                              pressKey(54);
                              this.markKeyPressed(54);
                              this.cursorSlot = 11;
                           }
                           break;
                        case 11:
                           if (this.tappedSlot == 10) {
                              pressKey(52);
                              this.markKeyPressed(52);
                              this.cursorSlot = 10;
                           } else if (this.tappedSlot == 6 || this.tappedSlot == 7 || this.tappedSlot == 8 || this.tappedSlot == 9) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 8;
                           }
                     }
                  } else if (ArrayUtil.track == 2) {
                     // Track 2: 13-12-14-15 and 14-17-16, with key 54 moving from 12 to 14 and 56
                     // from 14 to 17.
                     switch (this.cursorSlot) {
                        case -1:
                           pressKey(54);
                           this.markKeyPressed(54);
                           this.cursorSlot = 12;
                        default:
                           break;
                        case 12:
                           if (this.tappedSlot == 13) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 13;
                           } else if (this.tappedSlot == 14 || this.tappedSlot == 15 || this.tappedSlot == 16 || this.tappedSlot == 17) {
                              pressKey(54);
                              this.markKeyPressed(54);
                              this.cursorSlot = 14;
                           }
                           break;
                        case 13:
                           if (this.tappedSlot == 12 || this.tappedSlot == 14 || this.tappedSlot == 15 || this.tappedSlot == 16 || this.tappedSlot == 17) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 12;
                           }
                           break;
                        case 14:
                           if (this.tappedSlot == 12 || this.tappedSlot == 13) {
                              pressKey(52);
                              this.markKeyPressed(52);
                              this.cursorSlot = 12;
                           } else if (this.tappedSlot == 15) {
                              pressKey(54);
                              this.markKeyPressed(54);
                              this.cursorSlot = 15;
                           } else if (this.tappedSlot == 16 || this.tappedSlot == 17) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 17;
                           }
                           break;
                        case 15:
                           if (this.tappedSlot == 12 || this.tappedSlot == 13 || this.tappedSlot == 14 || this.tappedSlot == 16 || this.tappedSlot == 17) {
                              pressKey(52);
                              this.markKeyPressed(52);
                              this.cursorSlot = 14;
                           }
                           break;
                        case 16:
                           if (this.tappedSlot == 12 || this.tappedSlot == 13 || this.tappedSlot == 14 || this.tappedSlot == 17 || this.tappedSlot == 15) {
                              pressKey(54);
                              this.markKeyPressed(54);
                              this.cursorSlot = 17;
                           }
                           break;
                        case 17:
                           if (this.tappedSlot == 16) {
                              pressKey(52);
                              this.markKeyPressed(52);
                              this.cursorSlot = 16;
                           } else if (this.tappedSlot == 12 || this.tappedSlot == 13 || this.tappedSlot == 14 || this.tappedSlot == 15) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 14;
                           }
                     }
                  } else if (ArrayUtil.track == 3) {
                     // Track 3: 19-18-20-21-23-22, with keys 54 and 52 between 18 and 19, and
                     // between 20 and 21.
                     switch (this.cursorSlot) {
                        case -1:
                           pressKey(54);
                           this.markKeyPressed(54);
                           this.cursorSlot = 18;
                        default:
                           break;
                        case 18:
                           if (this.tappedSlot == 19) {
                              pressKey(54);
                              this.markKeyPressed(54);
                              this.cursorSlot = 19;
                           } else if (this.tappedSlot == 20 || this.tappedSlot == 21 || this.tappedSlot == 22 || this.tappedSlot == 23) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 20;
                           }
                           break;
                        case 19:
                           if (this.tappedSlot == 18 || this.tappedSlot == 20 || this.tappedSlot == 21 || this.tappedSlot == 22 || this.tappedSlot == 23) {
                              pressKey(52);
                              this.markKeyPressed(52);
                              this.cursorSlot = 18;
                           }
                           break;
                        case 20:
                           if (this.tappedSlot == 18 || this.tappedSlot == 19) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 18;
                           } else if (this.tappedSlot == 21 || this.tappedSlot == 22 || this.tappedSlot == 23) {
                              pressKey(54);
                              this.markKeyPressed(54);
                              this.cursorSlot = 21;
                           }
                           break;
                        case 21:
                           if (this.tappedSlot == 18 || this.tappedSlot == 19 || this.tappedSlot == 20) {
                              pressKey(52);
                              this.markKeyPressed(52);
                              this.cursorSlot = 20;
                           } else if (this.tappedSlot == 22 || this.tappedSlot == 23) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 23;
                           }
                           break;
                        case 22:
                           if (this.tappedSlot == 18 || this.tappedSlot == 19 || this.tappedSlot == 20 || this.tappedSlot == 21 || this.tappedSlot == 23) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 23;
                           }
                           break;
                        case 23:
                           if (this.tappedSlot == 18 || this.tappedSlot == 19 || this.tappedSlot == 20 || this.tappedSlot == 21) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 21;
                           } else if (this.tappedSlot == 22) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 22;
                           }
                     }
                  } else if (ArrayUtil.track == 0) {
                     // Track 0 branches from slot 0 to slots 1, 2 and 5, and slot 5 leads on to 3
                     // and 4. For example, from 0 with 4 tapped, key 54 reaches 5, and on the next
                     // step key 56 reaches 4.
                     switch (this.cursorSlot) {
                        case -1:
                           pressKey(54);
                           this.markKeyPressed(54);
                           this.cursorSlot = 0;
                        default:
                           break;
                        case 0:
                           if (this.tappedSlot == 1) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 1;
                           } else if (this.tappedSlot == 2) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 2;
                           } else if (this.tappedSlot == 3 || this.tappedSlot == 4 || this.tappedSlot == 5) {
                              pressKey(54);
                              this.markKeyPressed(54);
                              this.cursorSlot = 5;
                           }
                           break;
                        case 1:
                           if (this.tappedSlot == 0 || this.tappedSlot == 2 || this.tappedSlot == 3 || this.tappedSlot == 4 || this.tappedSlot == 5) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 0;
                           }
                           break;
                        case 2:
                           if (this.tappedSlot == 0 || this.tappedSlot == 1 || this.tappedSlot == 3 || this.tappedSlot == 4 || this.tappedSlot == 5) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 0;
                           }
                           break;
                        case 3:
                           if (this.tappedSlot == 0 || this.tappedSlot == 1 || this.tappedSlot == 2 || this.tappedSlot == 4 || this.tappedSlot == 5) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 5;
                           }
                           break;
                        case 4:
                           if (this.tappedSlot == 0 || this.tappedSlot == 1 || this.tappedSlot == 2 || this.tappedSlot == 3 || this.tappedSlot == 5) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 5;
                           }
                           break;
                        case 5:
                           if (this.tappedSlot == 0 || this.tappedSlot == 1 || this.tappedSlot == 2) {
                              pressKey(52);
                              this.markKeyPressed(52);
                              this.cursorSlot = 0;
                           } else if (this.tappedSlot == 3) {
                              pressKey(50);
                              this.markKeyPressed(50);
                              this.cursorSlot = 3;
                           } else if (this.tappedSlot == 4) {
                              pressKey(56);
                              this.markKeyPressed(56);
                              this.cursorSlot = 4;
                           }
                     }
                  }

                  // After any step the walk waits for the next selection change. Once cursorSlot
                  // equals tappedSlot, framesAtTarget becomes 1; the next re-armed step matches no
                  // branch, presses nothing, and restores inputReady.
                  this.moveReady = false;
                  if (this.framesAtTarget == 1) {
                     this.inputReady = true;
                     this.moveReady = true;
                     this.framesAtTarget = 0;
                  } else if (this.cursorSlot == this.tappedSlot) {
                     this.framesAtTarget++;
                  } else {
                     this.framesAtTarget = 0;
                  }
               }

               if (this.tapPending) {
                  // A release on a region starts a walk only when autoMode is 1, the game has a
                  // selected slot, and slotAvailable marks the released region. Releasing on the
                  // slot that is already selected confirms it with key 53; any other slot clears
                  // inputReady, so the walk begins on the next update.
                  if (this.inputReady
                     && this.hoverTouchIndex != -1
                     && ArrayUtil.autoMode == 1
                     && ArrayUtil.selectedSlot != -1
                     && ArrayUtil.slotAvailable[this.pressedTouchIndex][0] != 0) {
                     this.cursorSlot = ArrayUtil.selectedSlot;
                     this.lastSelection = ArrayUtil.selectedSlot;
                     this.tappedSlot = this.hoverTouchIndex;
                     if (this.lastSelection == this.hoverTouchIndex) {
                        pressKey(53);
                        this.markKeyPressed(53);
                     } else if (this.cursorSlot != this.tappedSlot) {
                        this.inputReady = false;
                     }
                  }

                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 13:
            // Four choice sprites: a 100 by 55 one at the top and three 118 by 36 ones below it,
            // all on key 53 with the two-frame hold.
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               this.setSoftKeys(false, true);
               this.resetHold(2);
               this.addSprite(125, 95, 100, 55, 53);
               this.addSprite(115, 166, 118, 36, 53);
               this.addSprite(115, 222, 118, 36, 53);
               this.addSprite(115, 276, 118, 36, 53);
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.processTap(this.pointerX, this.pointerY);
               this.pickSprite(this.pointerX, this.pointerY);
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 14:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               // The difficulty arrows are placed first and the three slot sprites second; both
               // layouts depend only on ArrayUtil.difficulty.
               this.layoutDifficulty();
               this.layoutSlots();
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.updateSelection();
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 15:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               this.setSoftKeys(true, true);
               // Arrow buttons for keys 52 and 54 fire on release, next to six sprites placed at
               // varying heights.
               this.setButton(4, 0, 93, 30, 30, 1);
               this.setButton(6, 210, 93, 30, 30, 1);
               this.resetHold(2);
               this.addSprite(4, 180, 30, 30, 53);
               this.addSprite(46, 205, 35, 35, 53);
               this.addSprite(84, 213, 35, 35, 53);
               this.addSprite(121, 232, 35, 35, 53);
               this.addSprite(151, 200, 35, 35, 53);
               this.addSprite(201, 240, 35, 35, 53);
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.processTap(this.pointerX, this.pointerY);
               // The picked sprite index is published every input frame, including -1 when the
               // pointer is off every sprite.
               hoveredIndex = this.pickSprite(this.pointerX, this.pointerY);
               // A fired selection re-arms the two-frame hold, so the next release also has to
               // wait.
               if (this.selectionPending) {
                  this.resetHold(2);
                  this.selectionPending = false;
               }

               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 16:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               this.setSoftKeys(true, true);
               // Up and down buttons for keys 50 and 56 at the top and bottom of the screen,
               // firing on release.
               this.setButton(2, 148, 60, 36, 28, 1);
               this.setButton(8, 148, 308, 36, 28, 1);
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.updatePointer();
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 17:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               // Only the soft keys are active on this screen.
               this.setSoftKeys(true, true);
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.processTap(this.pointerX, this.pointerY);
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 18:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               this.setSoftKeys(true, true);
               // The arrow buttons for keys 52 and 54 are held while touched and placed at a
               // height chosen by difficulty. The heights differ between the extended and plain
               // layouts.
               if (ArrayUtil.extended) {
                  if (ArrayUtil.difficulty == 0) {
                     this.setButton(4, 0, 81, 35, 53, 0);
                     this.setButton(6, 93, 81, 35, 53, 0);
                  } else if (ArrayUtil.difficulty == 1) {
                     this.setButton(4, 0, 137, 35, 53, 0);
                     this.setButton(6, 93, 137, 35, 53, 0);
                  } else if (ArrayUtil.difficulty == 2) {
                     this.setButton(4, 0, 156, 35, 53, 0);
                     this.setButton(6, 93, 156, 35, 53, 0);
                  } else if (ArrayUtil.difficulty == 3) {
                     this.setButton(4, 0, 145, 35, 53, 0);
                     this.setButton(6, 93, 145, 35, 53, 0);
                  } else if (ArrayUtil.difficulty == 4) {
                     this.setButton(4, 0, 239, 35, 53, 0);
                     this.setButton(6, 93, 239, 35, 53, 0);
                  } else if (ArrayUtil.difficulty == 5) {
                     this.setButton(4, 0, 280, 35, 53, 0);
                     this.setButton(6, 93, 280, 35, 53, 0);
                  }
               } else if (ArrayUtil.difficulty == 0) {
                  this.setButton(4, 0, 83, 35, 53, 0);
                  this.setButton(6, 93, 83, 35, 53, 0);
               } else if (ArrayUtil.difficulty == 3) {
                  this.setButton(4, 0, 188, 50, 53, 0);
                  this.setButton(6, 93, 188, 50, 53, 0);
               } else if (ArrayUtil.difficulty == 1) {
                  this.setButton(4, 0, 150, 35, 53, 0);
                  this.setButton(6, 93, 150, 35, 53, 0);
               } else if (ArrayUtil.difficulty == 2) {
                  this.setButton(4, 0, 150, 35, 53, 0);
                  this.setButton(6, 93, 150, 35, 53, 0);
               } else if (ArrayUtil.difficulty == 4) {
                  this.setButton(4, 0, 238, 35, 53, 0);
                  this.setButton(6, 93, 238, 35, 53, 0);
               } else if (ArrayUtil.difficulty == 5) {
                  this.setButton(4, 0, 280, 35, 53, 0);
                  this.setButton(6, 93, 280, 35, 53, 0);
               }

               // Up and down buttons for keys 50 and 56, firing on release.
               this.setButton(2, 163, 23, 50, 50, 1);
               this.setButton(8, 165, 325, 50, 50, 1);
               // Six regions with ids 0 to 5, one per difficulty; the extended layout places
               // regions 1 to 3 differently.
               if (ArrayUtil.extended) {
                  this.addTouchRegion(0, 155, 73, 67, 64);
                  this.addTouchRegion(1, 130, 140, 30, 40);
                  this.addTouchRegion(2, 210, 160, 30, 40);
                  this.addTouchRegion(3, 170, 150, 40, 40);
                  this.addTouchRegion(4, 145, 240, 70, 45);
                  this.addTouchRegion(5, 135, 290, 90, 30);
               } else {
                  this.addTouchRegion(0, 155, 73, 67, 64);
                  this.addTouchRegion(1, 210, 160, 30, 40);
                  this.addTouchRegion(2, 170, 150, 40, 40);
                  this.addTouchRegion(3, 156, 192, 30, 40);
                  this.addTouchRegion(4, 145, 240, 70, 45);
                  this.addTouchRegion(5, 135, 290, 90, 30);
               }

               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               // A rebuild is requested on every input frame, so the arrow buttons follow the
               // difficulty as touches change it.
               this.requestRedraw();
               this.processTap(this.pointerX, this.pointerY);
               this.dispatchTouch(this.pointerX, this.pointerY);
               if (this.tapPending) {
                  if (this.pressedTouchIndex != -1) {
                     // A release on a region makes its id the difficulty; the press branch below
                     // does the same through hoverTouchIndex.
                     ArrayUtil.difficulty = this.pressedTouchIndex;
                  }

                  this.tapPending = false;
               }

               if (this.releasePending) {
                  if (this.hoverTouchIndex != -1) {
                     ArrayUtil.difficulty = this.hoverTouchIndex;
                  }

                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 20:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               this.setSoftKeys(false, true);
               this.resetHold(2);
               // Five 170 by 35 sprites stacked 50 apart from y 42, or six when hasContinue is
               // set.
               if (ArrayUtil.hasContinue) {
                  this.addSpriteRow(6, 33, 42, 170, 35, 0, 50, 53);
               } else {
                  this.addSpriteRow(5, 33, 42, 170, 35, 0, 50, 53);
               }

               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.processTap(this.pointerX, this.pointerY);
               this.pickSprite(this.pointerX, this.pointerY);
               if (this.selectionPending) {
                  this.resetHold(2);
                  this.selectionPending = false;
               }

               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 22:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               this.setSoftKeys(false, true);
               this.resetHold(2);
               // ArrayUtil.bonusValue sets how many 170 by 38 sprites are stacked 56 apart. They
               // start at y 73 when bonusActive is non-zero, and at y 38 otherwise.
               if (ArrayUtil.bonusActive != 0) {
                  this.addSpriteRow(ArrayUtil.bonusValue, 35, 73, 170, 38, 0, 56, 53);
               } else {
                  this.addSpriteRow(ArrayUtil.bonusValue, 35, 38, 170, 38, 0, 56, 53);
               }

               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.processTap(this.pointerX, this.pointerY);
               this.pickSprite(this.pointerX, this.pointerY);
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 23:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               this.setSoftKeys(false, true);
               this.resetHold(2);
               this.addSpriteRow(4, 35, 100, 170, 38, 0, 56, 53);
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.processTap(this.pointerX, this.pointerY);
               this.pickSprite(this.pointerX, this.pointerY);
               if (this.selectionPending) {
                  this.resetHold(2);
                  this.selectionPending = false;
               }

               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 24:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               // Only pendingAction 10 shows the left soft key. While it holds, every input frame
               // requests a rebuild.
               if (ArrayUtil.pendingAction == 10) {
                  this.setSoftKeys(true, false);
               }

               this.resetHold(2);
               this.addSpriteRow(2, 70, 152, 100, 37, 0, 48, 53);
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               if (ArrayUtil.pendingAction == 10) {
                  this.requestRedraw();
               }

               this.processTap(this.pointerX, this.pointerY);
               this.pickSprite(this.pointerX, this.pointerY);
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 25:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               // layoutGame picks its buttons from ArrayUtil.subState. A sub-state change resets
               // and rebuilds, because update tracks sub-states on this screen.
               this.layoutGame();
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               // lastMuted is static and updated only here, so a mute change brings one extra
               // rebuild.
               if (lastMuted != ArrayUtil.muted) {
                  this.requestRedraw();
                  lastMuted = ArrayUtil.muted;
               }

               this.processTap(this.pointerX, this.pointerY);
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 26:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               // Type 0 buttons for keys 50 and 56 in the 50 by 50 top-left and bottom-left
               // corners, held while touched.
               this.resetMostButtons();
               this.setButton(2, 0, 0, 50, 50, 0);
               this.setButton(8, 0, 350, 50, 50, 0);
               this.setSoftKeys(false, true);
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.processTap(this.pointerX, this.pointerY);
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
            break;
         case 27:
            if (this.stateChanged || this.redrawNeeded) {
               this.redrawNeeded = false;
               this.setSoftKeys(false, true);
               // Buttons for keys 52 and 54, left and right at y 240, firing on release.
               this.setButton(4, 45, 240, 36, 32, 1);
               this.setButton(6, 158, 240, 36, 32, 1);
               this.drawSoftKeys();
            }

            if (this.frameCountdown < 0) {
               this.processTap(this.pointerX, this.pointerY);
               if (this.tapPending) {
                  this.tapPending = false;
               }

               if (this.releasePending) {
                  this.releasePending = false;
                  return;
               }
            }
      }
   }

   /**
    * Flags the first button row that carries key, so the next update releases the key. A key with
    * no matching row is not recorded, and update will not release it.
    */
   private void markKeyPressed(int key) {
      for (int index = 0; index < 14; index++) {
         if (buttons[index][4] == key) {
            this.pressedKeys[index] = true;
            return;
         }
      }
   }

   /**
    * Hides the button; its rectangle is kept, but processTap skips rows in state 0.
    */
   public static void resetButton(int index) {
      buttons[index][5] = 0;
   }

   // Stores the button rotated into the landscape screen space
   private static void setButton(int index, int x, int y, int width, int height, int type) {
      // Portrait (x, y, w, h) is stored as (y, DEFAULT_WIDTH - x - w, h, w). For example, the
      // right soft key at (180, 370, 60, 30) becomes x 370, y DEFAULT_WIDTH - 240, width 30,
      // height 60. State 1 shows the button and drops any held state.
      buttons[index][0] = y;
      buttons[index][1] = ArrayUtil.DEFAULT_WIDTH - x - width;
      buttons[index][2] = height;
      buttons[index][3] = width;
      buttons[index][5] = 1;
      buttons[index][6] = type;
   }

   /**
    * Always registers type 1, so buttons added this way fire on release; drawSoftKeys uses it for
    * buttons 12 and 13.
    */
   private void addButton(int index, int x, int y, int width, int height) {
      setButton(index, x, y, width, height, 1);
   }

   /**
    * Public counterpart of addButton used by screen 12; it also registers a type 1 button.
    */
   public final void addButtonFlagged(int index, int x, int y, int width, int height, boolean flag) {
      setButton(index, x, y, width, height, 1);
   }

   /**
    * The bounds are inclusive on all four sides, unlike containsPoint and pickSprite.
    */
   private static boolean isInsideButton(int index, int x, int y) {
      return x >= buttons[index][0]
            && x <= buttons[index][0] + buttons[index][2]
            && y >= buttons[index][1]
            && y <= buttons[index][1] + buttons[index][3];
   }

   private void resetAllButtons() {
      for (int index = 0; index < buttons.length; index++) {
         resetButton(index);
      }
   }

   // Leaves the two soft key buttons untouched
   private void resetMostButtons() {
      // Covers indices 0 to 11, since rows 12 and 13 are the soft keys.
      for (int index = 0; index < buttons.length - 2; index++) {
         resetButton(index);
      }
   }

   /**
    * Tests only when a touch is recorded, and only visible buttons are considered.
    */
   private void processTap(int x, int y) {
      if (this.touchMode == -1) {
         return;
      }

      boolean hit = false;

      // Buttons are walked from the last row to the first, so the soft keys win over any button
      // they overlap. Only the first hit responds, and every other visible button returns to state
      // 1.
      for (int index = buttons.length - 1; index >= 0; index--) {
         int type = buttons[index][6];
         boolean visible = buttons[index][5] > 0;
         if (visible) {
            switch (type) {
               case 0:
                  // Held while touched, released when the touch ends or leaves
                  if (!hit && isInsideButton(index, x, y)) {
                     hit = true;
                     // A press or drag inside sends keyPressed once, on the change to state 2. A
                     // release inside sends keyReleased and clears the pointer, so the following
                     // frames see no touch.
                     if (this.touchMode == 1) {
                        int key = buttons[index][4];
                        canvas.keyReleased(key);
                        this.touchMode = -1;
                        buttons[index][5] = 1;
                        this.clearPointer();
                     } else if (this.touchMode == 2 || this.touchMode == 0) {
                        if (buttons[index][5] != 2) {
                           int key = buttons[index][4];
                           canvas.keyPressed(key);
                        }

                        buttons[index][5] = 2;
                     }
                  } else {
                     // Dragging off the button, or another button taking the hit, releases a key
                     // this button was holding.
                     if (buttons[index][5] == 2) {
                        int key = buttons[index][4];
                        canvas.keyReleased(key);
                     }

                     buttons[index][5] = 1;
                  }
                  break;
               case 1:
                  // Fires when the touch is released over the button
                  if (!hit && isInsideButton(index, x, y)) {
                     hit = true;
                     // A press or drag inside only shows state 2. The key fires when the touch is
                     // released inside, and markKeyPressed arranges its release on the next
                     // update.
                     if (this.touchMode == 1) {
                        int key = buttons[index][4];
                        canvas.keyPressed(key);
                        this.clearPointer();
                        buttons[index][5] = 1;
                        this.markKeyPressed(buttons[index][4]);
                     } else if (this.touchMode == 2 || this.touchMode == 0) {
                        buttons[index][5] = 2;
                     }
                  } else {
                     buttons[index][5] = 1;
                  }
                  break;
               case 2:
                  // Fires as soon as the button is pressed
                  if (!hit && isInsideButton(index, x, y)) {
                     hit = true;
                     // On a press the key fires at once, and clearPointer sets touchMode to -1, so
                     // the next check leaves state 1. A drag inside only shows state 2 and fires
                     // nothing.
                     if (this.touchMode == 2) {
                        int key = buttons[index][4];
                        canvas.keyPressed(key);
                        this.clearPointer();
                        this.markKeyPressed(buttons[index][4]);
                        buttons[index][5] = 1;
                     }

                     if (this.touchMode == 2 || this.touchMode == 0) {
                        buttons[index][5] = 2;
                     }
                  } else {
                     buttons[index][5] = 1;
                  }
            }
         }
      }
   }

   /**
    * State 2 means a touch is holding or highlighting the button.
    */
   public static boolean isButtonPressed(int index) {
      return buttons[index][5] == 2;
   }

   /**
    * Sub-states that break, including every unlisted one, fall through to the end and get both
    * soft keys; those that return set their own. The full-area key 53 button ends at y 380, over
    * the soft key row at 370, but processTap tests the soft keys first.
    */
   private void layoutGame() {
      switch (ArrayUtil.subState) {
         case 0:
            // Sub-state 0 is a full-area key 53 button with only the left soft key.
            this.setButton(5, 0, 0, 240, 380, 0);
            this.setSoftKeys(true, false);
            return;
         case 1:
         case 2:
         case 3:
         case 9:
         case 11:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         default:
            break;
         case 4:
            // Sub-state 4 gets the full-area button only when muted.
            if (ArrayUtil.muted) {
               this.setButton(5, 0, 0, 240, 380, 0);
            }

            this.setSoftKeys(true, true);
            return;
         case 5:
            if (ArrayUtil.muted) {
               resetButton(4);
               resetButton(6);
               this.setButton(5, 0, 0, 240, 380, 0);
            } else {
               // When not muted, the lower screen splits into left and right halves for keys 52
               // and 54, held while touched, above a type 1 key 53 button that fires on release.
               this.setButton(4, 0, 200, 120, 115, 0);
               this.setButton(6, 120, 200, 120, 115, 0);
               this.setButton(5, 70, 320, 100, 80, 1);
            }

            this.setSoftKeys(true, true);
            return;
         case 6:
            if (ArrayUtil.muted) {
               this.setButton(5, 0, 0, 240, 380, 0);
               this.setSoftKeys(true, false);
               return;
            }

            // Sub-state 6 when not muted uses a slightly shorter area, 370 high, and gets both
            // soft keys.
            this.setButton(5, 0, 0, 240, 370, 0);
            break;
         case 7:
            // A band for key 53 and a small button 0 (key 48) at the bottom, with only the right
            // soft key.
            this.setButton(5, 0, 255, 240, 115, 0);
            this.setButton(0, 80, 369, 85, 31, 0);
            this.setSoftKeys(false, true);
            return;
         case 8:
            if (ArrayUtil.muted) {
               resetButton(4);
               resetButton(6);
               this.setButton(5, 0, 0, 240, 380, 0);
            } else {
               this.setButton(4, 0, 200, 120, 115, 0);
               this.setButton(6, 120, 200, 120, 115, 0);
            }

            this.setSoftKeys(true, true);
            return;
         case 10:
         case 12:
         case 30:
            this.setButton(5, 0, 0, 240, 380, 0);
            break;
         case 20:
            // Sub-state 20 has left and right arrows for keys 52 and 54 that fire on release.
            this.setButton(4, 5, 292, 58, 55, 1);
            this.setButton(6, 182, 292, 54, 55, 1);
      }

      this.setSoftKeys(true, true);
   }

   /**
    * Places type 0 arrows for difficulty 0, 1 or 2 at y 176, 221 or 266, and records the
    * difficulty in lastLevelShown so updateSelection can request a rebuild when it changes.
    */
   private void layoutDifficulty() {
      this.setSoftKeys(true, true);
      lastLevelShown = ArrayUtil.difficulty;
      if (ArrayUtil.difficulty == 0) {
         this.setButton(4, 100, 176, 55, 50, 0);
         this.setButton(6, 190, 176, 55, 50, 0);
      } else if (ArrayUtil.difficulty == 1) {
         this.setButton(4, 100, 221, 55, 50, 0);
         this.setButton(6, 190, 221, 55, 50, 0);
      } else if (ArrayUtil.difficulty == 2) {
         this.setButton(4, 100, 266, 55, 50, 0);
         this.setButton(6, 190, 266, 50, 50, 0);
      }
   }

   /**
    * Three slot sprites stacked 45 apart at x 0, each 100 by 35, all on key 53.
    */
   private void layoutSlots() {
      this.addSprite(0, 185, 100, 35, 53);
      this.addSprite(0, 230, 100, 35, 53);
      this.addSprite(0, 275, 100, 35, 53);
   }

   /**
    * lastLevelShown of -1 means layoutDifficulty has not run yet, so no rebuild is requested.
    */
   private void updateSelection() {
      if (ArrayUtil.difficulty != lastLevelShown && lastLevelShown != -1) {
         this.redrawNeeded = true;
      }

      this.processTap(this.pointerX, this.pointerY);
      this.pickSprite(this.pointerX, this.pointerY);
   }

   /**
    * Buttons only; screens 4, 5 and 16 have no sprites or regions to test.
    */
   private void updatePointer() {
      this.processTap(this.pointerX, this.pointerY);
   }

   private void showLeftKeyOnly() {
      this.setSoftKeys(true, false);
   }

   private void updateCursor() {
      this.processTap(this.pointerX, this.pointerY);
   }

   /**
    * Records the start of a touch. The pointer keeps raw coordinates to match the rotated tables,
    * while Navigator receives them turned back to portrait, as x = DEFAULT_WIDTH - pointerY and y
    * = pointerX.
    */
   final void pressAt(int x, int y) {
      int[] point = makePoint(x, y);
      this.pointerX = point[0];
      this.pointerY = point[1];
      this.touchMode = 2;
      Navigator.select(ArrayUtil.DEFAULT_WIDTH - this.pointerY, this.pointerX);
   }

   /**
    * Records the end of a touch at this point; the hit tests treat touchMode 1 as the moment that
    * fires type 1 buttons, sprites and regions.
    */
   final void releaseAt(int x, int y) {
      int[] point = makePoint(x, y);
      this.pointerX = point[0];
      this.pointerY = point[1];
      this.touchMode = 1;
      Navigator.highlight(ArrayUtil.DEFAULT_WIDTH - this.pointerY, this.pointerX);
   }

   /**
    * Records a moving touch; the hit tests only highlight or preview with it, except that type 0
    * buttons start holding their key.
    */
   final void dragAt(int x, int y) {
      int[] point = makePoint(x, y);
      this.pointerX = point[0];
      this.pointerY = point[1];
      this.touchMode = 0;
      Navigator.hover(ArrayUtil.DEFAULT_WIDTH - this.pointerY, this.pointerX);
   }

   /**
    * Sends the key straight to the canvas. Pair it with markKeyPressed when the key must be
    * released on the next update.
    */
   private static void pressKey(int key) {
      canvas.keyPressed(key);
   }

   private static void releaseKey(int key) {
      canvas.keyReleased(key);
   }

   /**
    * A new two-element array is allocated for each touch event.
    */
   private static int[] makePoint(int x, int y) {
      return new int[]{x, y};
   }

   /**
    * Arms the release delay: pickSprite needs this many release frames before it fires, and the
    * pressed flag is cleared.
    */
   private void resetHold(int frames) {
      this.holdCounter = frames;
      this.pressed = false;
   }

   /**
    * Sets touchMode to -1 so the hit tests ignore the old position. It also forces frameCountdown
    * to -1 and drops any hold delay.
    */
   private void clearPointer() {
      this.pointerX = -9999;
      this.pointerY = -9999;
      this.touchMode = -1;
      this.frameCountdown = -1;
      this.holdCounter = 0;
   }

   /**
    * Only sets a flag. The current screen's layout is rebuilt on the next update, without the full
    * reset that a screen change causes.
    */
   public final void requestRedraw() {
      this.redrawNeeded = true;
   }

   /**
    * Only the count is reset; later addSprite calls overwrite the old entries.
    */
   private void clearSprites() {
      this.spriteCount = 0;
   }

   /**
    * Each sprite is placed (stepX, stepY) from the previous one and added with key 53. For
    * example, addSpriteRow(3, 112, 191, 120, 36, 0, 57, 53) adds sprites at y 191, 248 and 305.
    */
   private void addSpriteRow(int count, int x, int y, int width, int height, int stepX, int stepY, int key) {
      for (int index = 0; index < count; index++) {
         this.addSprite(x, y, width, height, 53);
         x += stepX;
         y += stepY;
      }
   }

   /**
    * Stored rotated, as in setButton; any call after 100 sprites is ignored.
    */
   private void addSprite(int x, int y, int width, int height, int key) {
      if (this.spriteCount < 100) {
         int offset = this.spriteCount * 5;
         this.spriteData[offset] = y;
         this.spriteData[offset + 1] = ArrayUtil.DEFAULT_WIDTH - x - width;
         this.spriteData[offset + 2] = height;
         this.spriteData[offset + 3] = width;
         this.spriteData[offset + 4] = key;
         this.spriteCount++;
      }
   }

   /**
    * Returns the index of the first sprite whose half-open rectangle holds the point, or -1, and
    * acts on it according to touchMode. A press or drag only previews the choice. A release fires
    * once holdCounter has counted down to zero, one step per update while the release remains
    * recorded.
    */
   private int pickSprite(int x, int y) {
      if (this.touchMode == -1) {
         return -1;
      } else {
         int picked = -1;

         for (int index = 0; index < this.spriteCount; index++) {
            int left = this.spriteData[index * 5];
            int top = this.spriteData[index * 5 + 1];
            int width = this.spriteData[index * 5 + 2];
            int height = this.spriteData[index * 5 + 3];
            if (x >= left && y >= top && x < left + width && y < top + height) {
               picked = index;
               break;
            }
         }

         if (picked >= 0) {
            switch (this.touchMode) {
               case 0:
               case 2:
                  if (ArrayUtil.screen == 9) {
                     ArrayUtil.pendingIndex = picked;
                  } else {
                     if (ArrayUtil.difficulty != picked) {
                        ArrayUtil.selectionChanged = true;
                     } else {
                        ArrayUtil.selectionChanged = false;
                     }

                     // Integer.MIN_VALUE is the sign bit; when it is set, difficulty does not
                     // follow the pointer to that sprite.
                     if ((ArrayUtil.levelFlags[picked] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                        ArrayUtil.difficulty = picked;
                     }
                  }
                  break;
               case 1:
                  // With resetHold(2), a release over a sprite lowers holdCounter to 1 and then 0,
                  // and fires key 53 on the third frame, provided touchMode stays 1.
                  this.pressed = true;
                  if (this.holdCounter == 0) {
                     if (ArrayUtil.screen == 9) {
                        ArrayUtil.pendingIndex = picked;
                        canvas.keyPressed(this.spriteData[picked * 5 + 4]);
                        this.markKeyPressed(this.spriteData[picked * 5 + 4]);
                        this.selectionPending = true;
                        this.pressed = false;
                     } else if (ArrayUtil.screen != 14) {
                        if (ArrayUtil.screen == 8) {
                           ArrayUtil.difficulty = picked;
                           if (picked == 0) {
                              canvas.keyPressed(this.spriteData[picked * 5 + 4]);
                              this.markKeyPressed(this.spriteData[picked * 5 + 4]);
                              this.selectionPending = true;
                              this.pressed = false;
                           }
                        } else if ((ArrayUtil.levelFlags[picked] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                           this.selectionPending = true;
                           ArrayUtil.selectionChanged = false;
                        } else {
                           ArrayUtil.difficulty = picked;
                           canvas.keyPressed(this.spriteData[picked * 5 + 4]);
                           this.markKeyPressed(this.spriteData[picked * 5 + 4]);
                           this.selectionPending = true;
                           this.pressed = false;
                        }
                     }
                  } else {
                     this.holdCounter--;
                  }
            }
         } else {
            // Off every sprite, pressed and selectionChanged are cleared.
            this.pressed = false;
            ArrayUtil.selectionChanged = false;
         }

         return picked;
      }
   }

   // Region layout: id, rotated x, rotated y, rotated width, rotated height, flags (1 used, 2 active, 4 highlighted)
   private void addTouchRegion(int id, int x, int y, int width, int height) {
      // Looks for a slot in three steps: first a region with the same id, overwritten in place;
      // then one whose used bit is clear; then a new entry while fewer than 40 exist. With 40
      // regions and no match, nothing is stored. Coordinates are rotated as in setButton, and
      // flags start at 3: used and active, not highlighted.
      int slot = -1;
      int offset = 0;

      for (int index = 0; index < this.touchRegionCount; index++) {
         if (this.touchRegions[offset] == id) {
            slot = index;
            break;
         }

         offset += 6;
      }

      if (slot == -1) {
         offset = 0;

         for (int index = 0; index < this.touchRegionCount; index++) {
            if ((this.touchRegions[offset + 5] & 1) == 0) {
               slot = index;
               break;
            }

            offset += 6;
         }
      }

      if (slot == -1 && this.touchRegionCount < 40) {
         slot = this.touchRegionCount;
         this.touchRegionCount++;
      }

      if (slot >= 0) {
         offset = slot * 6;
         this.touchRegions[offset] = id;
         this.touchRegions[offset + 1] = y;
         this.touchRegions[offset + 2] = ArrayUtil.DEFAULT_WIDTH - x - width;
         this.touchRegions[offset + 3] = height;
         this.touchRegions[offset + 4] = width;
         this.touchRegions[offset + 5] = 3;
      }

      // Keep regions ordered by id for isRegionSelected
      offset = 0;
      // Each pass compares the entry at index with every later one and swaps them when the earlier
      // id is larger; the loop stops after the first pass that makes no swap.
      int[] temp = new int[6];

      for (int index = 0; index < this.touchRegionCount - 1; index++) {
         int other = offset + 6;
         boolean swapped = false;

         for (int next = index + 1; next < this.touchRegionCount; next++) {
            if (this.touchRegions[offset] > this.touchRegions[other]) {
               System.arraycopy(this.touchRegions, offset, temp, 0, 6);
               System.arraycopy(this.touchRegions, other, this.touchRegions, offset, 6);
               System.arraycopy(temp, 0, this.touchRegions, other, 6);
               swapped = true;
            }

            other += 6;
         }

         offset += 6;
         if (!swapped) {
            break;
         }
      }
   }

   /**
    * Only the count is reset; later addTouchRegion calls overwrite the old entries.
    */
   private void clearTouchRegions() {
      this.touchRegionCount = 0;
   }

   /**
    * Tests the pointer against the regions according to touchMode. It reports through tapPending,
    * releasePending and the two index fields, clearing both flags first on every call. Regions are
    * scanned in stored order, and only the first match counts.
    */
   private void dispatchTouch(int x, int y) {
      if (this.touchRegionCount == 0) {
         return;
      }

      int offset = 0;
      this.tapPending = false;
      this.releasePending = false;
      switch (this.touchMode) {
         // When no touch is recorded, the highlight bit is cleared from every region once, on the
         // first such call after a touch.
         case -1:
            if (this.lastTouchMode != -1) {
               this.lastTouchMode = -1;

               for (int index = 0; index < this.touchRegionCount; index++) {
                  this.touchRegions[offset + 5] &= ~4;
                  offset += 6;
               }
            }
            break;
         // On a drag, the first used and active region under the pointer gets the highlight bit
         // and the others lose it. A region that isRegionSelected then finds highlighted moves the
         // grid cursor on screen 9, or becomes the difficulty on screens other than 12.
         case 0: {
            this.lastTouchMode = this.touchMode;
            boolean hit = false;

            for (int index = 0; index < this.touchRegionCount; index++) {
               if ((this.touchRegions[offset + 5] & 1) != 0 && (this.touchRegions[offset + 5] & 2) != 0) {
                  int id = this.touchRegions[offset];
                  int left = this.touchRegions[offset + 1];
                  int top = this.touchRegions[offset + 2];
                  int width = this.touchRegions[offset + 3];
                  int height = this.touchRegions[offset + 4];
                  if (!hit && containsPoint(x, y, left, top, width, height)) {
                     this.touchRegions[offset + 5] |= 4;
                     hit = true;
                  } else {
                     this.touchRegions[offset + 5] &= ~4;
                  }

                  if (this.isRegionSelected(id)) {
                     if (ArrayUtil.screen == 9) {
                        ArrayUtil.prevCursorX = ArrayUtil.cursorX;
                        ArrayUtil.prevCursorY = ArrayUtil.cursorY;
                        ArrayUtil.cursorX = id % 6;
                        ArrayUtil.cursorY = id / 6;
                     } else if (ArrayUtil.screen != 12) {
                        if (ArrayUtil.difficulty != id) {
                           ArrayUtil.selectionChanged = true;
                        } else {
                           ArrayUtil.selectionChanged = false;
                        }

                        ArrayUtil.difficulty = id;
                     }
                  }
               }

               offset += 6;
            }
            break;
         }
         case 1:
            // On a release, the first used and active region under the pointer is recorded as both
            // pressedTouchIndex and hoverTouchIndex, and all highlights are cleared. After a hit
            // the pointer is cleared, so the release is acted on only once.
            this.lastTouchMode = this.touchMode;

            for (int index = 0; index < this.touchRegionCount; index++) {
               if (!this.tapPending
                  && (this.touchRegions[offset + 5] & 1) != 0
                  && (this.touchRegions[offset + 5] & 2) != 0
                  && containsPoint(x, y, this.touchRegions[offset + 1], this.touchRegions[offset + 2], this.touchRegions[offset + 3], this.touchRegions[offset + 4])) {
                  this.tapPending = true;
                  this.pressedTouchIndex = this.touchRegions[offset];
                  this.hoverTouchIndex = this.pressedTouchIndex;
               }

               this.touchRegions[offset + 5] &= ~4;
               offset += 6;
            }

            if (this.tapPending) {
               this.clearPointer();
            }
            break;
         case 2:
            // On a press, the first region under the pointer, with no flag check, becomes
            // hoverTouchIndex and is highlighted. The pointer is kept, so later frames still see
            // the touch.
            this.lastTouchMode = this.touchMode;

            for (int index = 0; index < this.touchRegionCount; index++) {
               if (!this.releasePending && containsPoint(x, y, this.touchRegions[offset + 1], this.touchRegions[offset + 2], this.touchRegions[offset + 3], this.touchRegions[offset + 4])) {
                  this.releasePending = true;
                  this.hoverTouchIndex = this.touchRegions[offset];
                  this.touchRegions[offset + 5] |= 4;
               }

               offset += 6;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Binary search by id, which needs the regions in ascending id order. It returns true only when
    * the region exists and has highlight bit 4.
    */
   public final boolean isRegionSelected(int id) {
      int found = -1;
      int low = 0;
      int high = this.touchRegionCount;

      // Binary search over the id-ordered regions
      while (low < high) {
         // high - low >> 1 parses as (high - low) >> 1, because shift binds more loosely than
         // minus, so mid stays between low and high without overflow.
         int mid = low + (high - low >> 1);
         int value = this.touchRegions[mid * 6];
         if (id > value) {
            low = mid + 1;
         } else if (id >= value) {
            found = mid;
            break;
         } else {
            high = mid;
         }
      }

      return found >= 0 && (this.touchRegions[found * 6 + 5] & 4) != 0;
   }

   /**
    * Strict bounds: a point on a region's edge counts as outside.
    */
   private static boolean containsPoint(int x, int y, int left, int top, int width, int height) {
      return x > left && y > top && x < left + width && y < top + height;
   }

   /**
    * Turns leftSoftKey and rightSoftKey into buttons 12 and 13. The left soft key at (0, 370) is
    * 135 wide on screen 16, 85 on screen 17 and 70 elsewhere; the right one is 60 by 30 at (180,
    * 370). Both fire on release.
    */
   private void drawSoftKeys() {
      if (!this.softKeyLocked) {
         if (this.leftSoftKey) {
            if (ArrayUtil.screen == 16) {
               this.addButton(12, 0, 370, 135, 30);
            } else if (ArrayUtil.screen == 17) {
               this.addButton(12, 0, 370, 85, 30);
            } else {
               this.addButton(12, 0, 370, 70, 30);
            }
         } else {
            resetButton(12);
         }
      } else if (this.leftSoftKey) {
         if (ArrayUtil.screen == 16) {
            this.addButton(12, 0, 370, 135, 30);
         } else if (ArrayUtil.screen == 17) {
            this.addButton(12, 0, 370, 85, 30);
         } else {
            this.addButton(12, 0, 0, 0, 0);
         }
      } else {
         resetButton(12);
         this.softKeyLocked = false;
      }

      if (this.rightSoftKey) {
         this.addButton(13, 180, 370, 60, 30);
      } else {
         resetButton(13);
      }
   }

   /**
    * Only records the flags; they take effect at the next drawSoftKeys call.
    */
   private void setSoftKeys(boolean left, boolean right) {
      this.leftSoftKey = left;
      this.rightSoftKey = right;
   }

   /**
    * Private, so instances come only from getInstance.
    */
   private MenuScreen(ArrayUtil canvas) {
      MenuScreen.canvas = canvas;
   }

   /**
    * Creates the instance on first use; the canvas passed on later calls is ignored.
    */
   public static MenuScreen getInstance(ArrayUtil canvas) {
      if (instance == null) {
         instance = new MenuScreen(canvas);
      }

      return instance;
   }
}
