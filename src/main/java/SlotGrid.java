import javax.microedition.lcdui.Graphics;

/**
 * Holds unlockable items in one flat array: 5 rows by 4 columns, with 3 items per group, plus a
 * mode code per group and a count threshold per row. build fills every group; each triggerTypeN
 * method then activates items of one type in one group when the caller's value meets that item's
 * own threshold, and updateAll passes a delta to inactive items. countActive, isCellOpen and
 * hasEnoughItems read the active flags to gate progress, drawCell renders one item, and saveStates
 * and loadStates round-trip the flags as one byte per item. build must run before any trigger,
 * because triggers read cells without null checks.
 */
public final class SlotGrid {

	/**
	 * Mode code per group, indexed by modeIndex(row, col); its 20 entries match the 5 by 4 groups,
	 * and each value is 0 to 4 as handled by valueOfMode and describeMode.
	 */
	public int modes[] = { 0, 1, 2, 3, 1, 0, 4, 3, 2, 4, 3, 0, 1, 3, 2, 4, 0, 0, 3, 4 };

	/**
	 * Threshold per row for hasEnoughItems: offsets[r] is the total active size required once the
	 * lead item of row r, column 3 is active.
	 */
	public final int offsets[] = { 6, 12, 18, 24, 200 };

	/**
	 * Flat item array of 60 entries laid out by cellIndex; it stays null until build runs.
	 */
	public GridItem cells[];

	public SlotGrid() {
	}

	/**
	 * There is no bounds check, so index must be 0 to 4.
	 */
	public final int offsetOf(int index) {
		return offsets[index];
	}

	public final int modeOf(int index) {
		int result = modes[index];
		return result;
	}

	/**
	 * Maps a mode code to a small value: modes 0, 1 and 4 give 1, mode 2 gives 2, and mode 3 or
	 * any unknown code gives 0.
	 */
	public static int valueOfMode(int mode) {
		int result = 0;

		switch (mode) {
		case 0:
			result = 1 ;

			break;

		case 1:
			result = 1 ;

			break;

		case 2:
			result = 2 ;

			break;

		case 3:
			result = 0 ;

			break;

		case 4:
			result = 1 ;

			break;
		}

		return result;
	}

	/**
	 * Applies the same mapping as valueOfMode to modes[index]; index must be a group index from
	 * modeIndex, not an item index from cellIndex.
	 */
	public final int valueOfCell(int index) {
		int result = 0;

		switch (modes[index]) {
		case 0:
			result = 1 ;

			break;

		case 1:
			result = 1 ;

			break;

		case 2:
			result = 2 ;

			break;

		case 3:
			result = 0 ;

			break;

		case 4:
			result = 1 ;

			break;
		}

		return result;
	}

	/**
	 * Group index into modes; for example, row 2, col 3 gives 8 + 3 = 11.
	 */
	public static int modeIndex(int row, int col) {
		return row * 4  + col;
	}

	/**
	 * Returns the text for the group's mode; codes outside 0 to 4 keep the literal fallback
	 * message.
	 */
	public final String describeMode(int index) {
		String result = "Error this mode does not supportd";

		switch (modes[index]) {
		case 0:
			result = GameCanvas.texts[196];

			break;

		case 1:
			result = GameCanvas.texts[195];

			break;

		case 2:
			result = GameCanvas.texts[199];

			break;

		case 3:
			result = GameCanvas.texts[198];

			break;

		case 4:
			result = GameCanvas.texts[197];

			break;
		}

		return result;
	}

