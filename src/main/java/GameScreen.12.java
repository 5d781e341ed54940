/**
 * Runs two phase-driven screens and the static bookkeeping they share. The results screen
 * (tickIntro) and the rankings browser (tickMenu) both take a phase number: 0 sets up, 1 reads
 * input and animates, 2 draws, 3 releases panels. On entry, the results screen marks the played
 * building cleared, opens more buildings, writes the result into three parallel per-level tables
 * and saves; the rankings browser later reads those same tables. Entities are appended to
 * activeEntities, flagged with 0x40 by markDead and compacted by purgeDead, and expandCells sorts
 * 2x2 blocks of map cell type 8 into four groups.
 */
public final class GameScreen extends GameCanvas implements Screen, Updatable, Updatable2
{
    /**
     * The result shown is enemySpawnGap, and penaltyCount is the value on screen while it counts
     * up; animStage moves from 0 to 3 across update calls.
     */
    private void tickIntro(int i)
    {
        if(i == 0)
        {
            setHints(-1, -1, false);
            needsRedraw = true;
            penaltyCount = 0;
            animStage = 0;
            // buildingLevels is a grid four slots wide indexed row*4+slot, so row 1, base 2 writes
            // index 6; value 2 is what the loop below counts as cleared.
            int row = buildingRow;
            int base = buildingBase;
            buildingLevels[(row << 2) + base] = 2;
            int unlocked = 0;
            int cleared = 0;
            // Every slot in this row whose levelFlags entry is not -1 and whose level is still 0
            // is raised to 1, so finishing one building opens the rest of its row.
            for(int slot = 0; slot < 4; slot++)
            {
                if(levelFlags[(row << 2) + slot] == -1)
                    continue;
                if(buildingLevels[(row << 2) + slot] == 0)
                {
                    buildingLevels[(row << 2) + slot] = 1;
                    unlocked = 1;
                }
                if(buildingLevels[(row << 2) + slot] == 2)
                    cleared++;
            }

            // Clearing three buildings of a row opens the first one of the next row
            if(cleared >= 3 && row < 2 && row < 3 && buildingLevels[row + 1 << 2] == 0)
            {
                buildingLevels[row + 1 << 2] = 1;
                unlocked = 1;
            }
            // Finishing the very first building with difficulty 0 moves difficulty to 1, and that
            // value makes stage 0 show the intro panel and queues action 26.
            if(row == 0 && base == 0 && difficulty == 0)
                difficulty = 1;
            // hasUnlocks decides whether the unlock frame, the unlock string and the columnOffsets
            // item are drawn in stages 2 and 3.
            hasUnlocks = fillSlot(levelIndex);
            if(difficulty == 1)
                queueFilteredAction(26);
            updateUnlocks(false);
            // cursorLocked is true only when insertScore placed the result in the table; stage 3
            // then blinks the high-score label.
            cursorLocked = insertScore();
            cheatEnabled2 = false;
            // saveState runs with difficulty temporarily 2; the value in memory goes back to 1 so
            // stage 0 still shows the intro panel on this visit.
            if(difficulty == 1)
            {
                difficulty = 2;
                saveState();
                difficulty = 1;
            } else
            {
                saveState();
            }
            // The panel is kept between entries, and the update phase calls buttonB methods
            // without a null check, so it must exist from here on.
            if(buttonB == null)
                buttonB = new Panel();
            if(difficulty == 1)
            {
                buttonB.setSprite(sprites[6]);
                buttonB.setAnimation(22, 1);
                buttonB.setPosition(Screen.WIDTH >> 1, Screen.HEIGHT >> 1);
            }
            // bounds is filled as left, top, right, bottom; slideOffset is the vertical middle of
            // frame 10, so a top of 20 and a bottom of 60 give 40.
            int bounds[] = new int[4];
            sprites[6].getFrameBounds(bounds, 10, 0, 0, 0);
            slideOffset = bounds[1] + (bounds[3] - bounds[1] >> 1);
            dataSaved = true;
        }
        if(i == 3)
        {
            // Leaving drops the panel and clears the score and unlock flag so the next entry
            // starts fresh.
            buttonB = null;
            enemySpawnGap = 0;
            hasUnlocks = false;
        }
        if(i == 1)
        {
            int action = GameCanvas.readAction();
            switch(animStage)
            {
            // While difficulty is 1 the stage stays put; action 5 or 11 changes it to 2, and the
            // next update falls through to start the sprites[30] panel animation.
            case 0:
                if(difficulty == 1)
                {
                    if((action == 5 || action == 11) && difficulty == 1)
                        difficulty = 2;
                    break;
                }
                animStage++;
                buttonB.setSprite(sprites[30]);
                buttonB.setAnimation(0, 1);
                buttonB.setPosition(Screen.WIDTH >> 1, Screen.HEIGHT >> 1);
                break;

            case 1:
                // Stage 1 only waits for the panel animation to end.
                if(buttonB.isFinished())
                    animStage++;
                break;

            case 2:
                // The score counts up until it reaches the final value or the player skips
                if(penaltyCount >= enemySpawnGap || action == 5 || action == 11)
                {
                    if(hasUnlocks)
                        queueFilteredAction(26);
                    needsRedraw = true;
                    penaltyCount = enemySpawnGap;
                    animStage = 3;
                    setHints(-1, -1, false);
                    buttonB.setSprite(sprites[6]);
                    buttonB.setAnimation(22, 1);
                    buttonB.setPosition(Screen.WIDTH >> 1, Screen.HEIGHT >> 1);
                }
                // Each frame adds a twentieth of the final score, clamped to it, so 1000 climbs by
                // 50 and takes 20 frames; after a skip the clamp keeps penaltyCount at
                // enemySpawnGap.
                if((penaltyCount += enemySpawnGap / 20) > enemySpawnGap)
                    penaltyCount = enemySpawnGap;
                break;

            case 3:
                // Confirming in stage 3 points activeData back at baseFrames before switching to
                // state 4.
                if(action == 5 || action == 11)
                {
                    activeData = baseFrames;
                    cursorX = 7;
                    changeState(4);
                }
                break;
            }
            // Runs on every update after input handling, whatever the stage, so actions queued
            // above are processed in the same frame.
            handlePendingCommand(true);
            if(buttonB != null)
                buttonB.update(GameCanvas.frameTime);
        }
        if(i == 2)
        {
            int bounds[] = new int[4];
            // The summary panel is frame 17 centred on screen; with a width of 300, columnWidth is
            // (300 - 6) / 2 - 50 = 97.
            sprites[6].getFrameBounds(bounds, 17, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
            int padX = 12;
            int padY = 12;
            int left = bounds[0] + padX;
            int top = bounds[1] + padY;
            int columnWidth = (bounds[2] - bounds[0] - 6) / 2 - 50;
            int shown = 0;
            GameCanvas.setFillColor(-2146694644);
            switch(animStage)
            {
            // Stage 0 draws only the HUD and backdrop unless difficulty is 1, in which case the
            // intro text and panel are shown.
            case 0:
                drawHud();
                drawTiledBackground2(GameCanvas.graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                if(difficulty == 1)
                {
                    GameCanvas.setFillColor(-2146694644);
                    drawTiledBackground2(GameCanvas.graphics, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                    sprites[6].drawFrame(GameCanvas.graphics, 10, Screen.WIDTH >> 1, 0, 0);
                    sprites[6].drawFrame(GameCanvas.graphics, 11, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    sprites[6].drawFrame(GameCanvas.graphics, 12, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    sprites[3].drawString(GameCanvas.graphics, copyString(getString(35, true)), Screen.WIDTH >> 1, 12, 3);
                    sprites[10].drawFrame(GameCanvas.graphics, 87, 250, -26, 0);
                    sprites[1].setStyle(0);
                    sprites[1].setLineSpacing(3);
                    String s = getString(157, false);
                    // wrapText returns the break positions for text 160 pixels narrower than the
                    // screen, and drawLines then draws it starting at x 80.
                    short lineBreaks[] = sprites[1].wrapText(s, Screen.WIDTH - 160, false);
                    s = copyString(s);
                    sprites[1].drawLines(GameCanvas.graphics, s, lineBreaks, 80, Screen.HEIGHT >> 1, 0, 10, 6, -1);
                    if(buttonB != null && !buttonB.isFinished())
                        buttonB.draw();
                    // Bit 0x200 of the clock flips every 512 ms, so the prompt blinks at that
                    // rate.
                    if((System.currentTimeMillis() & 0x200L) != 0L)
                    {
                        drawLabel(1, 0, copyString(getString(19, false)), Screen.WIDTH >> 1, Screen.HEIGHT, 33);
                    }
                }
                break;

            case 1:
                drawHud();
                drawTiledBackground2(GameCanvas.graphics, 0, Screen.HEIGHT / 3, Screen.WIDTH, Screen.HEIGHT / 3);
                if(buttonB != null && !buttonB.isFinished())
                    buttonB.draw();
                break;

            // Stages 2 and 3 share the same summary layout; stage 3 adds the high-score label, the
            // unlocked item and the bottom prompt.
            case 2:
                drawHud();
                drawTiledBackground2(GameCanvas.graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                GameCanvas.setFillColor(-2146694644);
                drawTiledBackground2(GameCanvas.graphics, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                sprites[6].drawFrame(GameCanvas.graphics, 10, Screen.WIDTH >> 1, 0, 0);
                if(hasUnlocks)
                {
                    sprites[6].drawFrame(GameCanvas.graphics, 11, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    sprites[3].drawString(GameCanvas.graphics, copyString(getString(146, false)), left + 195, bounds[3] - 38, 40);
                    sprites[6].drawAnimation(GameCanvas.graphics, 22, 0, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                } else
                {
                    sprites[6].drawFrame(GameCanvas.graphics, 17, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                }
                sprites[3].drawString(GameCanvas.graphics, copyString(getString(147, false)), Screen.WIDTH >> 1, 12, 3);
                // Only items with a positive count are shown, three per row and 27 pixels apart;
                // the fifth shown item (shown 4) lands in column 1, row 1, and its label is the
                // count minus one.
                for(int item = 0; item < 10; item++)
                {
                    if(slotCounts[item] <= 0)
                        continue;
                    sprites[10].drawFrame(GameCanvas.graphics, item + 29, left + shown % 3 * columnWidth, top + (shown / 3) * 27, 0);
                    sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append("X").append(slotCounts[item] - 1).toString(), left + 24 + shown % 3 * columnWidth, top + (shown / 3) * 27 + 27, 36);
                    shown++;
                }

                String s1 = copyString(getString(145, false));
                // penaltyCount is the counting-up value, so during stage 2 this number grows frame
                // by frame.
                sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append(s1).append(formatNumber(penaltyCount, false)).toString(), left, bounds[3] - 10, 36);
                break;

            case 3:
                drawHud();
                drawTiledBackground2(GameCanvas.graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                GameCanvas.setFillColor(-2146694644);
                drawTiledBackground2(GameCanvas.graphics, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                sprites[6].drawFrame(GameCanvas.graphics, 10, Screen.WIDTH >> 1, 0, 0);
                if(hasUnlocks)
                {
                    sprites[6].drawFrame(GameCanvas.graphics, 11, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    sprites[3].drawString(GameCanvas.graphics, copyString(getString(146, false)), left + 195, bounds[3] - 38, 40);
                    sprites[6].drawAnimation(GameCanvas.graphics, 22, 0, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                } else
                {
                    sprites[6].drawFrame(GameCanvas.graphics, 17, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                }
                sprites[3].drawString(GameCanvas.graphics, copyString(getString(147, false)), Screen.WIDTH >> 1, 12, 3);
                for(int item = 0; item < 10; item++)
                {
                    if(slotCounts[item] <= 0)
                        continue;
                    sprites[10].drawFrame(GameCanvas.graphics, item + 29, left + shown % 3 * columnWidth, top + (shown / 3) * 27, 0);
                    sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append("X").append(slotCounts[item] - 1).toString(), left + 24 + shown % 3 * columnWidth, top + (shown / 3) * 27 + 27, 36);
                    shown++;
                }

                String s2 = copyString(getString(145, false));
                sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append(s2).append(formatNumber(penaltyCount, false)).toString(), left, bounds[3] - 10, 36);
                if(cursorLocked)
                {
                    // Blinking label for a new high score
                    int labelStyle = 1;
                    // Bit 0x80 flips every 128 ms, so this label blinks faster than the prompt.
                    if((System.currentTimeMillis() & 0x80L) != 0L)
                        labelStyle = 2;
                    drawLabel(1, labelStyle, copyString(getString(144, false)), left, bounds[3] - 35, 20);
                }
                if(hasUnlocks)
                {
                    sprites[6].drawFrame(GameCanvas.graphics, 12, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    int unlockX = 275;
                    // columnOffsets[levelIndex] picks both the frame and the name string; an
                    // offset of 3 gives frame 12 and string 140.
                    sprites[17].drawFrame(GameCanvas.graphics, 11 + columnOffsets[levelIndex] - 2, unlockX, 162, 0);
                    sprites[1].setStyle(0);
                    sprites[1].drawString(GameCanvas.graphics, getString(137 + columnOffsets[levelIndex], false), unlockX, 177, 17);
                    if(buttonB != null && !buttonB.isFinished())
                        buttonB.draw();
                }
                GameCanvas.setColor(2039583);
                // A strip 11 pixels high along the bottom edge sits behind the blinking prompt
                // drawn at the screen's bottom.
                GameCanvas.fillRect(0, Screen.HEIGHT - 11, Screen.WIDTH, 11);
                if((System.currentTimeMillis() & 0x200L) != 0L)
                {
                    drawLabel(1, 0, copyString(getString(112, false)), Screen.WIDTH >> 1, Screen.HEIGHT, 33);
                }
                break;
            }
        }
    }

    /**
     * Browses the ranking tables page by page; cellPending is the page shown, and a page change
     * slides the screen sideways before the index moves.
     */
    private void tickMenu(int i)
    {
        if(i == 0)
        {
            setHints(2, -1, true);
            needsRedraw = true;
            cellPending = 0;
            // The two arrow panels are built once per entry and placed 50 pixels in from each edge
            // at y 207.
            if(handlerK == null)
            {
                handlerK = new Panel();
                handlerK.setSprite(sprites[10]);
                handlerK.setAnimation(43, -1);
                handlerK.setPosition(50, 207);
                handlerL = new Panel();
                handlerL.setSprite(sprites[10]);
                handlerL.setAnimation(42, -1);
                handlerL.setPosition(Screen.WIDTH - 50, 207);
            }
        }
        if(i == 3)
        {
            handlerK = null;
            handlerL = null;
            setHints(-1, -1, false);
        }
        if(i == 1)
        {
            moveSelection();
            int j;
            // Action 19 leaves the screen; page keys are accepted only while no slide is running,
            // that is while cellCount differs from cursorStep.
            if((j = GameCanvas.readAction()) == 19)
            {
                fadeTime = 5;
                cursorX = 8;
                queueFilteredAction(28);
            } else
            if(cellCount != cursorStep)
                if(j == 10 || j == 3)
                {
                    cellCount = cursorStep;
                    levelFailed = false;
                    scrollOffset2 = 0;
                    queueFilteredAction(29);
                } else
                if(j == 12 || j == 4)
                {
                    cellCount = cursorStep;
                    levelFailed = true;
                    scrollOffset2 = 0;
                    queueFilteredAction(29);
                }
            // Slide the table page sideways, then switch to the neighbouring page
            if(cellCount == cursorStep)
            {
                needsRedraw = true;
                // levelFailed holds the slide direction here: true slides left and moves to the
                // next page, wrapping from cellWidth - 1 to 0; false slides right and moves back,
                // wrapping from 0 to cellWidth - 1. At 60 pixels a frame a 240-wide screen takes 4
                // frames.
                if(levelFailed)
                {
                    if((scrollOffset2 -= 60) <= -Screen.WIDTH)
                    {
                        cellCount = 0;
                        scrollOffset2 = 0;
                        cellPending++;
                        if(cellPending > cellWidth - 1)
                            cellPending = 0;
                    }
                } else
                if((scrollOffset2 += 60) >= Screen.WIDTH)
                {
                    cellCount = 0;
                    scrollOffset2 = 0;
                    cellPending--;
                    if(cellPending < 0)
                        cellPending = cellWidth - 1;
                }
            }
            handlePendingCommand(true);
            if(handlerK != null)
            {
                handlerK.update(GameCanvas.frameTime);
                handlerL.update(GameCanvas.frameTime);
            }
        }
        if(i == 2)
        {
            // During a slide needsRedraw is set each update, so the tables are redrawn every frame
            // until it ends.
            if(needsRedraw || GameCanvas.fullRedraw)
            {
                drawBackdrop(1);
                // The current copy is drawn at the offset and a second one a screen width away on
                // the side it slides in from; both read the same cellPending, so they show the
                // same page until the index changes.
                if(!active)
                    if(levelFailed)
                    {
                        drawRankings(scrollOffset2);
                        drawRankings(scrollOffset2 + Screen.WIDTH);
                    } else
                    {
                        drawRankings(scrollOffset2);
                        drawRankings(scrollOffset2 - Screen.WIDTH);
                    }
                needsRedraw = false;
            }
            // Arrows are drawn only while no slide is in progress.
            if(cellCount != cursorStep)
            {
                handlerK.setAnimation(43, -1);
                handlerL.setAnimation(42, -1);
                handlerK.draw();
                handlerL.draw();
            }
        }
    }

    /**
     * i shifts the whole table horizontally. The area is frame 18 inset by 18 on each side, split
     * into four columns and cellHeight + 2 rows for the title and header; an inner height of 180
     * with cellHeight 10 gives rows of 15 pixels.
     */
    private void drawRankings(int i)
    {
        int bounds[] = new int[4];
        sprites[6].getFrameBounds(bounds, 18, (Screen.WIDTH >> 1) + i, Screen.HEIGHT >> 1, 0);
        bounds[0] += 18;
        bounds[1] += 18;
        bounds[2] -= 18;
        bounds[3] -= 18;
        int left = bounds[0] + 12;
        int top = bounds[1] + 5;
        int colWidth = (bounds[2] - bounds[0]) / 4;
        int rowHeight = (bounds[3] - bounds[1]) / (cellHeight + 2);
        int textId = 44;
        drawWrappedText(getString(44, false));
        GameCanvas.setFillColor(-2146694644);
        drawTiledBackground2(GameCanvas.graphics, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        sprites[6].drawFrame(GameCanvas.graphics, 18, (Screen.WIDTH >> 1) + i, Screen.HEIGHT >> 1, 0);
        sprites[3].setStyle(0);
        // The title string is chosen by page, 75 plus cellPending.
        textId = 75 + cellPending;
        sprites[3].drawString(GameCanvas.graphics, getString(textId, false), (Screen.WIDTH >> 1) + i, top + (rowHeight >> 1) - 5, 3);
        sprites[1].setStyle(0);
        textId = 154;
        sprites[1].drawString(GameCanvas.graphics, getString(textId, false), left + colWidth + (colWidth >> 2), top + rowHeight + (rowHeight >> 1), 3);
        textId = 155;
        sprites[1].drawString(GameCanvas.graphics, getString(textId, false), left + (colWidth << 1) + (colWidth >> 2), top + rowHeight + (rowHeight >> 1), 3);
        textId = 156;
        sprites[1].drawString(GameCanvas.graphics, getString(textId, false), left + colWidth * 3 + (colWidth >> 2), top + rowHeight + (rowHeight >> 1), 3);
        // Each rank reads row levelFlags[cellPending] * cellHeight + rank of the three tables;
        // with flag 2 and cellHeight 5, rank 0 reads index 10, and a page whose flag is -1 shows
        // zeros.
        for(int rank = 0; rank < cellHeight; rank++)
        {
            sprites[1].drawString(GameCanvas.graphics, (new StringBuffer()).append("").append(rank + 1).append(".").toString(), left + (colWidth >> 2), top + rowHeight * (rank + 2) + (rowHeight >> 1), 3);
            int valueA = 0;
            int valueB = 0;
            int valueC = 0;
            if(levelFlags[cellPending] != -1)
            {
                valueA = cellTextureA[levelFlags[cellPending] * cellHeight + rank];
                valueB = cellTextureB[levelFlags[cellPending] * cellHeight + rank];
                valueC = cellTextureC[levelFlags[cellPending] * cellHeight + rank];
            }
            sprites[1].drawString(GameCanvas.graphics, formatNumber(valueA, false), left + (colWidth >> 2) + colWidth, top + rowHeight * (rank + 2) + (rowHeight >> 1), 3);
            sprites[1].drawString(GameCanvas.graphics, formatNumber(valueB, false), left + (colWidth >> 2) + (colWidth << 1), top + rowHeight * (rank + 2) + (rowHeight >> 1), 3);
            sprites[1].drawString(GameCanvas.graphics, formatNumber(valueC, false), left + (colWidth >> 2) + colWidth * 3, top + rowHeight * (rank + 2) + (rowHeight >> 1), 3);
        }

        // The whole screen is marked dirty because a sliding table can cover any part of it.
        GameCanvas.markDirty(0, 0, Screen.WIDTH, Screen.HEIGHT);
    }

    // Inserts the current result into the level's table, shifting lower entries down
    private static boolean insertScore()
    {
        // The level's rows are copied first so the shift below reads the values from before the
        // new row was written.
        int oldA[] = new int[cellHeight];
        int oldB[] = new int[cellHeight];
        int oldC[] = new int[cellHeight];
        int inserted = -1;
        System.arraycopy(cellTextureA, levelIndex * cellHeight, oldA, 0, cellHeight);
        System.arraycopy(cellTextureB, levelIndex * cellHeight, oldB, 0, cellHeight);
        System.arraycopy(cellTextureC, levelIndex * cellHeight, oldC, 0, cellHeight);
        // The new row goes at the first entry whose A value is strictly lower, so ties keep the
        // older row above; with A values 900, 500, 300 and a score of 500, it lands at index 2.
        for(int j = 0; j < cellHeight; j++)
        {
            if(enemySpawnGap <= cellTextureA[levelIndex * cellHeight + j])
                continue;
            cellTextureA[levelIndex * cellHeight + j] = enemySpawnGap;
            // B stores the wave plus one and C stores 20 minus ammoA.
            cellTextureB[levelIndex * cellHeight + j] = GameState.wave + 1;
            cellTextureC[levelIndex * cellHeight + j] = 20 - ammoA;
            inserted = j;
            break;
        }

        if(inserted != -1)
        {
            // Rows above the insert are copied back unchanged, rows from the insert point move
            // down one, and the last row falls off; with cellHeight 5 and insert 1, old rows 1 to
            // 3 go to 2 to 4 and old row 4 is lost.
            System.arraycopy(oldA, 0, cellTextureA, levelIndex * cellHeight, inserted);
            System.arraycopy(oldA, inserted, cellTextureA, levelIndex * cellHeight + inserted + 1, cellHeight - inserted - 1);
            System.arraycopy(oldB, 0, cellTextureB, levelIndex * cellHeight, inserted);
            System.arraycopy(oldB, inserted, cellTextureB, levelIndex * cellHeight + inserted + 1, cellHeight - inserted - 1);
            System.arraycopy(oldC, 0, cellTextureC, levelIndex * cellHeight, inserted);
            System.arraycopy(oldC, inserted, cellTextureC, levelIndex * cellHeight + inserted + 1, cellHeight - inserted - 1);
            return true;
        }
        return false;
    }

    static void addObject(Unit unit)
    {
        // Beyond 1500 entries the unit is dropped without notice.
        if(entityCount < 1500)
        {
            activeEntities[entityCount] = unit;
            entityCount++;
        }
    }

    /**
     * The unit stays in activeEntities until purgeDead runs, so loops over the list keep their
     * indexes during a frame.
     */
    static void markDead(Unit unit)
    {
        if(unit == null)
            return;
        unit.flags |= 0x40;
        fireLatch = true;
    }

    // Compacts the entity list, dropping entries flagged for removal (0x40)
    private static void purgeDead(boolean flag)
    {
        // Nothing happens unless markDead has set fireLatch, so the sweep requested by flag also
        // runs only then.
        if(fireLatch)
        {
            // i is the write position; survivors move down in order and vacated slots are nulled,
            // so a, dead b, c becomes a, c, null with a count of 2.
            int i = 0;
            for(int j = 0; j < entityCount; j++)
            {
                if(activeEntities[j] == null)
                    continue;
                if(flag && (isSoldierType(activeEntities[j]) || activeEntities[j].isExpired() || activeEntities[j].type == 27 || activeEntities[j].type == 21 || activeEntities[j].type == 39 || activeEntities[j].type == 17 || activeEntities[j].type == 15 || activeEntities[j].type == 22))
                    activeEntities[j].flags |= 0x40;
                if((activeEntities[j].flags & 0x40) != 0)
                {
                    // A type 27 unit holds a slot in entities at data.values[0]; removing the unit
                    // frees that slot and lowers countC.
                    if(activeEntities[j].type == 27 && entities[activeEntities[j].data.values[0]] != null)
                    {
                        entities[activeEntities[j].data.values[0]] = null;
                        countC--;
                    }
                    // GameState references are cleared so they never point at a removed unit.
                    if(activeEntities[j] == GameState.selectedUnit)
                        GameState.selectedUnit = null;
                    if(activeEntities[j] == GameState.focusUnit)
                        GameState.focusUnit = null;
                    activeEntities[j] = null;
                    continue;
                }
                if(i != j)
                {
                    activeEntities[i] = activeEntities[j];
                    activeEntities[j] = null;
                }
                i++;
            }

            entityCount = i;
        }
        // The latch is cleared whether or not a purge ran.
        fireLatch = false;
    }

    /**
     * Entries i to j - 1 move up one place, overwriting units[j], and the unit goes in at i, so i
     * 1 and j 3 turn a, b, c, d into a, x, b, c; j must be below the array length.
     */
    private static void insertAt(Unit units[], Unit unit, int i, int j)
    {
        if(i < 0 || i >= units.length)
            return;
        for(int k = j; k > i; k--)
            units[k] = units[k - 1];

        units[i] = unit;
    }

    // Assigns each 2x2 block of cell type 8 to a group, joining a neighbouring group or starting a new one
    private static void expandCells()
    {
        // A cell qualifies only when it and its upper, left and upper-left neighbours are all type
        // 8, making it the bottom-right corner of a 2x2 block; the top row and left column never
        // qualify.
        for(int i = 0; i < mapCells.length; i++)
        {
            int j = i;
            int k = i;
            if(mapCells[k] != 8 || k / mapWidth <= 0 || k % mapWidth <= 0 || mapCells[k - mapWidth] != 8 || mapCells[k - 1] != 8 || mapCells[k - mapWidth - 1] != 8)
                continue;
            // Groups are tried in order 0 to 3: an empty group, whose first entry is -1, takes the
            // cell and counts a new block; otherwise the cell joins that group if it already holds
            // an orthogonal neighbour. An empty lower group is taken before a neighbour's higher
            // group is checked, and a cell matching none of the four stays ungrouped.
            for(int l = 0; l < 4; l++)
            {
                int group = l;
                if(cellLinks[group] != null && cellLinks[group][0] == -1)
                {
                    addToCell(j, l);
                    blockCount++;
                    break;
                }
                if(j / mapWidth > 0 && hasInCell(j - mapWidth, l))
                {
                    addToCell(j, l);
                    break;
                }
                if(j % mapWidth > 0 && hasInCell(j - 1, l))
                {
                    addToCell(j, l);
                    break;
                }
                if(j / mapWidth < mapHeight - 1 && hasInCell(j + mapWidth, l))
                {
                    addToCell(j, l);
                    break;
                }
                if(j % mapWidth < mapWidth - 1 && hasInCell(j + 1, l))
                {
                    addToCell(j, l);
                    break;
                }
            }

        }

    }

    private static void addToCell(int i, int j)
    {
        // The index goes into the first -1 slot; when the group has no free slot it is dropped.
        for(int k = 0; k < cellLinks[j].length; k++)
        {
            if(cellLinks[j][k] != -1)
                continue;
            cellLinks[j][k] = i;
            return;
        }

    }

    private static boolean hasInCell(int i, int j)
    {
        // The search stops at the first -1, because addToCell fills slots front to back with no
        // gaps.
        for(int k = 0; k < cellLinks[j].length; k++)
        {
            if(cellLinks[j][k] == i)
                return true;
            if(cellLinks[j][k] == -1)
                return false;
        }

        return false;
    }

    /**
     * Stage of the results screen, 0 to 3, reset on each entry.
     */
    private static int animStage;
    private static int blockedIds[] = null;
    private static int baseFrames[];
    private static int cellStates[];
    private static int cellLevels[];
    private static int activeData[];
    private static int cursorX;
    private static String textTable[];
    private static int buildingLevels[];
    private static int levelFlags[];
    private static int difficulty;
    private static int cellY[];
    private static int mapIndices[];
    private static int cellCounts2[];
    private static int bonusData[];
    private static int frameTable[];
    private static int fadeTime;
    private static int cellSlots[][];
    private static boolean active;
    private static boolean dataSaved;
    private static int columnOffsets[];
    private static int rowOffsets[];
    private static int slotTable[][];
    private static int cellGrid[][][];
    public static boolean gameOver;
    static int slotCounts[];
    static int mapWidth;
    static int mapHeight;
    static byte mapCells[];
    /**
     * Four groups of cell indices, with -1 marking free slots at the end of each.
     */
    private static int cellLinks[][];
    private static int blockCount;
    /**
     * Slots referenced by type 27 units; countC is lowered when purgeDead frees one.
     */
    static Unit entities[];
    static int countC;
    static int levelIndex;
    private static int buildingRow;
    private static int buildingBase;
    static boolean cheatEnabled2;
    private static Panel buttonB;
    private static boolean levelFailed;
    private static int scrollOffset2;
    private static Panel handlerK;
    private static Panel handlerL;
    /**
     * Score value on screen while the results count up toward enemySpawnGap.
     */
    private static int penaltyCount;
    private boolean hasUnlocks = false;
    private static int slideOffset;
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Parallel per-level tables of cellHeight rows each; insertScore writes a new row above any
     * row with a lower A value.
     */
    private static int cellTextureA[];
    private static int cellTextureB[];
    private static int cellTextureC[];
    /**
     * Rankings page index, wrapping between 0 and cellWidth - 1.
     */
    private int cellPending = 0;
    /**
     * Equal to cursorStep while a rankings page slide is running.
     */
    private static int cellCount;
    private static int cursorStep;
    private static boolean cursorLocked;
    public static SpriteSheet sprites[];
    private static boolean needsRedraw;
    public static Unit activeEntities[];
    public static int entityCount;
    /**
     * Final result that the results screen counts up to and that insertScore records.
     */
    private static int enemySpawnGap;
    public static int ammoA;
    /**
     * Set by markDead and cleared by purgeDead; tells purgeDead that the list needs compacting.
     */
    private static boolean fireLatch;

}
