/*
 * Holds one game screen's state in static fields and draws it. writeSaveData packs progress, slot
 * counts and selected units into the byte buffer saveBackup. appendToHistory and submitScore
 * record action codes: a 50-entry ring buffer, and a single stored record whose tier can only
 * fall. drawHud paints actors, then on level 15 a pointer to the nearest alerted entity plus the
 * wave, gold, gain and countdown texts, then the type-21 actors and overlays on top.
 * drawTerrainTiles draws each grid cell the screen can see for one layer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Screen, Updatable, Updatable2 {
	public static int level;
	public static boolean autoFireOn;
	private static boolean busy;
	private static int[] blockedIds = null;
	private static int[] cellOwners;
	private static int[] baseFrames;
	private static int[] cellCounts2;
	private static boolean flagU;
	private static int difficulty;
	public static int difficulty2;
	private static int[] cellStates;
	private static int[] colOffsets;
	private static int[] pageStarts;
	private static int[] baseOffsets;
	public static int hudLayout;
	public static int frameCounter2;
	/**
	 * Byte image of progress that writeSaveData fills and clearSaveBuffer zeroes.
	 */
	private static byte[] saveBackup;
	private static boolean dirty;
	private static boolean hasRadar;
	private static int lastCommand;
	/**
	 * Ring buffer of 50 action codes; candidateCount2 is its next write index.
	 */
	private static int[] actionHistory;
	private static int candidateCount2;
	private static int healthLimit;
	private static int healthPrev;
	private static boolean cheatsActive;
	private static int jumpTimer;
	private static int bridgeType;
	public static int moveSpeedLow;
	public static int moveSpeedHigh;
	private static int[] dirOffsets;
	private static int[] cooldowns;
	public static Unit activeSprite;//一个类的当前对象
	private static int buildType;
	private static int[] pathX;
	private static int[] pathY;
	public static int activeCount;
	public static boolean gameOver;
	private static int lastEvent;
	private static int eventDelay;
	static int[] slotCounts;
	static int frameCounter3;
	static int scrollX;
	static int scrollY;
	static int mapWidth;
	static int buildPhase;
	static int buildMode;
	static int fightPhase;
	static int elapsedTicks;
	static int exitCount;
	static int levelIndex;
	public static Unit hero;
	static int blockTimer;
	private static Image[] iconImages;
	public static Sprite[] sprites;
	public static Unit[] allUnits;
	public static int candidateCount;
	public static Unit[] alertedEntities;
	public static int alertedCount;
	private static int effectTimer;
	private static Unit[] actors2;
	private static int actorCount2;
	
	private static int gold;
	private static int enemySpawnGap;
	public static int ammoA;
	
	private static int flashCounter;
	private static int menuCursor;
	private static boolean menuOpen2;

	

	/**
	 * Each (byte) cast keeps only the low 8 bits, so one-byte fields above 255 wrap. Gold takes
	 * two bytes, high byte first: 1000 gives 3, then 232, since 3*256+232 = 1000.
	 */
	public static void writeSaveData() {
		saveBackup[SaveLayout.LEVEL_INDEX] = (byte) levelIndex;
		saveBackup[SaveLayout.GOLD_HIGH] = (byte) (gold >> 8);
		saveBackup[SaveLayout.GOLD_LOW] = (byte) gold;
		saveBackup[SaveLayout.SPAWN_GAP_HIGH] = (byte) (enemySpawnGap >> 8);
		saveBackup[SaveLayout.SPAWN_GAP_LOW] = (byte) enemySpawnGap;
		// A negative ammo count is stored as 0 rather than wrapping to a large byte.
		if (ammoA < 0) {
			saveBackup[SaveLayout.AMMO] = 0;
		} else
			saveBackup[SaveLayout.AMMO] = (byte) ammoA;
		saveBackup[SaveLayout.WAVE] = (byte) Level.wave;
		saveBackup[SaveLayout.WAVE_STEP] = (byte) Level.waveStep;
		saveBackup[SaveLayout.EFFECT_TIMER] = (byte) effectTimer;
		saveBackup[SaveLayout.BUILD_PHASE] = (byte) buildPhase;
		saveBackup[SaveLayout.ELAPSED_TICKS] = (byte) elapsedTicks;
		saveBackup[SaveLayout.BUILD_MODE] = (byte) buildMode;
		saveBackup[SaveLayout.FIGHT_PHASE] = (byte) fightPhase;
		saveBackup[SaveLayout.EXIT_COUNT] = (byte) exitCount;
		// slot counts are stored low byte first
		for (int slot = SaveLayout.SLOT_COUNTS, i = 0; i < 10; i++) {
			saveBackup[slot++] = (byte) slotCounts[i];
			saveBackup[slot++] = (byte) (slotCounts[i] >> 8);
		}
		// Three cursors run in parallel, one per region, and each moves only when its kind of unit
		// matches. allUnits is re-checked for null on every pass, so a null array writes no units
		// at all.
		for (int unitPos = SaveLayout.UNITS, cannonPos = SaveLayout.CANNONS, sentryPos = SaveLayout.SENTRIES, i = 0; allUnits != null
				&& i < candidateCount; i++) {
			// Each saved unit takes 7 bytes: variant, tile x, tile y, grade, stats[6] low then
			// high, and stats[7].
			if ((allUnits[i].flags & 0x100) != 0 && allUnits[i].type != 6) {
				saveBackup[unitPos++] = (byte) allUnits[i].variant;
				saveBackup[unitPos++] = (byte) allUnits[i].tileX();
				saveBackup[unitPos++] = (byte) allUnits[i].tileY();
				saveBackup[unitPos++] = (byte) allUnits[i].grade;
				saveBackup[unitPos++] = (byte) allUnits[i].stats[6];
				saveBackup[unitPos++] = (byte) (allUnits[i].stats[6] >> 8);
				saveBackup[unitPos++] = (byte) allUnits[i].stats[7];
			}
			if (allUnits[i].type == 17 && allUnits[i].linked.type == 28) {
				saveBackup[cannonPos++] = (byte) allUnits[i].storedValue();
				saveBackup[cannonPos++] = (byte) (allUnits[i].storedValue() >> 8);
			}
			if (allUnits[i].type == 39) {
				saveBackup[sentryPos++] = (byte) allUnits[i].storedValue();
				saveBackup[sentryPos++] = (byte) (allUnits[i].storedValue() >> 8);
			}
		}
	}
	
	private static void clearSaveBuffer() {
		for (int i = 0; i < saveBackup.length; i++)
			saveBackup[i] = 0;
	}

	private static void drawLabel(int row, int color, String str, int x, int y, int anchor) {
		sprites[1].setStyle(color);
		sprites[1].drawString(GameCanvas.graphics, str, x, y, anchor);
	}
	
	private static void drawBackdrop(int image) {
		GameCanvas.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
		GameCanvas.graphics.setColor(263953);
		GameCanvas.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
		sprites[7].drawTransformedFrame(GameCanvas.graphics, image, 0, Screen.SCREEN_WIDTH >> 1, Screen.SCREEN_HEIGHT >> 1, 0);
	}

	/**
	 * Every code ends up in appendToHistory, whether or not it is in the listed set. There, dirty
	 * and code 30 decide whether it is kept.
	 */
	public static void queueFilteredAction(int code) {
		if (code != 9 && code != 12 && code != 16 && code != 13 && code != 14
				&& code != 15 && code != 20 && code != 21 && code != 19
				&& code != 22)
			appendToHistory(code);
		else
			appendToHistory(code);
	}

	public static void queueAction(int code, boolean forced) {
		appendToHistory(code);
	}
	private static boolean isMenuCode(int code) {
		switch (code) {
			case 9:
			case 10:
			case 11:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Any exception while checking is treated the same as having no record.
	 */
	private static boolean hasSavedRecord() {
		try {
			if (!Panel.hasRecord(0))
				return false;
			else
				return true;
		} catch (Exception ex) {
			Exception err;
			err = ex;
			err.printStackTrace();
			return false;
		}
	}
	private static void resetInputState() {
		healthLimit = 101;
		healthPrev = -1;
		cheatsActive = false;
		jumpTimer = 0;
	}

	/**
	 * True for 0 through 7 inclusive.
	 */
	private static boolean isValidIndex(int i) {
		if (7 >= i && i >= 0)
			return true;
		else
			return false;
	}

	// ring buffer of the last 50 actions
	private static void appendToHistory(int code) {
		// Nothing is recorded while dirty is false, and code 30 is never recorded. At 50 the index
		// wraps to 0, so the oldest entry is overwritten.
		if (dirty && code != 30) {
			actionHistory[candidateCount2++] = code;
			if (candidateCount2 >= 50)
				candidateCount2 = 0;
		}
	}
	private static void submitScore(int i, int val, boolean silent) {
		// The record is replaced only when the new code's tier is strictly lower than the stored
		// one. With 18 stored (tier 4), code 0 (tier 1) replaces it. With 0 stored, code 17 (tier
		// 2) returns early. If the check throws, the write still happens.
		if (dirty && val != 30) {
			try {
				if (Panel.hasRecord(0) && getTierOf(val) >= getTierOf(Panel.readRecord(0)))
					return;
			} catch (Exception ex) {
			}
			Panel.writeRecord(0, val, 1, 100, getTierOf(val));
			lastCommand = Panel.readRecord(0);
		}
	}

	/**
	 * Lower tier ranks higher in submitScore. -1 gets 10 and any unlisted code gets 4.
	 */
	private static int getTierOf(int code) {
		switch (code) {
			case 17:
			case 27:
			case 28:
			case 24:
			case 25:
			case 7:
			case 8:
				return 2;
			case 20:
			case 21:
				return 2;
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 22:
			case 19:
				return 1;
			case 10:
			case 11:
			case 9:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 23:
				return 3;
			case 18:
			case 29:
				return 4;
			case -1:
				return 10;
			default:
				return 4;
		}
	}

	private static void releaseRecord() {
		int rms = 0;
		// The stored record is deleted only for values up to 7. lastCommand becomes -1 in either
		// case.
		if (dirty && Panel.readRecord(0) <= 7)
			Panel.deleteRecord(0);
		lastCommand = -1;
	}

	/**
	 * Groups of three map to bands: 0-2 give 1, 3-5 give 2, 6-8 give 3, 9-11 give 4. Anything from
	 * 12 up gives 1, as do -1 and -2, because integer division rounds toward zero.
	 */
	private static int getTierBand(int i) {
		switch (i / 3) {
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 3;
			case 3:
				return 4;
			default:
				return 1;
		}
	}

	public static void setSoundOn(int val) {
		// Sound is played only while hasRadar is set.
		if (hasRadar)
			GameCanvas.playSound(val);
	}

	
	private void drawHud() {
		// An exception anywhere in the painting is printed and skips the rest of this frame's
		// drawing.
		try {
		
		GameCanvas.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);

		// Type-21 actors are left out here and painted after the HUD, so they appear above it.
		for (int i = 0; i < actorCount2; i++) {
			if (actors2[i].type != 21) {
				actors2[i].paint();
			}
		}
		if (level == 15) {
			if (alertedCount > 0 && blockTimer <= 0) {
				int target = -1;
				int dist = 65535;
				// Picks the living alerted entity, without flag 0x20, that lies nearest the screen
				// centre by approxHypot.
				for (int i = 0; i < alertedCount; i++) {
					if ((alertedEntities[i].flags & 0x20) == 0
							&& alertedEntities[i].health > 0) {
						int temp = approxHypot(
								alertedEntities[i].screenX - (Screen.SCREEN_WIDTH >> 1),
								alertedEntities[i].screenY - (Screen.SCREEN_HEIGHT >> 1));
						if (temp < dist) {
							dist = temp;
							target = i;
						}
					}
				}
				if (target != -1) {
					alertedEntities[target].highlight();
					int x = alertedEntities[target].screenX;
					// The marker is clamped to at least 60 pixels inside each edge. At difficulty
					// 2 the bottom limit moves up to 90.
					if (x > Screen.SCREEN_WIDTH - 60)
						x = Screen.SCREEN_WIDTH - 60;
					else if (x < 60)
						x = 60;
					int y = alertedEntities[target].screenY;
					if (y > Screen.SCREEN_HEIGHT - 60)
						y = Screen.SCREEN_HEIGHT - 60;
					else if (y < 60)
						y = 60;
					if (difficulty == 2 && (y > Screen.SCREEN_HEIGHT - 90))
						y = Screen.SCREEN_HEIGHT - 90;
					// round the angle to one of eight arrow frames
					int dir = GameCanvas.angle(x - alertedEntities[target].screenX,
							y - alertedEntities[target].screenY);
					// Adding angleUnits/16 (half a sector) rounds to the nearest eighth. An angle
					// of angleUnits/4 gives (2.5*angleUnits)/angleUnits = 2, so frame 40 +
					// 2*((2+6)%8) = 40. A full turn gives 8, which wraps through %8.
					dir = (dir + (GameCanvas.angleUnits >> 4)) << 3;
					dir = dir / GameCanvas.angleUnits;
					dir = (dir + 6) % 8;
					dir = 40 + (dir << 1);
					// On odd frames, while auto-fire is off, the next frame is shown instead, so
					// the arrow blinks.
					if (GameCanvas.frameCount % 2 != 0 && !autoFireOn)
						dir++;
					sprites[10].drawFrame(GameCanvas.graphics, dir, x, y, 0);
				}
			}
			sprites[10].drawFrame(GameCanvas.graphics, 78, 80, 0, 0);
			if (level == 22 || level == 23){
			} else {
				if (difficulty == 2) {
					if (difficulty2 == 2) {
						sprites[10].drawFrame(GameCanvas.graphics, 118, 135, 40, 0);
						sprites[10].drawFrame(GameCanvas.graphics, 88, 135, 40, 0);
					} else {
						sprites[10].drawFrame(GameCanvas.graphics, 117, 135, 40, 0);
						sprites[10].drawFrame(GameCanvas.graphics, 87, 135, 40, 0);
					}
				}
				// The cursor is drawn only when gameOver is set and activeSprite is null. It sits
				// at the hero's tile centre (tile*24+12), with scroll shifted right 8 bits to
				// pixels.
				if (gameOver || (activeSprite != null && activeSprite.type == 28))
					if (activeSprite == null) {
						int c = (hero.tileX() * 24 + 12) - (scrollX >> 8);
						int r = (hero.tileY() * 24 + 12) - (scrollY >> 8);
						sprites[17].drawFrame(GameCanvas.graphics,
								Unit.cursorFrames[buildType], c, r, 0);
					}
			}
			int clipx = 0;
			// While frameCounter3 counts down, the wave label uses style 3 on every third frame,
			// so it flashes.
			if (frameCounter3 > 0) {
				clipx = 1;
				frameCounter3--;
				if (frameCounter3 <= 0)
					frameCounter3 = 0;
			}
			StringBuffer locale = new StringBuffer();
			// Wave numbers are shown 1-based as current/last.
			String val = locale.append(getString(150, false)).append(": ")
					.append(Level.wave + 1).append("/").append(Level.lastWave + 1)
					.toString();
			if (clipx == 0)
				sprites[1].setStyle(0);
			else if (GameCanvas.frameCount % 3 != 0)
				sprites[1].setStyle(0);
			else
				sprites[1].setStyle(3);
			sprites[1].drawString(GameCanvas.graphics, val, (Screen.SCREEN_WIDTH >> 1), (10), 17);
			val = formatNumber(gold, true);
			sprites[3].setStyle(0);
			sprites[3].drawString(GameCanvas.graphics, val, 5, 7, 20);

			// Gain text blinks by skipping frames divisible by 3, except the -1 bonus, which shows
			// on every frame.
			gainText: if (eventDelay >= 0
					&& (GameCanvas.frameCount % 3 != 0 || lastEvent == -1)) {
				sprites[3].measure(val);
				// Placed 10 pixels to the right of the gold text that measure has just sized.
				int type = lastEvent, x = 10 + Sprite.lastWidth(), y = 28;
				int gain = 0;
				sprites[3].setStyle(0);
				switch (type) {

					case -1: {
						int delta = 0;
						// Bonus at wave index 4: (4+1)*3 = 15 in build mode 1, otherwise (4+1)*2 =
						// 10.
						if (buildMode == 1) {
							delta = (Level.wave + 1) * 3;
						} else
							delta = (Level.wave + 1) << 1;
						sprites[3].drawString(
								GameCanvas.graphics,
								copyString(getString(152, false)) + "+"
										+ formatNumber(delta, true),
								(Screen.SCREEN_WIDTH >> 1), (30), 17);
						break gainText;
					}
					case 12:
						gain = GameData.values[30];
						break;
					case 13:
						gain = GameData.values[31];
						break;
					case 20:
						gain = GameData.values[32];
						break;
					case 24:
						gain = GameData.values[33];
						break;
					case 26:
						gain = GameData.values[34];
						break;
					case 32:
						gain = GameData.values[35];
						break;
					case 34:
						gain = GameData.values[36];
						break;
					case 35:
						gain = GameData.values[37];
						break;
					case 38:
						gain = GameData.values[38];
						break;
					case 42:
						gain = GameData.values[39];
						break;

				}
				// An event type not handled above shows +0.
				sprites[3].drawString(GameCanvas.graphics, "+"
						+ formatNumber(gain, true), x, y, 20);
			}
			// eventDelay drops by the frame time and becomes -1 once below zero, which hides the
			// gain text.
			if (eventDelay >= 0 && (eventDelay -= GameCanvas.frameTime) < 0)
				eventDelay = -1;
			drawHud2();
			paintHud();
			paintWaveCountdown();
			paintOverlay();
			if (activeCount > 0) {
				String s;
				// With auto-fire off the countdown is cleared at once, but this frame still draws
				// it once.
				if (!autoFireOn) {
					activeCount = 0;
					setHints(8, 102, true);
				}
				if ((s = copyString(getString(151, false))) == null)
					s = "";
				// Shows whole seconds rounded up: 2500 shows 3.
				sprites[3].drawString(GameCanvas.graphics, s + (activeCount / 1000 + 1),
						Screen.SCREEN_WIDTH >> 1, 90, 3);
				// On expiry auto-fire is switched off and the hint is set to 53 if busy, otherwise
				// to 102.
				if ((activeCount -= GameCanvas.frameTime) <= 0) {
					activeCount = 0;
					autoFireOn = false;
					if (busy)
						setHints(8, 53, true);
					else
						setHints(8, 102, true);
				}
			} else if (autoFireOn
					&& (Level.allSpawned || Level.spawnQueue == null
							&& Level.spawnGroup == null)) {
				sprites[3].setStyle(0);
				sprites[3].drawString(GameCanvas.graphics, copyString(getString(111, false)),
						Screen.SCREEN_WIDTH >> 1, Screen.SCREEN_HEIGHT >> 1, 3);
			}

		}
		for (int i = 0; i < actorCount2; i++) {
			if (actors2[i].type == 21) {
				actors2[i].paint();
			}
		}


		// Visible for 3 counts out of every 6, so the message blinks.
		if (flashCounter > 0 && flashCounter % 6 < 3) {
			sprites[3].setStyle(0);
			sprites[3].drawString(GameCanvas.graphics, getString(331, true),
					Screen.MESSAGE_X, Screen.MESSAGE_Y - 50, 3);
		}

		if (menuOpen2) {
			GameCanvas.setColor(0);
			GameCanvas.fillRect(Screen.SCREEN_WIDTH / 2 - 20,
					Screen.SCREEN_HEIGHT / 2 - 10, 40, 20);
			// The menu cursor is shown 1-based in a black box at the screen centre.
			sprites[3].drawString(GameCanvas.graphics, ""
					+ (menuCursor + 1), Screen.SCREEN_WIDTH / 2, Screen.SCREEN_HEIGHT / 2,
					3);
		}
		}catch (Exception ex) {
			
			ex.printStackTrace();
			}
	}


	public static void drawTerrainTiles(int offX, int offY, int layer) {
		// The end column and row are inclusive, so tiles only partly on screen at the right and
		// bottom are drawn too.
		int startCol = offX / 24;
		int startRow = offY / 24;
		int endCol = (offX + Screen.SCREEN_WIDTH) / 24;
		int endRow = (offY + Screen.SCREEN_HEIGHT) / 24;

		for (int x = (startCol * 24) - offX, col = startCol; col <= endCol; col++, x += 24) {
			for (int y = (startRow * 24) - offY, row = startRow, idx = col + row
					* mapWidth; row <= endRow; row++, y += 24, idx = col + row
					* mapWidth) {
				// The tile is looked up from the pixel position plus scroll, not from col and row.
				byte tile = getTile((x + (scrollX >> 8)) / 24,
						(y + (scrollY >> 8)) / 24);
				// The first matching test wins: the bridgeType layer shows walkable tiles and tile
				// 1, moveSpeedLow shows tiles 8 and 1, moveSpeedHigh shows only tile 1, and any
				// other layer shows every tile.
				if (layer == bridgeType) {
					if ((!isWalkableTile(tile)) && tile != 1)
						continue;
				} else if (layer == moveSpeedLow) {
					if (tile != 8 && tile != 1)
						continue;
				} else if (layer == moveSpeedHigh && tile != 1)
					continue;
				if (layer != 0) {
					// checkerboard of two tile images
					if (mapWidth % 2 == 0) {
						if ((idx / mapWidth) % 2 == 0) {
							if (idx % 2 == 0)
								GameCanvas.graphics.drawImage(
										iconImages[5], x, y, 20);
							else
								GameCanvas.graphics.drawImage(
										iconImages[6], x, y, 20);
						} else {
							if (idx % 2 == 0)
								GameCanvas.graphics.drawImage(
										iconImages[6], x, y, 20);
							else
								GameCanvas.graphics.drawImage(
										iconImages[5], x, y, 20);
						}
					} else if (idx % 2 == 0)
						GameCanvas.graphics.drawImage(
								iconImages[5], x, y, 20);
					else
						GameCanvas.graphics.drawImage(
								iconImages[6], x, y, 20);
				} else {
					// dashed tile border with the tile value
					for (int i = 0; i < 5; i++) {
						// Only segments 0, 2 and 4 of the five are drawn, covering pixels 0-4,
						// 9-14 and 19-24 of each side.
						if ((i % 2) != 0)
							continue;

						GameCanvas.drawLine(x + (24 * i / 5), y, x
								+ (24 * (i + 1) / 5), y);
						GameCanvas.drawLine(x, y + (24 * i / 5), x, y
								+ (24 * (i + 1) / 5));

						GameCanvas.drawLine(x + (24 * i / 5), y + 24,
								x + (24 * (i + 1) / 5), y + 24);
						GameCanvas.drawLine(x + 24, y + (24 * i / 5), x + 24,
								y + (24 * (i + 1) / 5));
					}
					GameCanvas.graphics.drawString("" + tile, x + 6, y, 0);
				}
			}
		}
	}

}
