/*
 * Drives several menu screens (start menu, level intro, stage pages, a preview grid, a three-row
 * choice list, an options page and a 4×3 level-unlock board) through one handler per screen. Each
 * handler takes a mode: 0 prepares the screen, 1 reads keys once per frame, 2 draws, and 3 drops
 * the screen's Panels. All handlers share static state: cursorIndex and cellFlags2 for the
 * highlighted entry, needsRedraw to skip full repaints, and cursorX with fadeTime to pick the next
 * screen. Cursor moves queue action 29, selections queue 27 and going back queues 28, and
 * handlePendingCommand(true) runs at the end of each mode-1 pass.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas
        implements Screen, Updatable, MenuLayout {

    /**
     * Compared against 17, 12 and 5 to choose drawing and behaviour, and copied back into cursorX
     * when the grid screen is left with key 19.
     */
    public static int prevState;
    public static int level;
    private static boolean loadingDone;
    private static boolean busy;
    private static boolean flagS;
    private static boolean gameOver2 = false;
    private static int[] blockedIds = null;
    private static int[] cellOwners;
    private static int[] bonusData;
    private static int[] cellCounts2;
    private static int[] activeData;
    /**
     * Receives the number of the screen to move to, always set together with fadeTime when a
     * handler leaves its screen.
     */
    private static int cursorX;
    private static boolean flagU;
    private static boolean finished;
    /**
     * Unlock level of each cell on the level board, indexed row * 4 + column for 3 rows and 4
     * columns; 0 means the cell cannot be chosen.
     */
    private static int[] buildingLevels;
    /**
     * Level index for each board cell, read with the same row * 4 + column index; cells holding -1
     * are skipped by the unlock sequence.
     */
    private static int[] levelFlags;
    /**
     * One entry per board column, true when any of that column's three cells has unlock level 1.
     */
    private static boolean[] buttonDown;
    private static int[][][] cellPositions;
    private static int[] menuIdsB;
    private static int[] menuIdsA;
    private static int[] buttonIds;
    private static int[] cellKinds;
    private static int[] menuIdsD;
    private static int[] cellLevels;
    private static int[] menuIdsC;
    private static int[] cellFlags;
    private static int[] pageStarts;
    private static int[] baseOffsets;
    /**
     * Per-entry word: the low 28 bits hold the entry id, and bit 31 or bit 28 marks an entry that
     * the grid cursor steps over.
     */
    private static int[] cellFlags2;
    private static int cursorIndex;
    /**
     * First visible entry of the grid list; it is kept so that cursorIndex stays within
     * scrollOffset .. scrollOffset + shakeAmount - 1.
     */
    private static int scrollOffset;
    private static int itemCount;
    /**
     * Used by the grid handler as the number of entries visible at one time.
     */
    private static int shakeAmount;
    private static int fadeTime;
    private static int dialogIndex;
    private static int[][] cellSlots;
    /**
     * Non-zero where a cellSlots entry may be previewed and animated.
     */
    public static final int[] normalEnabled;
    private static int[][] animTable;
    /**
     * Non-zero where an animTable entry may be previewed.
     */
    public static final int[] achievedFlags;
    /**
     * When set, the next mode-1 pass of the level board ignores keys once and clears the flag.
     */
    private static boolean hasKeyEvent;
    private static boolean dirty;
    private static int lastCommand;
    private static int bridgeType;
    private static int[] columnOffsets;
    private static int mapLayerCount;
    public static int pageIndex;
    /**
     * scrollX and scrollY carry 8 fractional bits, and flushPendingDraw shifts them right by 8 to
     * get whole units.
     */
    static int scrollX;
    static int scrollY;
    static int levelIndex;
    /**
     * Row 0..2 on the level board; it also selects the info text and the level that is started.
     */
    private static int buildingRow;
    /**
     * Column 0..3 on the level board.
     */
    private static int buildingBase;
    /**
     * Highlighted row 0..2 of updateDifficultyMenu, wrapping at both ends.
     */
    static int demoRecordLength;
    private static Panel hudRight;
    private static Panel gridSprites;
    /**
     * Cycles 0, 1, 2 to offset the animation frame of the highlighted grid cell.
     */
    private static int blinkTick;
    /**
     * Grid entry whose preview is currently loaded.
     */
    private static int gridIndex;
    /**
     * Grid entry waiting to become the preview, or -1 when nothing is pending.
     */
    private static int hudWidth;
    /**
     * Set by the start menu: 0 fills the grid from cellSlots and menuIdsA, 1 from animTable and
     * buttonIds.
     */
    private static int bonusIndex;
    /**
     * Either cellSlots or animTable; column 0 of a row is a sprite slot released when the preview
     * changes, column 2 is a base animation frame.
     */
    private static int[][] activeLayouts;
    static boolean blinkState;
    private static Panel handlerK;
    private static Panel handlerL;
    private static int animFrame;
    /**
     * X position of the scrolling info text; it drops by 2 each frame and returns to screenWidth -
     * 45 once it passes -bonusCount.
     */
    private static int baseline;
    private static String infoText;
    /**
     * Extent of the current info text, taken from Sprite.measure() after the text is set, so the
     * ticker resets only after the whole text has scrolled off.
     */
    private static int bonusCount;
    private static boolean confirmMode;
    public static Sprite[] sprites;
    /**
     * Set whenever a handler changes what it shows; the draw modes that test it repaint their full
     * background only while it or forceRedraw is set.
     */
    private static boolean needsRedraw;
    private static boolean cheatEnabled;
    /**
     * Number of keys of cheatCode2 matched so far.
     */
    private static int cheatIndex;
    private static int[] cheatCode2;

    /**
     * Start menu: mode 0 loads menuIdsB and hints and records 7 through appendToHistory; mode 1
     * reacts to the chosen entry id; mode 2 draws text 48 and a 4 by 3 grid.
     */
    private void updateStartScreen(int mode) {
        if (mode == 0) {
            setItems(3, menuIdsB, 9);
            setHints(2, 0, true);
            needsRedraw = true;
            int sfx = 1; int delay = 7;
            appendToHistory(delay);
        }

        if (mode == 1) {
            moveSelection();

            int key;
            if ((key = GameCanvas.pollKey()) == 18
                    || key == 5 || key == 11) {
                // Only the low 28 bits are compared, so the skip flags in bits 28 and 31 do not
                // change which id matches; ids other than 54, 55 and 56 do nothing.
                if ((cellFlags2[cursorIndex] & 0xfffffff) == 54) {
                    fadeTime = 1;
                    cursorX = 18;
                    activeData = bonusData;
                    // The chosen row is kept in pageStarts[3] before moving on.
                    pageStarts[3] = cursorIndex;
                    queueFilteredAction(27);
                } else if ((cellFlags2[cursorIndex] & 0xfffffff) == 55) {
                    fadeTime = 5;
                    cursorX = 20;
                    // Ids 55 and 56 both go to screen 20 and differ only in bonusIndex, which
                    // decides in updateGridSelect whether cellSlots (0) or animTable (1) fills the
                    // grid.
                    bonusIndex = 0;
                    pageStarts[3] = cursorIndex;
                    queueFilteredAction(27);
                } else if ((cellFlags2[cursorIndex] & 0xfffffff) == 56) {
                    fadeTime = 5;
                    cursorX = 20;
                    bonusIndex = 1;
                    pageStarts[3] = cursorIndex;
                    queueFilteredAction(27);
                }
            } else if (key == 19) {
                // Key 19 leaves to screen 8 and queues action 28 instead of 27.
                fadeTime = 5;
                cursorX = 8;
                queueFilteredAction(28);
            }

            handlePendingCommand(true);
        }

        if (mode == 2) {
            drawBackdrop(1);
            int textId = 48;
            drawWrappedText(getString(48, false));

            drawGrid(4, 3);
            GameCanvas.paintRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }

    /**
     * Level intro: mode 0 resets the cursor, calls purgeDead(false) and builds the hudRight Panel
     * the first time; mode 1 starts screen 15 on a selection key; mode 3 drops the Panel so the
     * next mode 0 builds it again.
     */
    private void updateLevelIntro(int mode) {
        if (mode == 0) {
            needsRedraw = true;
            cursorIndex = 0;
            purgeDead(false);
            // The Panel is built only when null, so calling mode 0 again keeps the same instance
            // and its animation state.
            if (hudRight == null) {
                hudRight = new Panel();
                hudRight.setSprite(sprites[5]);
                hudRight.setItem(31, -1);
                hudRight.setPosition(25, MenuLayout.menuY);
            }
        }

        if (mode == 3) {
            hudRight = null;
        }

        if (mode == 1) {
            moveSelection();

            int key;
            if ((key = GameCanvas.pollKey()) == 5
                    || key == 11 || key == 18) {
                fadeTime = 5;
                cursorX = 15;
                needsRedraw = true;
                queueFilteredAction(27);
            }

            handlePendingCommand(true);
            if (hudRight != null) {
                // Tick is skipped after mode 3 has cleared the Panel.
                hudRight.tick(GameCanvas.frameTicks);
            }
        }

        if (mode == 2) {
            // The HUD, background and menu page are repainted only when needed, but sprite 10 and
            // the title below are drawn on every frame.
            if (needsRedraw || GameCanvas.forceRedraw) {
                drawHud();
                drawBackground(GameCanvas.screenGraphics);
                drawMenuPage(pageIndex);
            }

            sprites[10].drawSprite(GameCanvas.screenGraphics, 85, 0, -80, 0);

            sprites[1].setAnimation(0);

            Sprite titleSprite = sprites[1];
            Graphics gfx = GameCanvas.screenGraphics;
            int textId = 1;
            // The title is string 1 in upper case, drawn at x 25 on MenuLayout.menuY.
            titleSprite.drawText(gfx, getString(1, false).toUpperCase(), 25, MenuLayout.menuY, 3);
        }
    }

    /**
     * Stage pages: mode 0 resets to page 0 and builds the two arrow Panels once; mode 1 moves
     * between pages 0 .. mapLayerCount - 1 with no wrap; mode 2 shows the page and a 1-based page
     * counter.
     */
    private static void updateStageSelect(int mode) {
        if (mode == 0) {
            setHints(2, -1, true);
            needsRedraw = true;
            pageIndex = 0;
            cursorIndex = 0;
            if (handlerK == null) {
                handlerK = new Panel();
                handlerK.setSprite(sprites[5]);
                handlerK.setItem(35, -1);
                // Both arrows share sprite 5; the right one is placed 112 to the left of
                // MenuLayout.rightX.
                handlerK.setPosition(MenuLayout.leftX, MenuLayout.labelY);
                handlerL = new Panel();
                handlerL.setSprite(sprites[5]);
                handlerL.setItem(34, -1);
                handlerL.setPosition(MenuLayout.rightX - 112, MenuLayout.labelY);
            }
        }

        if (mode == 3) {
            handlerK = null;
            handlerL = null;
        }

        if (mode == 1) {
            int key;
            // Key 19 returns to screen 17 with activeData pointing at cellCounts2 and backdrop
            // frame 4.
            if ((key = GameCanvas.pollKey()) == 19) {
                activeData = cellCounts2;
                cursorX = 17;
                setBackdropFrame(4);
                queueFilteredAction(28);
            } else if (key == 3

                    || key == 10) {
                // Left stops at page 0 and right stops at mapLayerCount - 1; a blocked move
                // neither redraws nor queues action 29.
                if (pageIndex > 0) {
                    --pageIndex;
                    needsRedraw = true;
                    queueFilteredAction(29);
                }
            } else if ((key == 4

                    || key == 12)
                    && pageIndex < mapLayerCount - 1) {
                ++pageIndex;
                needsRedraw = true;
                queueFilteredAction(29);
            }

            handlePendingCommand(true);
            if (handlerK != null) {
                handlerK.tick(GameCanvas.frameTicks);
                handlerL.tick(GameCanvas.frameTicks);
            }
        }

        if (mode == 2) {
            if (needsRedraw || GameCanvas.forceRedraw) {
                drawBackdrop(1);
                drawBackground(GameCanvas.screenGraphics);
                drawMenuPage(pageIndex);
            }

            int page = pageIndex;
            Graphics gfx = GameCanvas.screenGraphics;
            int current = page;

            sprites[1].setAnimation(0);

            // Arrows are only animated where another page exists in that direction
            if (current > 0) {
                handlerK.advance();
            }

            if (current < mapLayerCount - 1) {
                handlerL.advance();
            }

            // Items 35 and 34 are set again on every frame, so both arrows always show the same
            // items here.
            handlerK.setItem(35, -1);
            handlerL.setItem(34, -1);

            // The counter is 1-based: pageIndex 0 with mapLayerCount 3 reads 1/3, centred near the
            // bottom edge.
            sprites[3].drawText(gfx, pageIndex + 1 + "/" + mapLayerCount, Screen.screenWidth / 2,
                    Screen.screenHeight - 4, 33);
            GameCanvas.paintRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }

    /**
     * Preview grid: mode 0 picks the list and layout table from bonusIndex and loads preview 0;
     * mode 1 moves a cursor over a 3-column grid of up to 10 entries and swaps the preview; mode 2
     * draws text 55 or 56 or the HUD, depending on prevState.
     */
    private void updateGridSelect(int mode) {
        if (mode == 0) {
            if (bonusIndex == 1) {
                setItems(2, buttonIds, 9);
            } else {
                setItems(2, menuIdsA, 9);
            }

            setHints(53, -1, true);
            needsRedraw = true;
            gridSprites = new Panel();
            // Any bonusIndex other than 0 or 1 leaves activeLayouts at its previous value.
            switch (bonusIndex) {
            case 0:
                activeLayouts = cellSlots;
                break;
            case 1:
                activeLayouts = animTable;
                break;
            }

            gridIndex = 0;
            // hudWidth -1 means no preview change is waiting.
            hudWidth = -1;
            loadPreview(gridIndex);
            cursorIndex = 0;
        }

        if (mode == 3) {
            hudWidth = -1;
        }

        if (mode == 1) {
            if (gridSprites != null) {
                gridSprites.tick(GameCanvas.frameTicks);
                // Only the first six cells (0..5) of cellSlots animate, and only while enabled and
                // visible; the item shown is the cell's base frame plus blinkTick, so a base of 40
                // cycles 40, 41, 42.
                if (activeLayouts == cellSlots && normalEnabled[cursorIndex] != 0
                        && cursorIndex <= 5 && gridSprites.isVisible()) {
                    if (++blinkTick > 2) {
                        blinkTick = 0;
                    }

                    gridSprites.setItem(cellSlots[cursorIndex][2] + blinkTick, 1);
                }
            }

            // Cursor moves over a 3-column grid, skipping disabled or hidden cells
            int key;
            if ((key = GameCanvas.pollKey()) == 1
                    || key == 8) {
                // Cells are numbered row * 3 + column and a tenth cell 9 exists only when
                // itemCount is at least 10; the loop repeats the step until it lands on an entry
                // with neither skip bit set.
                do {
                    cursorIndex -= 3;
                    // Up from the top row wraps to the bottom of the same column: 1 becomes -2 and
                    // then 7, 0 becomes -3 and then 6, or 9 when the tenth cell exists.
                    if (cursorIndex == -1) {
                        cursorIndex = 8;
                    } else if (cursorIndex == -2) {
                        cursorIndex = 7;
                    } else if (cursorIndex == -3) {
                        if (itemCount < 10) {
                            cursorIndex = 6;
                        } else {
                            cursorIndex = 9;
                        }
                    }

                    // Keeps the visible window following the cursor when it moves above
                    // scrollOffset.
                    if (cursorIndex < scrollOffset) {
                        --scrollOffset;
                    }

                    if (cursorIndex < 0) {
                        cursorIndex = itemCount - 1;
                        scrollOffset = 0 > itemCount - shakeAmount
                                ? 0
                                : itemCount - shakeAmount;
                    }
                } while ((cellFlags2[cursorIndex] & 0x80000000) == Integer.MIN_VALUE
                        || (cellFlags2[cursorIndex] & 0x10000000) == 268435456);

                needsRedraw = true;
            }

            if (key == 2 || key == 14) {
                do {
                    cursorIndex += 3;
                    // Down wraps to the top row: 6 goes to 9 only when that cell exists and
                    // otherwise to 0, and 7 and 8 become 10 and 11 and then 1 and 2.
                    if (cursorIndex == 9 && itemCount < 10) {
                        cursorIndex = 0;
                    }

                    if (cursorIndex == 10) {
                        cursorIndex = 1;
                    } else if (cursorIndex == 11) {
                        cursorIndex = 2;
                    } else if (cursorIndex == 12) {
                        cursorIndex = 0;
                    }

                    // Moves the window one entry down when the cursor passes its last visible
                    // entry.
                    if (cursorIndex > scrollOffset + shakeAmount - 1) {
                        ++scrollOffset;
                    }

                    // Landing exactly on itemCount restarts at entry 0 with the window at the top.
                    if (cursorIndex == itemCount) {
                        cursorIndex = 0;
                        scrollOffset = 0;
                    }
                } while ((cellFlags2[cursorIndex] & 0x80000000) == Integer.MIN_VALUE
                        || (cellFlags2[cursorIndex] & 0x10000000) == 268435456);

                needsRedraw = true;
            }

            if (key == 3 || key == 10) {
                do {
                    // Left wraps within a row: 0 goes to 2, 3 to 5 and 6 to 8, while from 9 the
                    // step to 8 is turned back into 9.
                    --cursorIndex;
                    if (cursorIndex == -1) {
                        cursorIndex = 2;
                    } else if (cursorIndex == 2) {
                        cursorIndex = 5;
                    } else if (cursorIndex == 5) {
                        cursorIndex = 8;
                    } else if (cursorIndex == 8 && itemCount >= 10) {
                        cursorIndex = 9;
                    }

                    if (cursorIndex < scrollOffset) {
                        --scrollOffset;
                    }

                    if (cursorIndex < 0) {
                        cursorIndex = itemCount - 1;
                        scrollOffset = 0 > itemCount - shakeAmount
                                ? 0
                                : itemCount - shakeAmount;
                    }
                } while ((cellFlags2[cursorIndex] & 0x80000000) == Integer.MIN_VALUE
                        || (cellFlags2[cursorIndex] & 0x10000000) == 268435456);

                needsRedraw = true;
            }

            if (key == 4 || key == 12) {
                do {
                    // Right wraps within a row: 2 goes to 0, 5 to 3, 8 to 6 and 9 stays on 9.
                    ++cursorIndex;
                    if (cursorIndex == 3) {
                        cursorIndex = 0;
                    } else if (cursorIndex == 6) {
                        cursorIndex = 3;
                    } else if (cursorIndex == 9) {
                        cursorIndex = 6;
                    } else if (cursorIndex == 10) {
                        cursorIndex = 9;
                    }

                    if (cursorIndex > scrollOffset + shakeAmount - 1) {
                        ++scrollOffset;
                    }

                    if (cursorIndex == itemCount) {
                        cursorIndex = 0;
                        scrollOffset = 0;
                    }
                } while ((cellFlags2[cursorIndex] & 0x80000000) == Integer.MIN_VALUE
                        || (cellFlags2[cursorIndex] & 0x10000000) == 268435456);

                needsRedraw = true;
            }

            int key2;
            // Any key reported this frame marks the current cell as the pending preview.
            if ((key2 = GameCanvas.pollKey()) != -1) {
                hudWidth = cursorIndex;
            }

            // The preview changes only when the pending cell differs from the loaded one, and the
            // previous sprite slot is released only for screen 17.
            if (hudWidth != -1 && gridIndex != hudWidth) {
                int prevGrid = gridIndex;
                // Release the sprite of the previous preview
                if (activeLayouts != null && prevState == 17) {
                    int slot = activeLayouts[prevGrid][0];
                    sprites[slot] = null;
                }

                gridIndex = hudWidth;
                hudWidth = -1;
                // A disabled or not yet achieved entry becomes gridIndex but loads no new preview;
                // it still redraws and queues action 29.
                if (activeLayouts == cellSlots && normalEnabled[gridIndex] != 0
                        || activeLayouts == animTable && achievedFlags[gridIndex] != 0) {
                    loadPreview(gridIndex);
                }

                needsRedraw = true;
                queueFilteredAction(29);
            }

            // Leaving returns to prevState and drops the grid Panel and layout table.
            if (key2 == 19) {
                fadeTime = 5;
                cursorX = prevState;
                gridSprites = null;
                activeLayouts = null;
                needsRedraw = true;
                queueFilteredAction(28);
            }

            handlePendingCommand(true);
        }

        if (mode == 2) {
            // Screen 17 draws text 56 for bonusIndex 1 and text 55 otherwise; screen 12 draws the
            // HUD; any other prevState draws only the grid and the paintRect call.
            if (prevState == 17) {
                drawBackdrop(1);
                drawBackground(GameCanvas.screenGraphics);
                if (bonusIndex == 1) {
                    int textId = 56;
                    drawWrappedText(getString(56, false));
                } else {
                    int textId = 55;
                    drawWrappedText(getString(55, false));
                }
            } else if (prevState == 12) {
                drawHud();
                drawBackground(GameCanvas.screenGraphics);
            }

            drawGrid(5, 11);
            GameCanvas.paintRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }

    /**
     * Three-row choice: mode 0 clears confirmMode; mode 1 cycles demoRecordLength through 0..2 and
     * moves to screen 7 on a selection key; mode 2 repaints only when needsRedraw or forceRedraw
     * is set.
     */
    private static void updateDifficultyMenu(int mode) {
        if (mode == 0) {
            setHints(-1, 1, true);
            needsRedraw = true;
            confirmMode = false;
        }

        if (mode == 1) {
            int key;
            if ((key = GameCanvas.pollKey()) == 8
                    || key == 1) {
                --demoRecordLength;
                needsRedraw = true;
                // Up from row 0 wraps to row 2, and down from row 2 below wraps to row 0.
                if (demoRecordLength < 0) {
                    demoRecordLength = 2;
                }

                queueFilteredAction(29);
            } else if (key == 14 || key == 2) {
                ++demoRecordLength;
                needsRedraw = true;
                if (demoRecordLength > 2) {
                    demoRecordLength = 0;
                }

                queueFilteredAction(29);
            } else if (key == 18
                    || key == 5 || key == 11) {
                fadeTime = 5;
                needsRedraw = true;
                cursorX = 7;
                // The selection is cleared before screen 7 is chosen.
                clearSelection();
                queueFilteredAction(27);
            }

            handlePendingCommand(true);
        }

        if (mode == 2 && (needsRedraw || GameCanvas.forceRedraw)) {
            drawBackdrop(1);
            drawWrappedText(getString(33, true));

            // Rows are spaced 40 apart from MenuLayout.rowY; the chosen row uses frame 5 of sprite
            // 6, the others frame 4, and row idx is labelled with string 29 + idx.
            for (int idx = 0; idx < 3; ++idx) {
                if (demoRecordLength == idx) {
                    sprites[6].drawSprite(GameCanvas.screenGraphics, 5, Screen.screenWidth >> 1,
                            MenuLayout.rowY + idx * 40, 0);
                } else {
                    sprites[6].drawSprite(GameCanvas.screenGraphics, 4, Screen.screenWidth >> 1,
                            MenuLayout.rowY + idx * 40, 0);
                }

                sprites[1].setAnimation(0);
                int rowId;
                sprites[1].drawAligned(GameCanvas.screenGraphics, getString(rowId = 29 + idx, false),
                        Screen.screenWidth >> 1, MenuLayout.rowY + idx * 40, 3);
            }

            sprites[1].setAnimation(0);
            int titleId = 28;
            String title = copyString(getString(28, false));
            int rowA;
            int rowB;
            // The header reads string 28, a colon and the chosen row's label, and the limit passed
            // is the full length of that same text, so none of it is cut off.
            sprites[1].drawTextLimited(GameCanvas.screenGraphics, title + ": "
                    + getString(rowA = 29 + demoRecordLength, false), 119, 40,
                    4, 0,
                    (title + ": " + getString(rowB = 29 + demoRecordLength, false)).length());
            // The hint, string 158 in upper case and wrapped to screenWidth - 40, shows only while
            // confirmMode is set and the previous screen is 5.
            if (confirmMode && prevState == 5) {
                Sprite hint = sprites[1];
                int hintId = 158;
                String hintText = hint.wrapText(getString(158, false).toUpperCase(),
                        Screen.screenWidth - 40);
                sprites[1].drawAligned(GameCanvas.screenGraphics, hintText, Screen.screenWidth >> 1,
                        MenuLayout.hintY, 3);
            }

            // Clearing the flag here stops the next frames from repainting until something
            // changes.
            needsRedraw = false;
        }
    }

    /**
     * Draws terrain only while blinkState is set, converting the scroll position to whole units,
     * so scrollX 1280 gives 5.
     */
    public static void flushPendingDraw() {
        if (blinkState) {
            drawTerrainTiles(scrollX >> 8, scrollY >> 8, bridgeType);
        }
    }

    /**
     * Options page: mode 0 loads menuIdsC and starts on entry 0 when dirty is set and on entry 1
     * otherwise; mode 1 moves to screen 13 on either a selection key or key 19; mode 2 repaints
     * the HUD and panel when needed and draws the menu entry on every frame.
     */
    private void updateOptionsMenu(int mode) {
        if (mode == 0) {
            setItems(-1, menuIdsC, 9);
            cursorIndex = dirty ? 0 : 1;
            setHints(2, -1, true);
            needsRedraw = true;
        }

        if (mode == 1) {
            moveSelection();

            int key;
            if ((key = GameCanvas.pollKey()) == 18
                    || key == 5 || key == 11) {
                fadeTime = 5;
                cursorX = 13;
            } else if (key == 19) {
                fadeTime = 5;
                cursorX = 13;
            }

            handlePendingCommand(true);
        }

        if (mode == 2) {
            if (needsRedraw || GameCanvas.forceRedraw) {
                drawHud();
                drawPanel(-2146694644);
                needsRedraw = false;
            }

            // The entry is placed at itemY plus half of listWidth.
            drawMenuEntry(Updatable.itemY + (Updatable.listWidth >> 1));
            GameCanvas.paintRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }

    /**
     * Level board: mode 0 loads menuIdsD, builds the arrow Panels once, fills buttonDown and the
     * info text; mode 1 handles the unlock sequence, column and row movement and the level choice;
     * mode 2 draws the board, the scrolling info bar and one marker per column.
     */
    private void updateLevelUnlockMenu(int mode) {
        if (mode == 0) {
            setItems(1, menuIdsD, 9);
            setHints(2, 0, true);
            needsRedraw = true;
            dialogIndex = 0;

            if (handlerK == null) {
                handlerK = new Panel();
                handlerK.setSprite(sprites[5]);
                handlerK.setItem(35, -1);
                handlerK.setPosition(25, 110);
                handlerL = new Panel();
                handlerL.setSprite(sprites[5]);
                handlerL.setItem(34, -1);
                handlerL.setPosition(Screen.screenWidth - 25 - 112, 110);
            }

            // Column idx covers cells idx, idx + 4 and idx + 8, so column 1 is marked when any of
            // cells 1, 5 or 9 holds 1.
            for (int idx = 0; idx < 4; ++idx) {
                if (buildingLevels[idx] == 1 || buildingLevels[idx + 4] == 1
                        || buildingLevels[idx + 8] == 1) {
                    buttonDown[idx] = true;
                } else {
                    buttonDown[idx] = false;
                }
            }

            prepareInfoText();

            // appendToHistory(7) is skipped when lastCommand is 7, so it is not recorded twice in
            // a row.
            if (lastCommand != 7) {
                int sfx = 1; int delay = 7;
                appendToHistory(delay);
            }
        }

        if (mode == 3) {
            handlerL = null;
            handlerK = null;
        }

        if (mode == 1) {
            // One mode-1 pass is skipped while hasKeyEvent is set; the ticker and Panels still
            // update below.
            if (hasKeyEvent) {
                hasKeyEvent = false;
            } else {
                int key;
                // Entering the full key sequence unlocks every level
                if (cheatEnabled) {
                    // Each matching key moves one step through cheatCode2; completing it sets
                    // every cell that has a real level (levelFlags not -1) and unlock level 0 to
                    // 1, then fills slots 0 and 3 and shows a status message.
                    if ((key = GameCanvas.pollKey()) == cheatCode2[cheatIndex]) {
                        ++cheatIndex;
                        if (cheatIndex == cheatCode2.length) {
                            cheatIndex = 0;
                            needsRedraw = true;

                            for (int idx = 0; idx < levelFlags.length; ++idx) {
                                if (levelFlags[idx] != -1 && buildingLevels[idx] == 0) {
                                    buildingLevels[idx] = 1;
                                }
                            }

                            fillSlot(0);
                            fillSlot(3);
                            fadeTime = 2;
                            setStatusMessage("all level unlock!!");
                        }
                    } else if (key != -1) {
                        // Any other real key restarts the sequence, while frames with no key (-1)
                        // keep the progress.
                        cheatIndex = 0;
                    }
                }

                key = GameCanvas.pollKey();
                // The old column is kept so a move onto a locked column can be undone.
                int prevBase = buildingBase;
                if (key == 3

                        || key == 10) {
                    --buildingBase;
                    needsRedraw = true;
                    queueFilteredAction(29);
                    // Columns wrap 0..3, but the move is undone when row 0 of the target column is
                    // 0, so locked columns cannot be entered from the side.
                    if (buildingBase < 0) {
                        buildingBase = 3;
                    }

                    if (buildingLevels[buildingBase] == 0) {
                        buildingBase = prevBase;
                    } else {
                        prepareInfoText();
                    }
                } else if (key == 4

                        || key == 12) {
                    ++buildingBase;
                    needsRedraw = true;
                    queueFilteredAction(29);
                    if (buildingBase > 3) {
                        buildingBase = 0;
                    }

                    if (buildingLevels[buildingBase] == 0) {
                        buildingBase = prevBase;
                    } else {
                        prepareInfoText();
                    }
                }

                // The arrow items change to 37 and 36 when row 0 of the next column to the right
                // is locked.
                if (buildingLevels[(buildingBase + 1) % 4] == 0) {
                    handlerK.setItem(37, -1);
                    handlerL.setItem(36, -1);
                } else {
                    handlerK.setItem(35, -1);
                    handlerL.setItem(34, -1);
                }

                // Changing column puts the cursor back on row 0.
                if (prevBase != buildingBase) {
                    cursorIndex = 0;
                }

                int prevIndex = cursorIndex;
                moveSelection();

                // moveSelection runs again until the cursor rests on a cell of this column whose
                // unlock level is not 0, for example cell 6 for row 1 in column 2.
                while (buildingLevels[(cursorIndex << 2) + buildingBase] == 0) {
                    moveSelection();
                }

                if (cursorIndex != prevIndex) {
                    prepareInfoText();
                }

                // buildingRow follows the cursor every frame, so the info text and the level
                // chosen below match the highlighted row.
                buildingRow = cursorIndex;
                int key2;
                if ((key2 = GameCanvas.pollKey()) == 18
                        || key2 == 5 || key2 == 11) {
                    boolean picked = false;
                    // Entry ids 87, 88 and 89 map to rows 0, 1 and 2; other ids pick nothing.
                    if ((cellFlags2[cursorIndex] & 0xfffffff) == 87) {
                        buildingRow = 0;
                        needsRedraw = true;
                        picked = true;
                        queueFilteredAction(27);
                    } else if ((cellFlags2[cursorIndex] & 0xfffffff) == 88) {
                        buildingRow = 1;
                        needsRedraw = true;
                        picked = true;
                        queueFilteredAction(27);
                    } else if ((cellFlags2[cursorIndex] & 0xfffffff) == 89) {
                        buildingRow = 2;
                        needsRedraw = true;
                        picked = true;
                        queueFilteredAction(27);
                    }

                    // A level starts only for an unlocked cell: row 2 in column 1 reads
                    // levelFlags[9] into levelIndex, then screen 15 is chosen with activeData set
                    // to cellOwners.
                    if (picked && buildingRow != -1
                            && buildingLevels[(buildingRow << 2) + buildingBase] != 0) {
                        levelIndex = levelFlags[(buildingRow << 2) + buildingBase];
                        fadeTime = 1;
                        cursorX = 15;
                        activeData = cellOwners;
                    }
                } else if (key2 == 19) {
                    // Key 19 goes back to screen 6.
                    fadeTime = 5;
                    cursorX = 6;
                    queueFilteredAction(28);
                }
            }

            handlePendingCommand(true);
            // Scroll the info text leftwards and wrap it around
            if (baseline >= -bonusCount) {
                baseline -= 2;
            } else {
                // Once the text has moved past its own width it starts again 45 pixels inside the
                // right edge.
                baseline = Screen.screenWidth - 45;
            }

            if (handlerK != null) {
                handlerK.tick(GameCanvas.frameTicks);
                handlerL.tick(GameCanvas.frameTicks);
            }
        }

        if (mode == 2) {
            drawBackdrop(1);
            drawGrid(3, 4);
            GameCanvas.paintRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            needsRedraw = false;
            GameCanvas.screenGraphics.setColor(413329);

            // Each border of the info bar is three one-pixel lines, at barX..barX+2 and
            // barX+20..barX+22, running 45 pixels in from both screen edges.
            for (int i = 0; i < 3; ++i) {
                GameCanvas.drawLine(45, MenuLayout.barX + i, Screen.screenWidth - 45,
                        MenuLayout.barX + i);
                GameCanvas.drawLine(45, MenuLayout.barX + 20 + i, Screen.screenWidth - 45,
                        MenuLayout.barX + 20 + i);
            }

            GameCanvas.screenGraphics.setColor(2039583);
            // The bar is filled between the borders, and the area used to draw the ticker text
            // covers the bar area.
            GameCanvas.fillRect(45, MenuLayout.barX + 3, Screen.screenWidth - 90, 16);
            GameCanvas.paintRect(45, MenuLayout.barX - 3, Screen.screenWidth - 90, 26);
            sprites[1].setAnimation(0);
            sprites[1].drawText(GameCanvas.screenGraphics, infoText, baseline, MenuLayout.barX + 10,
                    6);
            GameCanvas.paintRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            handlerK.advance();
            handlerL.advance();
            int prevBase = buildingBase;

            // One marker per column at x 73 + idx * 20 on y 165; the current column alternates
            // between frames 0 and 1 of item 38 as animFrame counts up.
            for (int idx = 0; idx < 4; ++idx) {
                if (idx != prevBase) {
                    sprites[5].drawSpriteBack(GameCanvas.screenGraphics, 8, 0, 73 + idx * 20, 165, 0);
                } else {
                    sprites[5].drawFrame(GameCanvas.screenGraphics, 38, animFrame++ % 2,
                            73 + idx * 20, 165, 0);
                }
            }
        }
    }

    /**
     * Chooses the info text for the current board cell and sets up the ticker. Text ids form
     * blocks of 15 per column and 5 per row, so column 1, row 2 starts at 269 + 15 + 10 = 294. A
     * locked cell uses the block's first id. Otherwise a random variant from minId upward is tried
     * until getString returns text; only cell 0 of column 0 allows variant 0.
     */
    private static void prepareInfoText() {
        infoText = null;
        int minId = 1;
        if (buildingRow == 0 && buildingBase == 0) {
            minId = 0;
        }

        int textId;
        if (buildingLevels[(buildingRow << 2) + buildingBase] == 0) {
            infoText = getString(textId = 269 + buildingBase * 15 + buildingRow * 5, false);
        }

        while (infoText == null) {
            int rnd = GameCanvas.randomInt(minId, 4);
            infoText = getString(textId = 269 + buildingBase * 15 + buildingRow * 5 + rnd, false);
        }

        int count = 3;
        // In column 0, rows 1 and 2 count down from 3 for each cell of the row above with unlock
        // level 2; for example two such cells leave 1.
        if ((buildingRow == 1 || buildingRow == 2) && buildingBase == 0) {
            for (int idx = 0; idx < 4; ++idx) {
                if (buildingLevels[(buildingRow - 1 << 2) + idx] == 2) {
                    --count;
                }
            }
        }

        String[] parts;
        (parts = new String[2])[0] = count + "";
        // Counts above 1 take word 74 and counts of 1 or less take word 73, both in lower case,
        // and the number and word are passed as the two arguments to formatText.
        if (Integer.parseInt(parts[0]) > 1) {
            parts[1] = getString(74, false).toLowerCase();
        } else {
            parts[1] = getString(73, false).toLowerCase();
        }

        infoText = GameCanvas.formatText(infoText, parts);
        sprites[1].setText(infoText);
        baseline = Screen.screenWidth - 45;
        // Measured after setText so bonusCount matches the text now shown, and the ticker restarts
        // from the right edge.
        bonusCount = Sprite.measure();
    }
}