	/**
	 * Replaces the whole cells array, so every active flag resets to false; saved flags must be
	 * applied with loadStates after this, not before.
	 */
	public final void build() {
		cells = new GridItem [5  * 4 * 3];

		// Clears all 60 slots; all 20 groups are filled below, so no slot stays null after build.
		for (int i = 0; i < 5  * 4 * 3 ; i++) {
			cells[i] = null;
		}

		int base;

		// Each group gets items at base, base + 1 and base + 2; the first constructor argument is
		// the span, and every item starts inactive.
		base = cellIndex(0, 0);

		cells[base] = new NoneItem(2, false);
		cells[base + 1] = new LevelItem(2, false, 2);
		cells[base + 2] = new CostItem(1, false, 10);

		base = cellIndex(0, 1);

		cells[base] = new NoneItem(2, false);
		cells[base + 1] = new TextTable(2, false);
		cells[base + 2] = new HelpItem(1, false);

		base = cellIndex(0, 2);

		cells[base] = new RatedItem(2, false, 10);
		cells[base + 1] = new SpeedItem(2, false, 2);
		cells[base + 2] = new HelpItem(1, false);

		base = cellIndex(0, 3);

		cells[base] = new DoubleItem(2, false, 40, 5);
		cells[base + 1] = new LevelItem(2, false, 2);
		cells[base + 2] = new HelpItem(1, false);

		base = cellIndex(1, 0);

		cells[base] = new NoneItem(2, false);
		cells[base + 1] = new CountedItem(2, false, 2);
		cells[base + 2] = new CostItem(1, false, 2);

		base = cellIndex(1, 1);

		cells[base] = new NoneItem(2, false);
		cells[base + 1] = new LevelItem(2, false, 3);
		cells[base + 2] = new CostItem(1, false, 20);

		base = cellIndex(1, 2);

		cells[base] = new NoneItem(2, false);
		cells[base + 1] = new ReserveItem(2, false, 2);
		cells[base + 2] = new DelayItem(1, false, 3);

		base = cellIndex(1, 3);

		cells[base] = new DoubleItem(2, false, 70, 10);
		cells[base + 1] = new HelpItem(2, false);
		cells[base + 2] = new LevelItem(2, false, 3);

		base = cellIndex(2, 0);

		cells[base] = new RatedItem(2, false, 17);
		cells[base + 1] = new SpeedItem(2, false, 4);
		cells[base + 2] = new HelpItem(1, false);

		base = cellIndex(2, 1);

		cells[base] = new NoneItem(2, false);
		cells[base + 1] = new HintItem(2, false);
		cells[base + 2] = new BonusItem(1, false, 2);

		base = cellIndex(2, 2);

		cells[base] = new DoubleItem(2, false, 120, 10);
		cells[base + 1] = new LevelItem(2, false, 5);
		cells[base + 2] = new HelpItem(1, false);

		base = cellIndex(2, 3);

		cells[base] = new NoneItem(2, false);
		cells[base + 1] = new HelpItem(2, false);
		cells[base + 2] = new HintItem(1, false);

		base = cellIndex(3, 0);

		cells[base] = new NoneItem(2, false);
		cells[base + 1] = new RewardItem(2, false);
		cells[base + 2] = new CostItem(1, false, 3);

		base = cellIndex(3, 1);

		cells[base] = new DoubleItem(2, false, 160, 10);
		cells[base + 1] = new TrophyItem(2, false);
		cells[base + 2] = new LevelItem(1, false, 5);

		base = cellIndex(3, 2);

		cells[base] = new RatedItem(2, false, 25);
		cells[base + 1] = new SpeedItem(2, false, 5);
		cells[base + 2] = new TextTable(1, false);

		base = cellIndex(3, 3);

		cells[base] = new NoneItem(2, false);
		cells[base + 1] = new HelpItem(2, false);
		cells[base + 2] = new CountedItem(1, false, 2);

		base = cellIndex(4, 0);

		cells[base] = new NoneItem(2, false);
		cells[base + 1] = new RewardItem(2, false);
		cells[base + 2] = new HelpItem(1, false);

		base = cellIndex(4, 1);

		cells[base] = new NoneItem(2, false);
		cells[base + 1] = new RewardItem(2, false);
		cells[base + 2] = new LevelItem(1, false, 10);

		base = cellIndex(4, 2);

		cells[base] = new DoubleItem(2, false, 200, 10);
		cells[base + 1] = new RewardItem(2, false);
		cells[base + 2] = new HelpItem(1, false);

		base = cellIndex(4, 3);

		cells[base] = new NoneItem(2, false);
		cells[base + 1] = new HelpItem(2, false);
		cells[base + 2] = new CountedItem(1, false, 2);
	}

	/**
	 * Sums size over active items in all groups and skips null slots; for example, two active
	 * items of size 2 and one of size 1 give 5.
	 */
	public final int countActive() {
		int sum = 0;
		for (int i = 0; i < 5  * 4 * 3 ; i++) {
			if (cells[i] == null) {
				continue;
			}
			sum += cells[i].active ? cells[i].size : 0;
		}

		return sum;
	}

	// each row holds 4 columns of 3 items
	public static int cellIndex(int row, int col) {
		// Example: row 1, col 3 gives 12 + 9 = 21, the first of items 21 to 23.
		int base = row * 4  * 3  + col * 3 ;
		return base;
	}

