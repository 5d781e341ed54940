/*
 * Static logic for a scrollable item menu and an info panel for the selected building or bonus.
 * setItems copies entry ids into cellFlags2 and positions the cursor in a nine-row window.
 * moveSelection steps that cursor, and hideItem and replaceItem edit entries. drawItemRows and
 * drawWrappedText render the menu. handlePendingCommand consumes a one-shot code kept in fadeTime.
 * showMenuEntry and drawSelectedLevel use gridIndex and bonusIndex to place an animated sprite and
 * its name and description, and updateUnlocks copies progress into achievedFlags and
 * normalEnabled.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements Screen, Updatable, Updatable2 {
	public static int level;
	public static int subMode;
	private static int[] blockedIds = null;
	private static int[] introStages;
	private static int cursorX;
	public static int nextMode;
	private static int[][][] cellPositions;
	private static int[] rowOffsets;
	private static int[] cellLevels;
	private static int[][] cellCosts;
	private static int[][] buildingIcons;
	private static int[] bonusIds;
	private static int[] pageStarts;
	private static int[] baseOffsets;
	private static int[] cellFlags2;
	private static int cursorIndex;
	private static int scrollOffset;
	private static int itemCount;
	private static int shakeAmount;
	private static int fadeTime;
	public static final int[] normalEnabled;
	private static final int[] dropOrder;
	public static final int[] achievedFlags;
	private static final int[] buildingIndex;
	private static int focusIndex;
	private static boolean active;
	private static boolean dirty;
	private static boolean hasRadar;
	private static int[] columnOffsets;
	static int[] slotCounts;
	static Defender[] defenders;
	static int countB;
	static int levelIndex;
	private static Panel gridSprites;
	private static int blinkTick;
	private static int gridIndex;
	private static int bonusIndex;
	private static int[][] activeLayouts;
	public static Sprite[] sprites;
	private static boolean needsRedraw;

	/**
	 * Draws the header, then one icon and label per cell of the row. A cell whose id differs from
	 * the current entry's low 28 bits draws its own frame, rowOffsets[row]+col. The matching cell
	 * draws frame 15 or 16, chosen by isFlyingType.
	 */
	private static void drawItemRows(int row, int count) {
		drawBackground(screenGraphics);
		// String 0x65 is the header text; level 13 uses 0x2f instead.
		int fontId = 0x65;
		if (level == 13) {
			fontId = 0x2f;
		}
		drawWrappedText(getString(fontId, true));
		for (int col = 0; col < count; col++) {
			if ((cellFlags2[cursorIndex] & 268435455) != getCellValue(row, col)) {
				sprites[5].drawFrameEx(screenGraphics,
						rowOffsets[row] + col, 0,
						cellPositions[row][col][0], cellPositions[row][col][1] - 15, 0);
			} else if (isFlyingType(rowOffsets[row] + col)) {
				sprites[5].drawFrameEx(screenGraphics, 15, 0,
						cellPositions[row][col][0], cellPositions[row][col][1] - 15, 0);
			} else {
				sprites[5].drawFrameEx(screenGraphics, 16, 0,
						cellPositions[row][col][0], cellPositions[row][col][1] - 15, 0);
			}
			// Entries equal to 9 get no label. An entry with bit 31 or bit 28 set is masked with
			// 0x6fffffff, clearing both bits, so the string id is looked up without its flags.
			if (cellFlags2[col] != 9) {
				sprites[1].setStyle(0);
				String text = sprites[1].clipText(getString(
						((cellFlags2[col] & 0x90000000) == 0) ? cellFlags2[col] : (cellFlags2[col] & 0x6fffffff),
						false).toUpperCase(), 120);
				// Cells 27 and 28 are toggles. The name shifts 20 left, and an on/off word is
				// drawn 40 right: string 15 when the flag is true, 16 otherwise. Cell 27 follows
				// dirty and cell 28 follows hasRadar.
				if (rowOffsets[row] + col == 27) {
					sprites[1].drawLabel(
							screenGraphics, text, cellPositions[row][col][0] - 20,
							cellPositions[row][col][1] - 15, 3);
					sprites[1].drawLabel(screenGraphics,
							getString((!dirty) ? 16 : 15, false),
							cellPositions[row][col][0] + 40,
							cellPositions[row][col][1] - 15, 3);
				} else if (rowOffsets[row] + col == 28) {
					sprites[1].drawLabel(
							screenGraphics, text, cellPositions[row][col][0] - 20,
							cellPositions[row][col][1] - 15, 3);
					sprites[1].drawLabel(screenGraphics,
							getString((!hasRadar) ? 16 : 15, false),
							cellPositions[row][col][0] + 40,
							cellPositions[row][col][1] - 15, 3);
				} else {
					sprites[1].drawLabel(
							screenGraphics, text, cellPositions[row][col][0],
							cellPositions[row][col][1] - 15, 3);
				}
			}
		}
	}

	/**
	 * Each "-" directly followed by a newline is removed with that newline, so "FIRE-\nBALL"
	 * becomes "FIREBALL". The header frame and text are then centred horizontally, with the text
	 * at y 12.
	 */
	private static void drawWrappedText(String text) {
		StringBuffer buffer = new StringBuffer(text);
		for (int i = 0; i < buffer.length(); i++) {
			char ch;
			if ((ch = buffer.charAt(i)) == '-' && buffer.charAt(i + 1) == '\n') {
				buffer.deleteCharAt(i);
				buffer.deleteCharAt(i);
			}
		}
		sprites[6].drawFrame(screenGraphics, 20, screenWidth >> 1, 0, 0);
		sprites[1].setStyle(0);
		sprites[1].drawSubstring(screenGraphics, buffer.toString(),
				screenWidth >> 1, 12, 3, 0, buffer.toString().length());
	}

	/**
	 * baseOffsets keeps the caller's array, while cellFlags2 receives its values one by one. A
	 * negative cursor starts at entry 0, otherwise at pageStarts[cursor], reset to 0 if beyond
	 * itemCount.
	 */
	private static void setItems(int cursor, int[] items, int extra) {
		baseOffsets = items;
		itemCount = items.length;
		for (int i = 0; i < itemCount; i++) {
			cellFlags2[i] = items[i];
		}
		// shakeAmount stores the visible row count, 9, which the scrolling code uses throughout.
		int visible = 9;
		int cursorPos = cursor;
		scrollOffset = 0;
		shakeAmount = visible;
		if ((cursorIndex = cursorPos < 0 ? 0 : pageStarts[cursorPos]) > itemCount) {
			cursorIndex = 0;
		}
		// Scrolls so the cursor sits on the last visible row: cursorIndex 12 gives scrollOffset
		// 12-8 = 4, showing entries 4 to 12.
		if (cursorIndex > shakeAmount - 1) {
			scrollOffset = cursorIndex - (shakeAmount - 1);
		}
	}

	/**
	 * Every entry equal to item gets the top bit, which moveSelection skips. With keep true, from
	 * the first match on each slot takes its successor's value, so the list shrinks by one and
	 * itemCount drops.
	 */
	private static void hideItem(int item, boolean keep) {
		boolean found = false;
		for (int i = 0; i < itemCount; i++) {
			if (cellFlags2[i] == item) {
				// top bit marks the entry as hidden
				cellFlags2[i] |= -2147483648;
				if (keep) {
					found = true;
				}
			}
			if (found) {
				cellFlags2[i] = cellFlags2[i + 1];
			}
		}
		if (found) {
			itemCount--;
			if (cursorIndex > itemCount) {
				cursorIndex = 0;
			}
			if (cursorIndex > shakeAmount - 1) {
				scrollOffset = cursorIndex - (shakeAmount - 1);
			}
		}
	}

	/**
	 * Only the first entry equal to oldItem is replaced; later duplicates keep their value.
	 */
	private static void replaceItem(int oldItem, int newItem) {
		for (int i = 0; i < itemCount; i++) {
			if (cellFlags2[i] == oldItem) {
				cellFlags2[i] = newItem;
				break;
			}
		}
	}

	/**
	 * Keys 1 or 8 move up and keys 2 or 14 move down, each queueing action 29 and requesting a
	 * redraw.
	 */
	private static void moveSelection() {
		int key;
		if ((key = GameCanvas.getPressedKeys()) == 1 || key == 8) {
			queueFilteredAction(29);
			do {
				if (--cursorIndex < scrollOffset) {
					scrollOffset--;
				}
				// Wrapping above entry 0 jumps to the last entry and scrolls to max(0,
				// itemCount-9); with 15 items, scrollOffset becomes 6.
				if (cursorIndex < 0) {
					cursorIndex = itemCount - 1;
					scrollOffset = 0 > itemCount - shakeAmount ? 0 : itemCount - shakeAmount;
				}
			} while ((cellFlags2[cursorIndex] & -2147483648) == -2147483648
					|| (cellFlags2[cursorIndex] & 268435456) == 268435456);
			needsRedraw = true;
		}
		if (key == 2 || key == 14) {
			queueFilteredAction(29);
			do {
				// Passing the window's last row scrolls by one; reaching itemCount wraps to entry
				// 0 with no scroll.
				if (++cursorIndex > scrollOffset + shakeAmount - 1) {
					scrollOffset++;
				}
				if (cursorIndex == itemCount) {
					cursorIndex = 0;
					scrollOffset = 0;
				}
			} while ((cellFlags2[cursorIndex] & -2147483648) == -2147483648
					|| (cellFlags2[cursorIndex] & 268435456) == 268435456);
			needsRedraw = true;
		}
	}

	/**
	 * fadeTime values: 5 runs the stored command cursorX, 1 runs command 4, and 2 or 3 set active
	 * true or false and request a redraw. Any nonzero code, even an unlisted one, is cleared and
	 * returns true. The force parameter is not read.
	 */
	private static boolean handlePendingCommand(boolean force) {
		if (fadeTime != 0) {
			if (fadeTime == 5) {
				runCommand(cursorX);
			} else if (fadeTime == 1) {
				runCommand(4);
			} else if (fadeTime == 2) {
				active = true;
				needsRedraw = true;
			} else if (fadeTime == 3) {
				GameScreen.active = false;
				needsRedraw = true;
			}
			fadeTime = 0;
			return true;
		}
		return false;
	}

	private static void showScreen(int screen) {
		GameCanvas.setFlags(screen);
		drawTiledBackground(screenGraphics, 0, 0, screenWidth, screenHeight);
	}

	private static boolean isCancelKey(int key) {
		switch (key) {
			case 3:
				return true;
			default:
				return false;
		}
	}

	private static boolean isFireKey(int key) {
		if (key == 5) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing until activeLayouts is set. The entry's sprite is created lazily while resource
	 * "/7" is loaded, bracketed by loadResource and endLoad.
	 */
	private static void showMenuEntry(int index) {
		if (activeLayouts == null) {
			return;
		}
		int spriteIndex = activeLayouts[index][0];
		if (sprites[spriteIndex] == null) {
			GameCanvas.loadResource("/7");
			sprites[spriteIndex] = createSprite(
					activeLayouts[index][1],
					0, getMarkerValue(spriteIndex),
					getMarkerCost(spriteIndex), true, true, false, spriteIndex);
			GameCanvas.endLoad();
		}
		// Position starts at cellPositions[5][10] and gets a per-entry offset. In bonus mode 1
		// every entry moves down 10, and gridIndex 2 or 3 then moves it up 7 or 10.
		int x = cellPositions[5][10][0];
		int y = cellPositions[5][10][1];
		if (bonusIndex == 0) {
			if (index == 0 || (index >= 2 && index <= 3)) {
				y += 10;
			} else if (index == 1 || index == 5) {
				y += 10;
			} else if (index == 4) {
				y += 18;
			} else if (index == 6) {
				x += 5;
				y += 40;
			} else if (index == 7) {
				x += 5;
				y += 12;
			} else if (index == 8) {
				x += 5;
				y += 28;
			} else {
				y -= 20;
			}
		} else if (bonusIndex == 1) {
			y += 10;
			if (gridIndex == 7) {
			}
			if (gridIndex == 2) {
				y -= 7;
			}
			if (gridIndex == 3) {
				y -= 10;
			}
		}
		gridSprites.setSprite(sprites[activeLayouts[index][0]]);
		gridSprites.setFrame(0);
		gridSprites.setPosition(x, y);
		if (bonusIndex == 0) {
			// Entries above 5 pass -1 as the second animation argument and the rest pass 1. Bonus
			// mode always passes -1.
			gridSprites.setAnimation(activeLayouts[index][2], (index > 5) ? -1 : 1);
			blinkTick = 0;
		} else if (bonusIndex == 1) {
			gridSprites.setAnimation(activeLayouts[index][2], -1);
		}
	}

	/**
	 * skip true bypasses the first two loops, leaving only the defender pass. Each of the ten
	 * slots with a positive count marks dropOrder[i] achieved. A building is enabled when its
	 * buildingIndex equals the current level's column offset, where -1 means none.
	 */
	private static void updateUnlocks(boolean skip) {
		if (!skip) {
			for (int i = 0; i < 10; i++) {
				if (achievedFlags[dropOrder[i]] != 1 && slotCounts[i] > 0) {
					achievedFlags[dropOrder[i]] = 1;
				}
			}
			for (int i = 0; i < buildingIndex.length; i++) {
				if (columnOffsets[levelIndex] != -1 && normalEnabled[i] != 1
						&& columnOffsets[levelIndex] == buildingIndex[i]) {
					normalEnabled[i] = 1;
				}
				GameScreen.focusIndex = i;
			}
		}
		// Each defender's first kind enables a fixed entry: kind 0 enables 6, kind 1 enables 8,
		// and kind 2 enables 7.
		for (int i = 0; i < countB; i++) {
			switch (defenders[i].kind[0]) {
				case 0: {
					if (normalEnabled[6] != 1) {
						normalEnabled[6] = 1;
					}
					break;
				}
				case 1: {
					if (normalEnabled[8] != 1) {
						normalEnabled[8] = 1;
					}
					break;
				}
				case 2: {
					if (normalEnabled[7] != 1) {
						normalEnabled[7] = 1;
					}
					break;
				}
			}
		}
	}

	private final static void drawBackground(final Graphics graphics) {
		GameCanvas.setFlags(-1342177280);
		drawTiledBackground(graphics, 0, 0, screenWidth, screenHeight);
	}

	/**
	 * Text box defaults to x 140, y 130, width 174. Bonus-0 entries above 5 use 100, 160, 204,
	 * except 6 to 8, which use 100, 42, 93.
	 */
	private static void drawSelectedLevel() {
		String name = "";
		String desc = "";
		int boxX = 140;
		int boxY = 130;
		int boxW = 174;
		if (bonusIndex == 0 && gridIndex > 5) {
			boxX = 100;
			boxY = 160;
			boxW = 204;
		}
		if (bonusIndex == 0 && (gridIndex == 6 || gridIndex == 7 || gridIndex == 8)) {
			boxX = 100;
			boxY = 42;
			boxW = 93;
		}
		if (bonusIndex == 0) {
			if (gridIndex <= 5) {
				name = getString(91 + buildingIndex[gridIndex], false);
				desc = getString(159 + buildingIndex[gridIndex], false);
			} else {
				name = getString(91 + gridIndex, false);
				desc = getString(159 + gridIndex, false);
			}
		} else if (bonusIndex == 1) {
			// Bonus strings are relative to the first icon. If
			// buildingIcons[1][gridIndex]-buildingIcons[1][0] is 2, the name is string 170 and the
			// description string 180.
			desc = getString(178 + buildingIcons[1][gridIndex] - buildingIcons[1][0], false);
			name = getString(168 + buildingIcons[1][gridIndex] - buildingIcons[1][0], false);
		}
		sprites[1].setStyle(3);
		if (bonusIndex == 0 && (gridIndex == 6 || gridIndex == 7 || gridIndex == 8)) {
			sprites[1].drawString(screenGraphics, name, boxX + (boxW >> 1) + 34, boxY + 100, 17);
		} else {
			sprites[1].drawString(screenGraphics, name, boxX + (boxW >> 1), boxY - 20, 17);
		}
		// Bonus-0 entries past 8 and bonus-1 entries past 9 show only their name.
		if ((gridIndex > 8 && bonusIndex == 0) || (gridIndex > 9 && bonusIndex == 1)) {
			return;
		}
		sprites[1].setStyle(0);
		sprites[1].setAlign(3);
		short[] lines = sprites[1].wrapText(desc, boxW, 60);
		String wrappedDesc = copyString(desc);
		// Entries 6 to 8 draw the same wrapped description twice, passing ranges 0,5 and 5,-1 at
		// two different positions.
		if (bonusIndex == 0 && (gridIndex == 6 || gridIndex == 7 || gridIndex == 8)) {
			sprites[1].drawWrappedLines(screenGraphics, wrappedDesc, lines, boxX + 37, boxY - 7 + 120, 0, 5, 20, -1);
			sprites[1].drawWrappedLines(screenGraphics, wrappedDesc, lines, boxX + 125, boxY - 7 + 5, 5, -1, 20, -1);
			return;
		}
		sprites[1].drawWrappedLines(screenGraphics, wrappedDesc, lines, boxX, boxY - 7, 0, 10, 20, -1);
	}
}
