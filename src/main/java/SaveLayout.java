/**
 * Byte offsets in the one saved record, "Invaders", under both spellings the code uses.
 * Bytes 0..5 hold the valid flag and settings, 6..17 the board cells; the progress block ends at
 * MIN_SIZE. A record longer than that carries the continue point, which starts at CONTINUE_OFFSET.
 */
public interface SaveLayout {
    int PATH_OFFSET = 18;
    int DIFFICULTY_OFFSET = 24;
    int TEXTURE_A_OFFSET = 25;
    int TEXTURE_B_OFFSET = 265;
    int TEXTURE_C_OFFSET = 385;
    int BUILDING_OFFSET = 505;
    int ACHIEVED_OFFSET = 529;
    int NORMAL_OFFSET = 539;
    int MIN_SIZE = 548;
    int CONTINUE_OFFSET = 548;
    int LEVEL_INDEX = CONTINUE_OFFSET;
    int GOLD_LOW = 549;
    int GOLD_HIGH = 550;
    int SPAWN_GAP_LOW = 551;
    int SPAWN_GAP_HIGH = 552;
    int AMMO = 553;
    int WAVE = 554;
    int WAVE_STEP = 555;
    int EFFECT_TIMER = 556;
    int BUILD_PHASE = 557;
    int ELAPSED_TICKS = 558;
    int BUILD_MODE = 559;
    int FIGHT_PHASE = 560;
    int EXIT_COUNT = 561;
    int SLOT_COUNTS = 562;
    int SENTRIES = 582;
    int CANNONS = 710;
    int UNITS = 838;
    int SIZE = 1538;

    int pathOffset = PATH_OFFSET;
    int difficultyOffset = DIFFICULTY_OFFSET;
    int cellTextureAOffset = TEXTURE_A_OFFSET;
    int cellTextureBOffset = TEXTURE_B_OFFSET;
    int cellTextureCOffset = TEXTURE_C_OFFSET;
    int buildingMapOffset = BUILDING_OFFSET;
    int achievedOffset = ACHIEVED_OFFSET;
    int normalOffset = NORMAL_OFFSET;
    int totalSize = MIN_SIZE;
    int idleFrameOffset = LEVEL_INDEX;
    int goldLowOffset = GOLD_LOW;
    int goldHighOffset = GOLD_HIGH;
    int spawnGapLowOffset = SPAWN_GAP_LOW;
    int spawnGapHighOffset = SPAWN_GAP_HIGH;
    int ammoOffset = AMMO;
    int activeIndexOffset = WAVE;
    int activeVariantOffset = WAVE_STEP;
    int defenderCountOffset = EFFECT_TIMER;
    int buildPhaseOffset = BUILD_PHASE;
    int elapsedTicksOffset = ELAPSED_TICKS;
    int buildModeOffset = BUILD_MODE;
    int fightPhaseOffset = FIGHT_PHASE;
    int exitCountOffset = EXIT_COUNT;
    int slotCountsOffset = SLOT_COUNTS;
    int markersOffset = SENTRIES;
    int linkedCellsOffset = CANNONS;
    int defendersOffset = UNITS;
}
