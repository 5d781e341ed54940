/*
 * Runs one game screen on a MIDP canvas: update() advances state each tick and render() paints it,
 * and the two share a large set of static fields rather than instance data. update() first applies
 * any pending level change and reload, then reads the pressed action, and on every third tick
 * picks one entry from the actionHistory queue by tier, either committing it or holding it back
 * while a saved record exists. render() repaints the menu or loading view only when needsRedraw or
 * a forced repaint asks for it, and can overlay heap and frame-rate readouts. Grid helpers keep
 * one occupancy byte per 24-pixel cell and redraw cells from two tile layers plus an overlay
 * sprite chosen by that byte, while startShake and updateShake drive a fixed-point offset that is
 * added to scrollX and scrollY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Screen, Updatable, Updatable2 {
    /**
     * Receives the old level when update() applies a pending change, so it always lags level by
     * exactly one change.
     */
    private static int prevState;
    public static int level;
    /**
     * Target level for a pending change; update() moves it into level and resets it to -1.
     */
    private static int lastState;
    /**
     * Set elsewhere to request a change; update() consumes it before anything else in the tick.
     */
    private static boolean levelChangePending;
    /**
     * True means update() must reset frameCount and elapsedTime and dispatch message 0 on its next
     * call; it starts true, so the first tick does this.
     */
    private static boolean loadingDone;
    private static int frameCount;
    private static int elapsedTime;
    private static int lastKey = -1;
    private static int lastAction = -1;
    private static boolean gameOver2 = false;
    private static int[] blockedIds = null;
    private static int[] cellOwners;
    private static int[] baseFrames;
    private static int cursorX;
    private static int[] cellFlags;
    private static int[] cellStates;
    private static int[] colOffsets;
    private static int[] pageStarts;
    private static int fadeTime;
    private static boolean active;

    private static boolean hasKeyEvent;
    private static int menuState;
    private static int keyCode;
    private static int currentChoice;
    private static boolean flashing;
    public static int hudLayout; 
    private static byte[] saveData;

    private static boolean dirty;
    /**
     * Queue of candidate codes, filled from index 0 up to candidateCount2, which update() scans
     * and then compacts from the front.
     */
    private static int[] actionHistory;
    private static int candidateCount2;
    /**
     * Frame divider for the queue scan: it counts 1, 2, 3 and then wraps to 0, so the scan runs
     * once in every three eligible ticks.
     */
    private static int lastItemSlot;
    private static int lastHit;
    private static int bestScore;
    private static boolean hasCheckpoint;
    /**
     * Code and tier of the last committed selection; update() compares new candidates against
     * these.
     */
    private static int checkpointIndex;
    private static int currentScore;
    /**
     * healthLimit and healthPrev hold a deferred tier and code while cheatsActive is set, until no
     * saved record remains and they can be committed.
     */
    private static int healthLimit;
    private static int healthPrev;
    private static boolean cheatsActive;
    /**
     * Counts the passes spent waiting on a deferred selection; see the post-increment test in
     * update().
     */
    private static int jumpTimer;
    private static int[][] defaultTable;
    private static int[] cellCounts;
    /**
     * Shake offsets in fixed point with 8 fraction bits; readers shift right by 8 to get whole
     * pixels.
     */
    static int scrollX;
    static int scrollY;
    static boolean spritesDirty;
    public static Sprite[] sprites;
    private static String fontName;
    /**
     * Guards start() and stop() so that each takes effect only once per start/stop pair.
     */
    private boolean jumpLatch = false;
    /**
     * Layer-0 index recorded by start() before the layer is unloaded, or -1 if it was not loaded.
     */
    private int cachedIndex = -1;
    private static boolean needsRedraw;
    private static int frameCounter;
    private static int fps;
    private static long lastFpsTime;
    public static Unit[] actors;
    public static int actorCount;
    /**
     * Menu choice stored by stop() and applied by render() on the next redraw; -1 means there is
     * nothing pending.
     */
    private static int lastDir;
    private static int[] effectTimers;
    private static Image overlayImage;
    private static boolean boxBlink;
    private static boolean boxLocked;
    /**
     * One byte per 24-pixel grid cell in row-major order, gridCols cells per row; 0 means no
     * overlay sprite.
     */
    private static byte[] occupancy;
    private static int gridCols;
    private static int gridRows;
    GameScreen(Object first, Object second) {
        super(first, second);

        // Two groups of twelve key codes each map onto the same game actions 6 to 17, so either
        // group of keys drives the same controls.
        GameCanvas.mapKey(false, 49, 7);
        GameCanvas.mapKey(false, 50, 8);
        GameCanvas.mapKey(false, 51, 9);
        GameCanvas.mapKey(false, 52, 10);
        GameCanvas.mapKey(false, 53, 11);
        GameCanvas.mapKey(false, 54, 12);
        GameCanvas.mapKey(false, 55, 13);
        GameCanvas.mapKey(false, 56, 14);
        GameCanvas.mapKey(false, 57, 15);
        GameCanvas.mapKey(false, 48, 6);
        GameCanvas.mapKey(false, 42, 16);
        GameCanvas.mapKey(false, 35, 17);
        GameCanvas.mapKey(false, 114, 7);
        GameCanvas.mapKey(false, 116, 8);
        GameCanvas.mapKey(false, 121, 9);
        GameCanvas.mapKey(false, 102, 10);
        GameCanvas.mapKey(false, 103, 11);
        GameCanvas.mapKey(false, 104, 12);
        GameCanvas.mapKey(false, 118, 13);
        GameCanvas.mapKey(false, 98, 14);
        GameCanvas.mapKey(false, 110, 15);
        GameCanvas.mapKey(false, 109, 6);
        GameCanvas.mapKey(false, 117, 16);
        GameCanvas.mapKey(false, 106, 17);
        // Starts on level 1 with no previous or pending level; loadingDone is true, so the first
        // update() resets the counters and dispatches message 0.
        level = 1;
        prevState = -1;
        lastState = -1;

        levelChangePending = false;
        loadingDone = true;
        frameCount = 0;
        elapsedTime = 0;
    }

    final void render() {
        try {
            try {
                if (active) {
                    // The whole screen is repainted only when asked, so a frame with no change
                    // draws just the overlays below.
                    if (needsRedraw || GameCanvas.forceRepaint) {
                        handleMessage(2);
                        // Applies a choice left by stop(): for example, after a stop with keyCode
                        // 108, lastDir is 1, so the next redraw selects choice 1 and clears
                        // lastDir to -1.
                        if (lastDir > -1) {
                            currentChoice = lastDir;
                            lastDir = -1;
                        }

                        fontName = copyString(fontName.toString());
                        // menuState 0 shows the loading view with text centred at LOADING_Y over
                        // the translucent tiled backdrop; menuState 1 shows the two-choice menu.
                        if (menuState == 0) {
                            GameCanvas.clearScreen(-2146694644);
                            drawTiledBackground(GameCanvas.graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            sprites[6].drawFrame(GameCanvas.graphics, 22, Screen.WIDTH >> 1, Updatable2.LOADING_Y, 0);
                            sprites[1].drawTextBlock(GameCanvas.graphics, fontName, Screen.WIDTH >> 1, Updatable2.LOADING_Y, 3);
                        } else {
                            String text;
                            if (menuState == 1) {
                                drawBackground(GameCanvas.graphics);
                                text = fontName;
                                StringBuffer buffer = new StringBuffer(text);
                                char pos = 0;

                                // join words hyphenated across line breaks
                                while (true) {
                                    if (pos >= buffer.length()) {
                                        sprites[6].drawFrame(GameCanvas.graphics, 21, Screen.WIDTH >> 1, 0, 0);
                                        sprites[1].setPalette(0);
                                        sprites[1].drawTextRange(GameCanvas.graphics, buffer.toString(), Screen.WIDTH >> 1, 23, 3, 0, buffer.toString().length());
                                        // Choice 2 hides both option frames; otherwise the
                                        // highlight frame 9 sits on the upper slot at 2/5 of the
                                        // height for choice 1, or on the lower slot at 3/5. With a
                                        // height of 240, that is y 96 or y 144.
                                        if (currentChoice != 2) {
                                            sprites[6].drawFrame(GameCanvas.graphics, 8, Screen.WIDTH >> 1, (Screen.HEIGHT << 1) / 5, 0);
                                            sprites[6].drawFrame(GameCanvas.graphics, 8, Screen.WIDTH >> 1, Screen.HEIGHT * 3 / 5, 0);
                                            sprites[6].drawFrame(GameCanvas.graphics, 9, Screen.WIDTH >> 1, currentChoice == 1 ? (Screen.HEIGHT << 1) / 5 : Screen.HEIGHT * 3 / 5, 0);
                                        }

                                        sprites[1].setPalette(0);
                                        sprites[1].drawText(GameCanvas.graphics, getString(6, false), Screen.WIDTH >> 1, Updatable2.CHOICE_Y1, 3);
                                        sprites[1].setPalette(0);
                                        sprites[1].drawText(GameCanvas.graphics, getString(7, false), Screen.WIDTH >> 1, Updatable2.CHOICE_Y2, 3);
                                        break;
                                    }

                                    if (buffer.charAt(pos) == '-' && buffer.charAt(pos + 1) == '\n') {
                                        buffer.deleteCharAt(pos);
                                        buffer.deleteCharAt(pos);
                                    }

                                    ++pos;
                                }
                            }
                        }

                        // The hint values in force before this paint are passed back through
                        // setHints after drawHintLabels, so the menu-specific hints last only for
                        // this frame.
                        int savedKey = lastKey;
                        int savedAction = lastAction;
                        boolean savedFlag = gameOver2;
                        if (menuState == 1) {
                            if (flashing) {
                                setHints(2, 0, true);
                            } else {
                                setHints(-1, 0, true);
                            }
                        } else {
                            setHints(-1, 1, true);
                        }

                        drawHintLabels();
                        setHints(savedAction, savedKey, savedFlag);
                        needsRedraw = false;
                    }
                } else {
                    handleMessage(2);
                    drawHintLabels();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Heap readout in kilobytes: used is total minus free, both divided by 1024 first. For
            // example, 2048000 total and 1024000 free give 2000K total and 1000K used.
            if (boxLocked) {
                int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1024L);
                int totalKb = (int) (Runtime.getRuntime().totalMemory() / 1024L);
                GameCanvas.clipRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                GameCanvas.setDrawColor(-16777216);
                GameCanvas.fillBox(0, 0, Screen.WIDTH, 20);
                GameCanvas.graphics.setColor(16711680);
                GameCanvas.graphics.drawString("HEAP = " + (totalKb - freeKb) + "K / " + totalKb + "K", 1, 1, 0);
            }

            // Frame rate is recomputed once more than a second has passed: frames times 1000
            // divided by the elapsed milliseconds. For example, 30 frames over 1200 ms gives 25.
            if (boxBlink) {
                ++frameCounter;
                long now;
                if ((now = System.currentTimeMillis()) - lastFpsTime > 1000L) {
                    fps = 1000 * frameCounter / (int) (now - lastFpsTime);
                    frameCounter = 0;
                    lastFpsTime = now;
                }

                GameCanvas.clipRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                GameCanvas.setDrawColor(-16777216);
                GameCanvas.fillBox(0, 20, Screen.WIDTH, 20);
                GameCanvas.graphics.setColor(16711680);
                GameCanvas.graphics.drawString("fps = " + fps, 1, 21, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues code 5 in the history and then requests state 22, in that order.
     */
    public static void startLevel() {
        appendToHistory(5);
        requestState(22);
    }

    public final void update() {
        try {
            // Message 3 is dispatched while level still holds the old value; only after that are
            // prevState and level moved along. Setting loadingDone makes the same tick go on to
            // reset the counters and send message 0.
            if (levelChangePending) {
                handleMessage(3);
                levelChangePending = false;
                loadingDone = true;
                prevState = level;
                level = lastState;
                lastState = -1;
            }

            if (loadingDone) {
                loadingDone = false;
                frameCount = 0;
                elapsedTime = 0;
                handleMessage(0);
            }

            if (active) {
                int action = GameCanvas.getPressedAction();
                // In the menu, any of actions 1, 2, 8 or 14 toggles currentChoice between 0 and 1
                // and asks for a redraw.
                if (menuState == 1 && (action == 2 || action == 14 || action == 1 || action == 8)) {
                    needsRedraw = true;
                    queueFilteredAction(29);
                    currentChoice = (currentChoice + 1) % 2;
                }

                if (action == 18 || action == 5 || action == 11) {
                    needsRedraw = true;
                    queueFilteredAction(27);
                    fadeTime = 3;
                    hasKeyEvent = true;
                }

                // Action 19 selects choice 2 only while the menu is flashing, which matches the
                // render path that hides the option frames for that choice.
                if (menuState == 1 && flashing && action == 19) {
                    hasKeyEvent = true;
                    fadeTime = 3;
                    queueFilteredAction(28);
                    currentChoice = 2;
                }

                handlePendingCommand(true);
                // handlePendingCommand can clear active; keys are then reset so that presses from
                // the menu do not carry into the next state.
                if (!active) {
                    GameCanvas.resetKeys();
                    handleMessage(1);
                }
            } else {
                handleMessage(1);
            }

            ++frameCount;
            elapsedTime += GameCanvas.deltaTime;
            TileLayers.update();
            if (GameCanvas.forceRepaint) {
                candidateCount2 = 0;
                resetInputState();
            } else if (!dirty) {
                candidateCount2 = 0;
            } else if (level == 4) {
                resetInputState();
            } else {
                ++lastItemSlot;
                if (lastItemSlot > 2) {
                    lastItemSlot = 0;
                    if (candidateCount2 > 0) {
                        lastHit = -1;
                        bestScore = 101;
                        hasCheckpoint = false;
                        int picked = -1;

                        // A candidate accepted by isValidIndex wins at once. Otherwise the lowest
                        // tier wins, as long as it differs from the committed code. At tier 3, a
                        // later tier-3 candidate may replace the pick when it is not a menu code
                        // and no tier-3 replacement has happened yet, or when the committed code
                        // is not a menu code.
                        for (int slot = 0; slot < candidateCount2; ++slot) {
                            int candidate;
                            int tier = getTierOf(candidate = actionHistory[slot]);
                            if (isValidIndex(candidate)) {
                                bestScore = tier;
                                lastHit = candidate;
                                picked = slot;
                                break;
                            }

                            if (bestScore > tier && checkpointIndex != candidate) {
                                bestScore = tier;
                                lastHit = candidate;
                                picked = slot;
                            }

                            if (bestScore == 3 && tier == 3 && (!isMenuCode(candidate) && !hasCheckpoint || !isMenuCode(checkpointIndex))) {
                                lastHit = candidate;
                                picked = slot;
                                hasCheckpoint = true;
                            }
                        }

                        if (picked != -1) {
                            // Drops the picked entry and everything before it by shifting the rest
                            // down. For example, with 5 entries and picked 2, entries 3 and 4 move
                            // to 0 and 1, and the count becomes 2.
                            for (int shift = 0; shift < candidateCount2 - picked - 1; ++shift) {
                                actionHistory[shift] = actionHistory[picked + shift + 1];
                            }

                            candidateCount2 = candidateCount2 - picked - 1;
                        }

                        // lastHit stays -1 only when nothing was picked; in that case the first
                        // queued code is taken and the queue is emptied.
                        if (lastHit == -1 && candidateCount2 > 0) {
                            lastHit = actionHistory[0];
                            candidateCount2 = 0;
                        }

                        if (lastHit != -1) {
                            if (isValidIndex(lastHit)) {
                                candidateCount2 = 0;
                            }

                            resetInputState();
                            // While a saved record exists and neither code passes isValidIndex, a
                            // pick at least as high as the current tier is held in healthLimit and
                            // healthPrev instead of being committed.
                            if (hasSavedRecord() && !isValidIndex(checkpointIndex) && !isValidIndex(lastHit) && bestScore >= currentScore) {
                                cheatsActive = true;
                                healthLimit = bestScore;
                                healthPrev = lastHit;
                            } else {
                                currentScore = bestScore;
                                checkpointIndex = lastHit;
                                submitScore(0, lastHit, false);
                            }
                        }
                    } else if (cheatsActive && healthPrev >= 0) {
                        // Post-increment: the test fails with jumpTimer at 0 and at 1, then passes
                        // at 2. So every third pass resets input, zeroes the timer and returns
                        // without checking the record.
                        if (jumpTimer++ > 1) {
                            resetInputState();
                            jumpTimer = 0;
                            return;
                        }

                        // Once no saved record remains, the deferred tier and code become the
                        // committed ones.
                        if (!hasSavedRecord()) {
                            cheatsActive = false;
                            currentScore = healthLimit;
                            checkpointIndex = healthPrev;
                            submitScore(0, lastHit, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends message 5 on hide and message 4 on show, the same codes handleDialog uses to pause and
     * resume the message box.
     */
    public final void hideNotify() {
        super.hideNotify();
        handleMessage(5);
    }

    public final void showNotify() {
        super.showNotify();
        handleMessage(4);
    }
    
    public final void start() {
        if (jumpLatch) return;
        jumpLatch = true;
        try {
            // The layer-0 index is read before the layer is unloaded, because it cannot be queried
            // afterwards; any failure here is swallowed so that super.start() still runs.
            if (TileLayers.isLoaded(0)) cachedIndex = TileLayers.getIndex(0);
            else cachedIndex = -1;
            releaseRecord();
            TileLayers.unload(0);
        } catch (Exception ignored) {}
        super.start();
    }

    public final void stop() {
        if (!jumpLatch) return;
        super.stop();
        needsRedraw = true;
        // Records which menu choice to restore: 1 if the last keyCode was 108, otherwise 0.
        // render() applies it on the next redraw.
        if (active && menuState == 1) {
            if (keyCode == 108) lastDir = 1;
            else lastDir = 0;
        }
        jumpLatch = false;
    }

    /**
     * Each message code is tested on its own: 0 opens the box with string 26, 1 handles input, 2
     * paints, and 4 and 5 resume and pause it.
     */
    private static void handleDialog(int message) {
        if (message == 0) {
            setHints(-1, -1, false);
            MessageBox.open(getString(26, false), 0);
            releaseRecord();
        }
        if (message == 1) {
            int action = GameCanvas.getPressedAction();
            int dialogKey = 0;
            // Actions arrive in pairs (1/8, 2/14, 3/10, 4/12), and 5, 11 and 18 share one key, so
            // the paired inputs give the same dialog key; any other action sends 0.
            switch (action) {
                case 1:
                case 8:
                    dialogKey = 21;
                    break;
                case 2:
                case 14:
                    dialogKey = 32;
                    break;
                case 3:
                case 10:
                    dialogKey = 23;
                    break;
                case 4:
                case 12:
                    dialogKey = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    dialogKey = 25;
                    break;
                case 19:
                    dialogKey = 26;
                    break;
                default:
                    break;
            }
            // When the box reports that it is finished, fadeTime and cursorX are set and code 7 is
            // queued before the pending command is handled.
            if (MessageBox.handleInput(dialogKey)) {
                fadeTime = 5;
                cursorX = 6;
                appendToHistory(7);
            }
            handlePendingCommand(true);
        }
        if (message == 2) {
            MessageBox.paint(GameCanvas.graphics);
        }
        if (message == 4) {
            MessageBox.setPaused(false);
        }
        if (message == 5) {
            MessageBox.setPaused(true);
        }
    }

    private static void startShake(int x, int y, int width, int height) {
        // [0..1] offset, [2..3] speed, [4..5] amplitude, [6] remaining time
        effectTimers[6] = 1000;
        // Start offsets are (random mod 5 minus 2) shifted left 8, because the shift binds looser
        // than the subtraction; a remainder of 0 to 4 gives -512 to 512, which is -2 to 2 pixels.
        effectTimers[0] = GameCanvas.nextRandom() % 5 - 2 << 8;
        effectTimers[1] = GameCanvas.nextRandom() % 5 - 2 << 8;
        // Amplitude 1280 is 5 pixels in fixed point, and speed is twice the amplitude divided by
        // 40, or 64 units per millisecond. A full sweep from -1280 to 1280 therefore takes 40 ms.
        effectTimers[4] = 1280;
        effectTimers[5] = 1280;
        effectTimers[2] = (effectTimers[4] << 1) / 40;
        effectTimers[3] = (effectTimers[5] << 1) / 40;
        triggerEffect(1000);
    }

    private static void updateShake() {
        // Each axis moves by speed times deltaTime; past the amplitude it is clamped to the edge
        // on the side it was moving toward and its speed is reversed. For example, an offset of
        // 1024 with a 16 ms step reaches 2048, is clamped to 1280, and turns back.
        if (effectTimers[6] > 0) {
            int delta = GameCanvas.deltaTime;
            effectTimers[6] -= delta;
            if (effectTimers[6] <= 0) {
                effectTimers[6] = 0;
            }
            effectTimers[0] += effectTimers[2] * delta;
            if (GameCanvas.abs(effectTimers[0]) > GameCanvas.abs(effectTimers[4])) {
                if (effectTimers[2] > 0) {
                    effectTimers[0] = effectTimers[4];
                } else {
                    effectTimers[0] = -effectTimers[4];
                }
                effectTimers[2] = -effectTimers[2];
            }
            effectTimers[1] += effectTimers[3] * delta;
            if (GameCanvas.abs(effectTimers[1]) > GameCanvas.abs(effectTimers[5])) {
                if (effectTimers[3] > 0) {
                    effectTimers[1] = effectTimers[5];
                } else {
                    effectTimers[1] = -effectTimers[5];
                }
                effectTimers[3] = -effectTimers[3];
            }
            // The current offset is added to scrollX and scrollY on every tick while time remains,
            // so the scroll values build up across frames.
            scrollX += effectTimers[0];
            scrollY += effectTimers[1];
        }
    }

    public final void sizeChanged(int w, int h) {
    }

    /**
     * Only sets the clip rectangle through GameCanvas.clipRect; it draws nothing itself.
     */
    private static void fillRect(int x, int y, int w, int h) {
        GameCanvas.clipRect(x, y, w, h);
    }

    private static void drawFrame(int x, int y, int w, int h) {
        GameCanvas.fillBox(x, y, w, h);
    }
    
    /**
     * Draws the whole image with anchor 20, which is Graphics.TOP | Graphics.LEFT, so (x, y) is
     * its top-left corner.
     */
    private static void drawCentered(Image img, int x, int y, int anchor) {
        GameCanvas.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, 20);
    }
    
    static final void drawTiledBackground(Graphics graphics, int x, int y, int width, int height) {
        if (overlayImage == null) {
            // build a translucent black 48x48 tile once
            Graphics tileGraphics;
            (tileGraphics = (overlayImage = Image.createImage(48, 48)).getGraphics()).setColor(0);
            // 2304 is 48 times 48 pixels. The mask keeps the colour bits and cuts alpha to 0x88,
            // which turns the opaque black fill into a half-see-through tile.
            GameCanvas.fillRect(tileGraphics, 0, 0, 48, 48);
            int[] pixels = new int[2304];
            overlayImage.getRGB(pixels, 0, 48, 0, 0, 48, 48);

            for (int p = 0; p < pixels.length; ++p) {
                pixels[p] &= 0x88ffffff;
            }

            overlayImage = null;
            overlayImage = Image.createRGBImage(pixels, 48, 48, true);
        }

        graphics.setClip(x, y, width, height);

        // Loops run to width and height plus one extra 48-pixel tile, so partly covered edges are
        // filled; the clip trims the overflow.
        for (int dx = 0; dx < width + 48; dx += 48) {
            for (int dy = 0; dy < height + 48; dy += 48) {
                graphics.drawImage(overlayImage, x + dx, y + dy, 0);
            }
        }

        // The clip is reset to a fixed 320x240 area, not to what it was before the call.
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * rect holds left, top, right and bottom, and all edges count as inside. For example, with
     * {10, 20, 50, 60}, the point (50, 60) is inside and (51, 60) is not.
     */
    public static boolean pointInRect(int pointX, int pointY, int[] rect) {
        if (pointX < rect[0]) return false;
        if (pointX > rect[2]) return false;
        if (pointY < rect[1]) return false;
        if (pointY > rect[3]) return false;
        return true;
    }

    static boolean collidesWithSprite() {
        if (actorCount > 0) {
            for (int idx = 0; idx < actorCount; idx++) {
                // The pointer is turned into layer-0 coordinates by removing the layer scroll,
                // then shifted by the whole-pixel part of the shake offset before being tested
                // against each actor's bounds; the first hit returns true, and no actors returns
                // false.
                int x = Unit.pointerX - TileLayers.getScrollX(0);
                int y = Unit.pointerY - TileLayers.getScrollY(0);
                int[] box = actors[idx].bounds;
                if (pointInRect(x + (GameScreen.scrollX >> 8), y + (GameScreen.scrollY >> 8), box)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void refreshAround(Unit unit) {
        // Unit positions are fixed point with 8 fraction bits, and cells are 24 pixels. For
        // example, x 12288 is 48 pixels, which is column 2.
        int centerX = ((unit.x >> 8) / 24);
        int centerY = ((unit.y >> 8) / 24);
        int centerIdx = centerX + centerY * gridCols;
        // The cell's overlay is cleared before the redraw, so the cell is redrawn from its layers
        // alone, along with its left, lower, lower-left and upper neighbours.
        occupancy[centerIdx] = 0;
        int leftIdx  = (centerX - 1) + centerY * gridCols;
        int belowIdx = centerX + (centerY + 1) * gridCols;
        int belowLeftIdx = (centerX - 1) + (centerY + 1) * gridCols;
        int aboveIdx = centerX + (centerY - 1) * gridCols;
        drawTile(centerIdx);
        drawTile(leftIdx);
        drawTile(belowIdx);
        drawTile(belowLeftIdx);
        drawTile(aboveIdx);
    }

    private static void drawTile(int index) {
        // Turns a row-major cell index back into pixel coordinates; with gridCols 10, index 23 is
        // column 3, row 2, which is pixel (72, 48).
        int tx = index % gridCols;
        int ty = index / gridCols;
        int sx = tx * 24;
        int sy = ty * 24;
        int y0 = sy;
        int x0 = sx;
        int idx;
        idx = TileLayers.getTile(0, x0 / 24, y0 / 24) & 255;
        int flipMask1;
        int offX;
        int offY1;
        // Flip code 1 shifts the draw point right by 24, code 2 shifts it down by 24, and code 3
        // does both; any other code draws with no offset.
        switch (flipMask1 = TileLayers.getTileFlip(0, x0 / 24, y0 / 24)) {
            case 0:
            default:
                offX = 0;
                offY1 = 0;
                break;
            case 1:
                offX = 24;
                offY1 = 0;
                break;
            case 2:
                offX = 0;
                offY1 = 24;
                break;
            case 3:
                offX = 24;
                offY1 = 24;
        }

        // A masked value of 255 is never drawn on either layer.
        if (idx >= 0 && idx < 255) {
            TileLayers.drawTile(0, sprites[8], idx, x0 + offX, y0 + offY1, flipMask1);
        }

        idx = TileLayers.getTile(1, x0 / 24, y0 / 24) & 255;
        int offX3;
        int offY3;
        switch (flipMask1 = TileLayers.getTileFlip(1, x0 / 24, y0 / 24)) {
            case 0:
            default:
                offX3 = 0;
                offY3 = 0;
                break;
            case 1:
                offX3 = 24;
                offY3 = 0;
                break;
            case 2:
                offX3 = 0;
                offY3 = 24;
                break;
            case 3:
                offX3 = 24;
                offY3 = 24;
        }

        if (idx >= 0 && idx < 255) {
            TileLayers.drawTile(1, sprites[9], idx, x0 + offX3, y0 + offY3, flipMask1);
        }

        // The overlay is chosen by the occupancy byte: 2, 3 or 4 use sprite 17, 15 uses 16, 38
        // uses 19 and 120 uses 18, with the byte itself as the frame. It is drawn 12 pixels in
        // from the corner, at the cell centre.
        int flags = occupancy[index];
        if (flags == 0) return;

        Sprite spr = null;
        switch (flags) {
            case 2:
            case 3:
            case 4: spr = sprites[17]; break;
            case 15: spr = sprites[16]; break;
            case 38: spr = sprites[19]; break;
            case 120: spr = sprites[18]; break;
            default: break;
        }

        if (spr == null) {
            return;
        }
        int drawX = x0 + 12;
        int drawY = y0 + 12;
        TileLayers.drawTile(0, spr, flags, drawX, drawY, 0);
    }

    public static void setTile(Unit unit, Sprite tiles, int frame) {
        int index = frame;
        Unit unit1 = unit;
        int x = ((unit.x >> 8) / 24);
        int y = ((unit1.y >> 8) / 24);
        if (x > gridCols || y > gridRows)
            System.out.println("Error.");
        // The frame is cast to a byte, so values above 127 wrap negative. It is stored before
        // drawing, so a later drawTile of this cell repaints the same overlay.
        int key = x + y * gridCols;
        occupancy[key] = (byte)index;
        TileLayers.drawTile(0, tiles, frame, unit.x >> 8, unit.y >> 8, 0);
    }
}