	/**
	 * Activates every inactive type 3 item (HelpItem) in the group, with no further condition.
	 */
	public final void triggerType3(int row, int col) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (!cells[base + i].active && cells[base + i].type == 3) {
				cells[base + i].activate();
			}
		}

	}

	/**
	 * Activates inactive type 4 items whose cost is at most score, so equal values activate; the
	 * cast holds because only CostItem's constructor sets type 4.
	 */
	public final void triggerType4(int row, int col, int score) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (!cells[base + i].active && cells[base + i].type == 4) {
				if (((CostItem) cells[base + i]).cost <= score) {
					cells[base + i].activate();
				}
			}
		}

	}

	/**
	 * Follows the same pattern for type 7: SpeedItem speed compared with resources.
	 */
	public final void triggerType7(int row, int col, int resources) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (!cells[base + i].active && cells[base + i].type == 7) {
				if (((SpeedItem) cells[base + i]).speed <= resources) {
					cells[base + i].activate();
				}
			}
		}

	}

	/**
	 * Activates inactive type 10 items when the number of prefix positions where set 0's running
	 * count exceeds set 1's reaches the item's delay.
	 */
	public final void triggerType10(int row, int col) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (!cells[base + i].active && cells[base + i].type == 10) {
				int prodSum = 0;
				int consSum = 0;
				int ahead = 0;

				// ahead counts prefixes, not single cells: with set 0 counts 2, 0, 1 and set 1
				// counts 1, 2, 0, the sums compare 2>1, 2<3 and 3=3, so only j=0 adds one.
				for (int j = 0; j < 9 ; j++) {
					prodSum += GameCanvas.getCellCount(0, j);
					consSum += GameCanvas.getCellCount(1, j);
					if (prodSum > consSum) {
						ahead++;
					}
				}

				if (((DelayItem) cells[base + i]).delay <= ahead) {
					cells[base + i].activate();
				}
			}
		}

	}

	/**
	 * Activates inactive type 9 items unless they are locked: in tutorial mode a stageCount below
	 * 2 locks them; otherwise any of the 9 set 0 cells with a state below 2, or a value below 2,
	 * locks them.
	 */
	public final void triggerType9(int row, int col) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (!cells[base + i].active && cells[base + i].type == 9) {
				boolean locked = false;
				if (GameCanvas.tutorialMode) {
					if (GameCanvas.stageCount < 2 ) {
						locked = true;
					}
				} else {
					for (int j = 0; j < 9 ; j++) {
						int st = GameCanvas.getCellState(0, j);
						// State 10 skips the value check by using -1, and since 10 also passes the
						// state test, such a cell never locks.
						int value = st == 10  ? -1  : GameCanvas.getCellValue(0, j);
						if (st < 2 ) {
							locked = true;
							// Setting i to 9 makes the outer item loop end after this pass; the
							// current item is still handled below with locked set.
							i = 9 ;
						}
						if (value != -1 && value < 2 ) {
							locked = true;
							i = 9 ;
						}
					}
				}

				if (!locked) {
					cells[base + i].activate();
				}
			}
		}

	}

	/**
	 * Unlike most triggers, this ignores the active flag; it activates only the first type 5 item
	 * whose rate is at most the argument and returns true, otherwise false.
	 */
	public final boolean triggerType5(int row, int col, int rate) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (cells[base + i].type == 5) {
				if (((RatedItem) cells[base + i]).rate <= rate) {
					cells[base + i].activate();
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Type 11 ReserveItem: reserve is compared with score.
	 */
	public final void triggerType11(int row, int col, int score) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (!cells[base + i].active && cells[base + i].type == 11) {
				if (((ReserveItem) cells[base + i]).reserve <= score) {
					cells[base + i].activate();
				}
			}
		}

	}

	/**
	 * The threshold is a fixed 3, not a field: resources of 3 or more activate every inactive type
	 * 12 item.
	 */
	public final void triggerType12(int row, int col, int resources) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (!cells[base + i].active && cells[base + i].type == 12) {

				if (3  <= resources) {
					cells[base + i].activate();
				}
			}
		}

	}

	/**
	 * Type 13 BonusItem: bonus is compared with score.
	 */
	public final void triggerType13(int row, int col, int score) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (!cells[base + i].active && cells[base + i].type == 13) {
				if (((BonusItem) cells[base + i]).bonus <= score) {
					cells[base + i].activate();
				}
			}
		}

	}

	/**
	 * Types 15 and 16 carry no threshold, so the caller's ready flag alone decides.
	 */
	public final void triggerType15(int row, int col, boolean ready) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (!cells[base + i].active && cells[base + i].type == 15) {

				if (ready) {
					cells[base + i].activate();
				}
			}
		}

	}

	public final void triggerType16(int row, int col, boolean ready) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (!cells[base + i].active && cells[base + i].type == 16) {

				if (ready) {
					cells[base + i].activate();
				}
			}
		}

	}

	/**
	 * Type 1 LevelItem: a level 3 item activates when the argument is 3 or higher.
	 */
	public final void triggerType1(int row, int col, int level) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (!cells[base + i].active && cells[base + i].type == 1) {

				if (((LevelItem) cells[base + i]).level <= level) {
					cells[base + i].activate();
				}
			}
		}

	}

	/**
	 * Passes delta to update on each inactive item in the group, whatever its type; active items
	 * are skipped.
	 */
	public final void updateAll(int row, int col, int delta) {
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (!cells[base + i].active) {
				cells[base + i].update(delta);
			}
		}

	}

	/**
	 * Like triggerType5, this ignores the active flag, but it activates every type 6 item whose
	 * first is at most rate and reports whether any matched; second is never compared.
	 */
	public final boolean triggerType6(int row, int col, int rate) {

		boolean found = false;
		int base = cellIndex(row, col);
		for (int i = 0; i < 3 ; i++) {
			if (cells[base + i].type == 6) {

				if (((DoubleItem) cells[base + i]).first <= rate) {
					found = true;
					cells[base + i].activate();
				}
			}
		}

		return found;
	}

	/**
	 * Draws item slotIdx (0 to 2) of the group as a framed box with its label and one icon per
	 * size unit; nothing is drawn when cells or the slot is null, or when the label does not fit
	 * and forceDraw is off.
	 */
	public final void drawCell(Graphics g, int x, int y, int width, int height, int row, int col, int slotIdx, int style) {
		int base = cellIndex(row, col);

		int index = base + slotIdx;
		String lbl = null;

		if (cells != null) {
			if (cells[index] != null) {

				lbl = cells[index].getLabel();

				// stringWidth takes a wrap width here, so this compares the wrapped text height
				// with the space left above the icons. When the text fits, it is drawn centred on
				// one line; otherwise the cell is drawn only when forced, as a text block.
				boolean fits = GameCanvas.font.stringWidth(lbl, width - 4) < height - 32  - 4 ;

				if (fits || GameCanvas.forceDraw) {

					// Frames 14 and 12 mark an inactive item; 17 and 13 replace them when the item
					// is active.
					int bgFrame = 14 ;
					int iconFrame = 12 ;
					if (cells[index].active) {

						bgFrame = 17 ;
						iconFrame = 13 ;
					}

					GameCanvas.drawBox(g, GameCanvas.icons, bgFrame, x, y, width, height, style, 8 , 8 );

					if (lbl != null) {
						if (fits) {
							GameCanvas.font.drawString(g, lbl, x + (width >> 1), y - 16  + (height >> 1), width - 4, 3 );
						} else {
							GameCanvas.drawText(GameCanvas.font, x, y + 1 , width, height - 32 , lbl, 17 );
						}
					}

					// Spaces the icons across 78 pixels: size 2 gives pad (78 - 32) / 3 = 15, so
					// icons start at x + 23 and x + 54; size 1 gives pad 31 and one icon at x +
					// 39.
					int pad = (78 - cells[index].size * 16) / (cells[index].size + 1);
					int startX = x + pad + 8 ;

					for (int i = 0; i < cells[index].size; i++) {
						// Icons sit at a fixed y + 84, whatever the height.
						GameCanvas.icons.drawIcon(g, iconFrame, startX + i * (16 + pad), y + 100 - 16 , 0, 0, 20);
					}
				}
			}
		}

	}

	/**
	 * Writes one byte per item: 1 for active, 0 for inactive or empty slots, and all zeros if
	 * build has not run.
	 */
	public final byte[] saveStates() {
		byte states[] = new byte[5  * 4 * 3 ];
		for (int i = 0; i < 5  * 4 * 3 ; i++) {
			states[i] = 0;
			if (cells != null) {
				if (cells[i] != null) {
					states[i] = cells[i].active ? (byte) 1 : (byte) 0;
				}
			}

		}

		return states;
	}

	/**
	 * data must hold at least 60 bytes; only the value 1 sets active, any other byte clears it,
	 * and null slots are skipped.
	 */
	public final void loadStates(byte data[]) {

		for (int i = 0; i < 5  * 4 * 3 ; i++) {
			if (cells != null) {
				if (cells[i] != null) {
					cells[i].active = data[i] == 1 ? true : false;
				}
			}

		}

	}

	/**
	 * Uses its argument as the row: the result is open when unlocked or when the first item of
	 * group (col, 0) is active.
	 */
	public final boolean isCellOpen(int col) {
		if (GameCanvas.unlocked) {
			return true;
		}

		int delta = cellIndex(col, 0);
		if (cells[delta] != null && cells[delta].active) {
			return true;
		}
		return false;
	}

	/**
	 * Checks only the first item of the group, not all three.
	 */
	public final boolean isItemEnabled(int row, int col) {
		int cell = cellIndex(row, col);
		if (cells[cell] != null && cells[cell].active) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs col from 1 to 5 unless unlocked; for col 2, item 21 (the first item of row 1, column
	 * 3) must be active and countActive must reach offsets[1] = 12.
	 */
	public final boolean hasEnoughItems(int col) {
		if (GameCanvas.unlocked) {
			return true;
		}

		int base = col - 1 ;

		int cell = cellIndex(base, 3);
		if (cells[cell] != null && cells[cell].active && countActive() >= offsets[base]) {
			return true;
		}
		return false;
	}

}
