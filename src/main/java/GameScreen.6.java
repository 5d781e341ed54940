/*
 * Draws the game's menu grids, the scrolling unit list and message dialogs, looks up display text,
 * and packs player progress into a saved byte record. All of it works on shared static state: the
 * cursor and selection indices (cursorIndex, gridIndex, bonusIndex, buildingBase), the per-item
 * flag words in cellFlags2, and the per-grid cell positions. drawGrid picks one of three layouts
 * for a grid, depending on whether isCancelKey or isFireKey accepts its gridOffset, and uses
 * getCellValue to find which cell to highlight. setStatusMessage and showMessage only set dialog
 * state and mark needsRedraw; the drawing happens later. saveState writes the current fields at
 * SaveLayout offsets and stores them under the record name "Invaders".
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Screen, Updatable, Updatable2 {
  public static int level;
  public static int phase;
  private static int blockedIds[] = null;
  private static int[] introStages;
  private static int[] buildingLevels;
  private static int difficulty;
  public static int codeMaxSreoids;
  private static int[][][] cellPositions;
  private static int[] rowOffsets;
  private static int[] cellTerrain;
  private static int[] cellOwners2;
  private static int[] cellKinds;
  private static int[] cellLevels;
  private static int[][] cellCosts;
  private static int[][] buildingIcons;
  private static int[] unitTable;
  private static int[] cellFlags;
  private static int[] cellStates;
  private static int[] baseOffsets;
  private static int[] cellFlags2;
  private static int cursorIndex;
  private static int scrollOffset;
  private static int itemCount;
  private static int shakeAmount;
  private static int[][] cellSlots;
  public static final int[] normalEnabled;
  private static int[][] animTable;
  public static final int[] achievedFlags;
  private static final int[] buildingIndex;
  private static int menuState;
  private static int keyCode;
  private static int lastMenu;
  private static String menuTitle;
  private static int currentChoice;
  private static boolean flashing;
  private static byte[] saveData;
  private static boolean hasShield, hasRadar;
  private static int pathY[];
  static final int[][] buildingMap;
  private static int buildingRow, buildingBase;
  static int demoRecordLength;
  static boolean cheatEnabled2;
  private static Panel cursorSprite;
  private static Panel gridSprites;
  private static int blinkTick;
  private static int gridIndex;
  private static int hudWidth;
  private static int bonusIndex;
  private static int[][] activeLayouts;
  public static int cellWidth;
  private static int[] cellTextureA;
  private static int[] cellTextureB;
  private static int[] cellTextureC;
  private static int backgroundIndex;
  private static boolean confirmMode;
  private static Image[] iconImages;
  public static Sprite sprites[];
  private static String fontName;
  private static boolean needsRedraw;

  /**
   * Paints cells 0 to gridCount-1 of grid gridOffset at cellPositions[gridOffset][i]. The building
   * layout is used when isCancelKey(gridOffset) holds, and the unit and weapon layout when
   * isFireKey(gridOffset) holds. Otherwise each cell is a plain list entry labelled from
   * cellFlags2. gridCount must not exceed the number of entries in cellPositions[gridOffset].
   */
  private static final void drawGrid(int gridOffset, int gridCount) {
    for (int i = 0; i < gridCount; i++) {
      // The info text and the money label are drawn inside the loop, so they are painted again for
      // every cell, before that cell.
      if (isCancelKey(gridOffset)) {
        // The cell type always comes from row 0 of cellCosts, whatever gridOffset is.
        int type = cellCosts[0][i];
        if (cursorIndex != -1) {
          sprites[3].setStyle(0);
          String text;
          // Info text ids are grouped four per cursor entry. For example, cursorIndex 2 with
          // buildingBase 1 gives 75 + 8 + 1 = 84.
          int infoTextId = 75 + (cursorIndex << 2) + buildingBase;
          text = getString(infoTextId, false);
          short lines[] = sprites[3].wrapLines(text, 250, false);
          sprites[3].drawWrapped(graphics, text, lines, Screen.screenWidth >> 1, 10, 0,
              10, 3, -1);
        }
        sprites[1].setStyle(0);
        String moneyLabel;
        moneyLabel = copyString(
            getString(
                28,
                false));
        sprites[1].drawText(graphics, moneyLabel + ": " +
            getString(29 + demoRecordLength,
                false)
            , Screen.screenWidth >> 1, Updatable2.menuTop,
            33);
        int x = cellPositions[gridOffset][i][0];
        int y = cellPositions[gridOffset][i][1];
        sprites[1].setStyle(0);
        switch (type) {
          case 6:
          case 7:
          case 8:
            // Shift binds looser than minus, so this is ((type - 6) << 2) + buildingBase, meaning
            // buildingLevels holds four entries per building type. Type 7 with buildingBase 2
            // reads index 6. Level 0 draws frame 10 with its label in style 2.
            if (buildingLevels[(type - 6 << 2) + buildingBase] == 0) {
              sprites[6].paintFrame(graphics, 10, 0, x, y, 0);
              sprites[1].setStyle(2);
              sprites[1].drawText(graphics, getString(type + 87 - 6, false), x,
                  y, 3);
            } else {
              // The building whose index matches cursorIndex gets frame 11 instead of its own
              // frame.
              if (type - 6 == cursorIndex) {
                sprites[6].paintFrame(graphics, 11, 0, x, y, 0);
              } else
                sprites[6].paintFrame(graphics, type, 0, x, y, 0);
              sprites[1].setStyle(0);
              sprites[1].drawText(graphics, getString(type + 87 - 6, false), x, y,
                  3);
            }
            sprites[1].drawText(graphics, getString(type + 87 - 6, false), x, y,
                3);
            // At level 1 a red box with text 68 is added. It is offset by a quarter of frame 2's
            // size, because half of each half-dimension is added to x and y.
            if (buildingLevels[(type - 6 << 2) + buildingBase] == 1) {
              int width = sprites[6].getFrameWidth(2) >> 1;
              int height = sprites[6].getFrameHeight(2) >> 1;
              x += width / 2;
              y += height / 2;
              String text = getString(
                  68,
                  false);
              short lines[] = sprites[1].layoutLines(text, Screen.screenWidth, Screen.screenHeight);
              int boxHeight = sprites[1].getLineHeight() + 4;
              // lines[2] serves as the text width. The extra 13 pixels give the 7-pixel left inset
              // used at the drawText below, plus a right margin.
              int boxWidth = lines[2] + 13;
              int boxX = x - (boxWidth >> 1);
              // red label box behind the text
              graphics.setColor(0xFF0000);
              GameCanvas.fillRect(boxX, y, boxWidth, boxHeight);
              sprites[1].setStyle(0);
              sprites[1].drawText(graphics, text, boxX + 7, y + 3, 20);
            }
            break;
          case 18:
            drawCentered(iconImages[buildingBase + 1], x - 15, y + 40, 20);
            if (buildingLevels[(buildingRow << 2) + buildingBase] == 0)
              sprites[10].paintAt(graphics, 133, 105, 109, 0);
            break;
          case 29:
            // The mask keeps the low 28 bits of the cursor entry's flag word, dropping the high
            // flag bits. When what is left equals 53, the alternate frame 16 is drawn.
            if ((cellFlags2[cursorIndex] & 0xFFFFFFF) != 53)
              sprites[5].paintFrame(graphics, type, 0, x, y, 0);
            else
              sprites[5].paintFrame(graphics, 16, 0, x, y, 0);
            sprites[1].drawText(graphics, getString(53, true), x, y,
                3);
            break;
          case 30:
            // Frame 16 is used only when the cursor entry's id is 106 and the current building row
            // has a non-zero level.
            if ((cellFlags2[cursorIndex] & 0xFFFFFFF) != 106 ||
                buildingLevels[(buildingRow << 2) + buildingBase] == 0)
              sprites[5].paintFrame(graphics, type, 0, x, y, 0);
            else
              sprites[5].paintFrame(graphics, 16, 0, x, y, 0);

            if (buildingLevels[(buildingRow << 2) + buildingBase] == 0)
              sprites[1].setStyle(2);
            sprites[1].drawText(graphics, getString(106, true), x, y,
                3);
            break;
          default:
            break;
        }
      } else if (isFireKey(gridOffset)) {
        int x, y;
        // Cells 0 to 8 are selection slots and cell 10 is the detail panel for gridIndex. Case 9
        // and cases 0 to 8 both break out of the switch, so with bonusIndex 1 they reach the icon
        // block after it; every other case uses continue and skips that block.
        switch (i) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8: {
            if (bonusIndex == 0) {
              // In the unit layout, slots above 5 use background frame 131 and the others use
              // frame 8.
              if (i > 5) {
                sprites[10].paintAt(graphics, 131, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
              } else {
                sprites[10].paintFrame(graphics, 8, 0, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
              }
              if (gridIndex == i) {
                sprites[10].paintAt(graphics,
                    92,
                    cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1],
                    0);
              }
              // A disabled slot gets the locked frame 107, and continue skips its unit icon.
              if (normalEnabled[i] == 0) {
                sprites[10].paintAt(graphics, 107, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
                continue;
              }
              sprites[10].paintAt(graphics, buildingIcons[bonusIndex][i],
                  cellPositions[gridOffset][i][0],
                  cellPositions[gridOffset][i][1], 0);
            }
            break;
          }
          case 9: {
            break;
          }
          case 10: {
            // With no active layout table the panel is left empty.
            if (null == activeLayouts) {
              continue;
            } else if (
            (activeLayouts == cellSlots && normalEnabled[gridIndex] == 0)
                || (activeLayouts == animTable && achievedFlags[gridIndex] == 0)) {
              if (needsRedraw) {
                sprites[10].paintAt(graphics, 133, 210, 80, 0);
                String hintText = getString(188, false);
                short lines[] = sprites[1].wrapLines(hintText, 174, false);
                hintText = copyString(hintText);
                sprites[1].drawWrapped(graphics, hintText, lines, 140, 130,
                    0, 10, 20, -1);
              }
              continue;
            }

            if (bonusIndex == 0) {
              // Entries above 5 draw their panel only while needsRedraw is set. Entries 6, 7 and 8
              // pick frame 144 + gridIndex - 6, each with its own vertical offset.
              if (gridIndex > 5 && needsRedraw == false) {
                continue;
              } else if (gridIndex <= 5) {
                sprites[10].paintFrame(graphics, 41, 0, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
              } else if (bonusIndex == 0 && gridIndex == 6) {
                sprites[10].paintAt(graphics,
                    144 + gridIndex - 6,
                    cellPositions[gridOffset][i][0] + 5,
                    cellPositions[gridOffset][i][1] - 20 + 60,
                    0);
              } else if (bonusIndex == 0 && gridIndex == 7) {
                sprites[10].paintAt(graphics,
                    144 + gridIndex - 6,
                    cellPositions[gridOffset][i][0] + 5,
                    cellPositions[gridOffset][i][1] - 20 + 32,
                    0);
              } else if (bonusIndex == 0 && gridIndex == 8) {
                sprites[10].paintAt(graphics,
                    144 + gridIndex - 6,
                    cellPositions[gridOffset][i][0] + 5,
                    cellPositions[gridOffset][i][1] - 20 + 48,
                    0);
              } else {
                sprites[10].paintAt(graphics,
                    144 + gridIndex - 6,
                    cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1] - 20,
                    0);
              }
              if (gridSprites != null) {
                // The extra sprite on the panel depends on gridIndex; entries 5 and up get none.
                // flush is called even when nothing was painted.
                if (gridIndex == 0 || gridIndex == 2) {
                  sprites[17].paintAt(graphics, 2 + blinkTick,
                      cellPositions[gridOffset][i][0],
                      cellPositions[gridOffset][i][1] + 10,
                      0);
                } else if (gridIndex == 3) {
                  sprites[18].paintAt(graphics,
                      120,
                      cellPositions[gridOffset][i][0],
                      cellPositions[gridOffset][i][1] + 10,
                      0);
                } else if (gridIndex == 1) {
                  sprites[19].paintAt(graphics,
                      38,
                      cellPositions[gridOffset][i][0],
                      cellPositions[gridOffset][i][1] + 10,
                      0);
                } else if (gridIndex == 4) {
                  sprites[16].paintAt(graphics,
                      15,
                      cellPositions[gridOffset][i][0],
                      cellPositions[gridOffset][i][1] + 10 + 8,
                      0);
                }
                gridSprites.flush();
              }
              if (gridIndex <= 5) {
                sprites[10].paintAt(graphics, 97, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
                x = cellPositions[gridOffset][i][0] + 76;
                y = cellPositions[gridOffset][i][1] - 27;

                int attack;
                // Attack is scaled by the stat at offset 180, as value * (10 + s) / (10 * s). For
                // example, value 40 with s = 5 gives 40 * 15 / 50 = 12. Entry 0 uses a quarter of
                // the raw value instead.
                if (gridIndex != 0) {
                  attack = GameData.unitStats[buildingIndex[gridIndex] + 6 * (4 + blinkTick)]
                      * (10 + GameData.unitStats[buildingIndex[gridIndex] + 180])
                      / (10 * GameData.unitStats[buildingIndex[gridIndex] + 180]);
                } else {
                  attack = GameData.unitStats[buildingIndex[gridIndex] + 6 * (4 + blinkTick)] / 4;
                }
                int defense = GameData.unitStats[buildingIndex[gridIndex] + 120];
                int speed = GameData.unitStats[buildingIndex[gridIndex] + 132];
                int price = GameData.unitStats[buildingIndex[gridIndex] + 138];
                // each bar frame is clipped to the length of its value
                GameCanvas.setClip(x, y, attack * 60 / 20, 10);
                sprites[10].paintAt(graphics, 98, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
                GameCanvas.setClip(x, y + 17, defense * 60 / 200, 10);
                sprites[10].paintAt(graphics, 98, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
                GameCanvas.setClip(x, y + 34, speed * 60 / 200, 10);
                sprites[10].paintAt(graphics, 98, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
                GameCanvas.setClip(x, y + 51, price * 60 / 200, 10);
                sprites[10].paintAt(graphics, 98, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
                // The clip must go back to the full screen, or everything drawn later would be cut
                // to the last bar.
                GameCanvas.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
              }
              if (needsRedraw) {
                drawSelectedLevel();
              }
            } else if (bonusIndex == 1) {
              sprites[10].paintAt(graphics, 102, cellPositions[gridOffset][i][0],
                  cellPositions[gridOffset][i][1], 0);
              if (gridSprites != null) {
                if (gridIndex == 8) {
                  gridSprites.setMode(2);
                }
                gridSprites.flush();
              }

              if (needsRedraw) {
                sprites[10].paintAt(graphics, 99, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1] - 28, 0);
                x = cellPositions[gridOffset][i][0] + sprites[10].getFrameWidth(99) - 15;
                y = cellPositions[gridOffset][i][1] - 28;
                // Weapon stats are indexed relative to the first weapon icon id. The second value
                // sits 20 entries further on and is doubled before scaling.
                int start = buildingIcons[1][gridIndex] - buildingIcons[1][0];
                int supply = GameData.weaponStats[start];
                int demand = GameData.weaponStats[start + 20] << 1;

                // These bars also fill 60 pixels. The first is scaled against 1000 and the second
                // against 500, so a supply of 500 shows as 30 pixels.
                GameCanvas.setClip(x, y, supply * 60 / 1000, 10);
                sprites[10].paintAt(graphics, 100, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1] - 28, 0);
                GameCanvas.setClip(x, y + 17, demand * 60 / 500, 10);
                sprites[10].paintAt(graphics, 100, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1] - 28, 0);

                GameCanvas.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                drawSelectedLevel();
              }
            }
            continue;
          }
          case 11: {
            // This uses the same rule as type 29 in the building layout, but draws frame 29
            // explicitly because this branch has no type variable.
            if ((cellFlags2[cursorIndex] & 0xFFFFFFF) != 53)
              sprites[5].paintFrame(graphics, 29, 0, cellPositions[gridOffset][i][0],
                  cellPositions[gridOffset][i][1], 0);
            else
              sprites[5].paintFrame(graphics, 16, 0, cellPositions[gridOffset][i][0],
                  cellPositions[gridOffset][i][1], 0);
            sprites[1].setStyle(0);
            sprites[1].drawText(graphics, getString(53, true),
                cellPositions[gridOffset][i][0], cellPositions[gridOffset][i][1],
                3);
            continue;
          }
          default:
            continue;
        }
        // This is reached only from cases 0 to 9. The weapon layout marks a slot if it is either
        // gridIndex or hudWidth, and draws the icon 13 pixels up and left, or the locked frame
        // when achievedFlags[i] is 0.
        if (bonusIndex == 1) {
          sprites[10].paintAt(graphics, 93, cellPositions[gridOffset][i][0],
              cellPositions[gridOffset][i][1], 0);
          if (gridIndex == i || hudWidth == i) {
            sprites[10].paintAt(graphics,
                92,
                cellPositions[gridOffset][i][0],
                cellPositions[gridOffset][i][1],
                0);
          }
          if (achievedFlags[i] == 0) {
            sprites[10].paintAt(graphics, 107, cellPositions[gridOffset][i][0],
                cellPositions[gridOffset][i][1], 0);
          } else {
            sprites[10].paintAt(graphics, buildingIcons[bonusIndex][i],
                cellPositions[gridOffset][i][0] - 13,
                cellPositions[gridOffset][i][1] - 13,
                0);
          }
        }
      }

      else {

        // The cell is highlighted when its table value equals the cursor entry's id and its own
        // flag word has neither bit 31 nor bit 28 set (-0x70000000 is 0x90000000). isFlyingType
        // chooses between frames 15 and 16.
        if ((cellFlags2[cursorIndex] & 268435455) == getCellValue(gridOffset, i) &&
            (cellFlags2[i] & -0x70000000) == 0) {
          // rowOffsets turns the cell index within this grid into an index over all grids, which
          // is also the frame number in the default case.
          int type = rowOffsets[gridOffset] + i;
          if (isFlyingType(type))
            sprites[5].paintFrame(graphics, 15, 0, cellPositions[gridOffset][i][0],
                cellPositions[gridOffset][i][1],
                0);
          else
            sprites[5].paintFrame(graphics, 16, 0, cellPositions[gridOffset][i][0],
                cellPositions[gridOffset][i][1],
                0);
        } else if (rowOffsets[gridOffset] + i == 1) {
          cursorSprite.setPosition(cellPositions[gridOffset][i][0],
              cellPositions[gridOffset][i][1]);
          cursorSprite.flush();
        } else
          sprites[5].paintFrame(graphics, rowOffsets[gridOffset] + i, 0,
              cellPositions[gridOffset][i][0],
              cellPositions[gridOffset][i][1],
              0);

        int stringId;
        // A flag word of exactly 9 leaves the cell without a label.
        if (cellFlags2[i] == 9)
          continue;
        // When bit 31 or bit 28 is set, the label is drawn in style 2. Masking with 0x6FFFFFFF
        // clears both bits to recover the string id.
        if ((cellFlags2[i] & -0x70000000) == 0) {
          sprites[1].setStyle(0);
          // The label's flag word is read with the grid-local index i, not the global index.
          stringId = cellFlags2[i];
        } else {
          sprites[1].setStyle(2);
          stringId = cellFlags2[i] & 0x6FFFFFFF;
        }
        String text = sprites[1].wrapText(
            getString(stringId,
                true),
            100);
        if (gridOffset == 2) {
          // In grid 2, entries 10 to 12 put their label 20 pixels left and a value 40 pixels
          // right. The value is string 15 or 16 for the two booleans, and string 29 +
          // demoRecordLength for entry 12.
          if (rowOffsets[gridOffset] + i == 10) {
            sprites[1].drawTextAligned(graphics, text,
                cellPositions[gridOffset][i][0] - 20,
                cellPositions[gridOffset][i][1],
                3);
            int stateText = (hasShield ? 15 : 16);
            sprites[1].drawTextAligned(graphics, getString(stateText, false),
                cellPositions[gridOffset][i][0] + 40,
                cellPositions[gridOffset][i][1],
                3);
          } else if (rowOffsets[gridOffset] + i == 11) {
            sprites[1].drawTextAligned(graphics, text,
                cellPositions[gridOffset][i][0] - 20,
                cellPositions[gridOffset][i][1],
                3);
            int stateText = (hasRadar ? 15 : 16);
            sprites[1].drawTextAligned(graphics, getString(stateText, false),
                cellPositions[gridOffset][i][0] + 40,
                cellPositions[gridOffset][i][1],
                3);
          } else if (rowOffsets[gridOffset] + i == 12) {
            sprites[1].drawTextAligned(graphics, text,
                cellPositions[gridOffset][i][0] - 20,
                cellPositions[gridOffset][i][1],
                3);
            int stateText = (29 + demoRecordLength);
            sprites[1].drawTextAligned(graphics, getString(stateText, false),
                cellPositions[gridOffset][i][0] + 40,
                cellPositions[gridOffset][i][1],
                3);
          } else {
            sprites[1].drawTextAligned(graphics, text, cellPositions[gridOffset][i][0],
                cellPositions[gridOffset][i][1],
                3);
          }
        } else {
          sprites[1].drawTextAligned(graphics, text, cellPositions[gridOffset][i][0],
              cellPositions[gridOffset][i][1],
              3);
        }

      }
    }
  }

  /**
   * Returns the value from the per-grid table that drawGrid matches against the cursor entry's id.
   * Grids 3 and 5, and any unlisted grid, always yield 0.
   */
  private static int getCellValue(int gridOffset, int cellIndex) {
    int result = 0;
    switch (gridOffset) {
      case 0:
        result = cellTerrain[cellIndex];
        break;
      case 1:
        result = cellFlags[cellIndex];
        break;
      case 2:
        result = cellStates[cellIndex];
        break;
      case 4:
        result = cellOwners2[cellIndex];
        break;
      case 6:
        result = cellKinds[cellIndex];
        break;
      case 7:
        result = cellLevels[cellIndex];
        break;
      case 3:
      case 5:
      default:
        break;
    }
    // While cheatEnabled2 is set, a value of 104 is reported as 103.
    if (cheatEnabled2 && result == 104) {
      result = 103;
    }
    return result;
  }

  /**
   * Draws up to shakeAmount entries of the itemCount-long list, 30 pixels apart, centred on y,
   * starting from scrollOffset and wrapping around. With itemCount 0 and a non-negative
   * shakeAmount the loop never runs, so the modulo is never evaluated.
   */
  private static final void drawUnitList(int y) {
    // The start moves up half the list's height. For example, three visible rows with y = 160
    // start at 130 and land at 130, 160 and 190.
    y -= ((itemCount < shakeAmount ? itemCount : shakeAmount) - 1) * 15;
    for (int i = 0; i < (itemCount < shakeAmount ? itemCount : shakeAmount); i++) {
      // Java's % keeps the sign of the dividend, so a negative scrollOffset can make j negative.
      // That row is left blank but still takes up its 30 pixels.
      int j = (scrollOffset + i) % itemCount;
      if (j < 0) {
        y += 30;
        continue;
      }
      // When baseOffsets is set, the name is the string for the low 28 bits of the flag word.
      // Otherwise it is string 0 followed by the 1-based position.
      String itemName = baseOffsets != null ? getString(cellFlags2[j] &
          268435455,
          true) :
          getString(0,
              true) + " " +
              (j + 1);
      sprites[1].setText(itemName);
      // Entries with bit 31 set are not drawn. The continue also skips the y step, so the next
      // entry takes their row.
      if ((cellFlags2[j] & -0x80000000) == -0x80000000) {
        sprites[1].setStyle(2);
        continue;
      } else if ((cellFlags2[j] & 268435456) == 268435456) {
        sprites[1].setStyle(2);
      } else if ((cellFlags2[j] & 0x40000000) == 0x40000000) {
        sprites[1].setStyle(1);
        ImageUtil.drawImage(graphics, iconImages[7], 215, y, Graphics.VCENTER | Graphics.LEFT);
      } else {
        sprites[1].setStyle(0);
      }
      // The selection check uses the unwrapped position i + scrollOffset, not the wrapped index j.
      if (i + scrollOffset == cursorIndex) {
        sprites[5].paintAt(graphics, 2, (Screen.screenWidth >> 1), y,
            0);
      } else {
        sprites[5].paintAt(graphics, 0, (Screen.screenWidth >> 1), y,
            0);
      }
      sprites[1].drawText(graphics, copyString(itemName),
          (Screen.screenWidth >> 1), y,
          3);
      y = y + 30;
    }
  }

  /**
   * Shows a literal message in menu state 0. The previous keyCode is kept in lastMenu, and keyCode
   * becomes -1 because the message has no string id. The text is wrapped to the full menu width.
   */
  private static void setStatusMessage(String msg) {
    menuState = 0;
    lastMenu = keyCode;
    keyCode = -1;
    menuTitle = msg;
    fontName = sprites[1].wrapText(menuTitle, Updatable2.menuWidth);
    sprites[1].setText(fontName);
    needsRedraw = true;
  }

  /**
   * Shows string messageId in menu state 1, with buttonId as the current choice. The message id
   * goes into keyCode and the old value into lastMenu. The text is wrapped 20 pixels narrower than
   * in setStatusMessage.
   */
  private static void showMessage(int messageId, int buttonId, boolean shouldFlash) {
    menuState = 1;
    flashing = shouldFlash;
    lastMenu = keyCode;
    keyCode = messageId;
    currentChoice = buttonId;
    menuTitle = getString(messageId, false);
    fontName = sprites[1].wrapText(menuTitle, Updatable2.menuWidth - 20);
    sprites[1].setText(fontName);
    needsRedraw = true;
  }

  /**
   * Returns a fresh String built through a StringBuffer with the same characters. A null input is
   * returned as null.
   */
  public static final String copyString(String text) {
    StringBuffer buffer;
    return text == null ? null : (buffer = new StringBuffer(text)).toString();
  }

  /**
   * Looks text up by id through GameCanvas.textFor and optionally uppercases it. The result of
   * textFor must be non-null whenever useUpperCase is true.
   */
  public static final String getString(int id, boolean useUpperCase) {
    String text = GameCanvas.textFor(id);
    if (useUpperCase) {
      text = text.toUpperCase();
    }
    return text;
  }

  /**
   * Shorthand for getString without uppercasing.
   */
  public static final String text(int id) {
    return getString(id, false);
  }

  /**
   * Fills saveData at fixed SaveLayout offsets and writes it to the "Invaders" record. Each (byte)
   * cast keeps only the low 8 bits, so every stored value except the cellTextureA entries must fit
   * in one byte. saveData must be at least SaveLayout.totalSize long.
   */
  private static void saveState() {
    byte[] tmpArray = new byte[SaveLayout.totalSize];
    saveData[0] = 1;
    saveData[1] = (byte) backgroundIndex;
    saveData[2] = (byte) (confirmMode ? 1 : 0);
    saveData[3] = (byte) Panel.panelMode;
    saveData[4] = (byte) (hasRadar ? 1 : 0);
    saveData[5] = (byte) demoRecordLength;
    // One byte per building level, from offset 6 up to cellWidth entries.
    for (int i = 0; i < cellWidth; i++) {
      saveData[i + 6] = (byte) buildingLevels[i];
    }
    for (int i = 0; i < pathY.length; i++) {
      saveData[SaveLayout.pathOffset + i] = (byte) pathY[i];
    }
    saveData[SaveLayout.difficultyOffset] = (byte) difficulty;
    for (int i = 0; i < cellTextureA.length; i++) {
      // cellTextureA values take two bytes each, low byte first. For example, 300 is stored as 44
      // and then 1.
      saveData[SaveLayout.cellTextureAOffset + (i << 1)] = (byte) cellTextureA[i];
      saveData[SaveLayout.cellTextureAOffset + (i << 1) + 1] = (byte) (cellTextureA[i] >> 8);
      saveData[SaveLayout.cellTextureBOffset + i] = (byte) cellTextureB[i];
      saveData[SaveLayout.cellTextureCOffset + i] = (byte) cellTextureC[i];
    }
    for (int i = 0; i < buildingMap.length; i++) {
      for (int j = 0; j < buildingMap[i].length; j++) {
        // Rows of buildingMap are placed two bytes apart, so row 3, column 1 lands at
        // buildingMapOffset + 7.
        saveData[SaveLayout.buildingMapOffset + (i << 1) + j] = (byte) buildingMap[i][j];
      }
    }
    for (int i = 0; i < achievedFlags.length; i++) {
      saveData[SaveLayout.achievedOffset + i] = (byte) achievedFlags[i];
    }
    for (int i = 0; i < normalEnabled.length; i++) {
      saveData[SaveLayout.normalOffset + i] = (byte) normalEnabled[i];
    }
    // With cheatEnabled2 the whole buffer is written. Otherwise only its first
    // SaveLayout.totalSize bytes are copied out and written.
    if (cheatEnabled2) {
      GameCanvas.writeRecord("Invaders", saveData);
    } else {
      System.arraycopy(saveData, 0, tmpArray, 0, tmpArray.length);
      GameCanvas.writeRecord("Invaders", tmpArray);
    }
  }

}
