/**
 * Byte offsets in the one saved record, "Invaders"; a few are also reached under a second name.
 * Bytes 0..5 hold the valid flag and settings, 6..17 the board cells; the progress block ends at
 * MIN_SIZE. A record longer than that carries the continue point, which starts at CONTINUE_OFFSET.
 */
public interface SaveLayout {
    int BUILD_CHOICES = 18;
    int DIFFICULTY_OFFSET = 24;
    int RANK_SCORES = 25;
    int RANK_WAVES = 265;
    int RANK_LIVES = 385;
    int BUILDING_OFFSET = 505;
    int ENEMY_KNOWN = 529;
    int TOWER_KNOWN = 539;
    int MIN_SIZE = 548;
    int CONTINUE_OFFSET = MIN_SIZE;
    int CONTINUE_LEVEL = CONTINUE_OFFSET;
    int GOLD_LOW = 549;
    int GOLD_HIGH = 550;
    int SCORE_LOW = 551;
    int SCORE_HIGH = 552;
    int LIVES_LOST = 553;
    int SAVED_WAVE = 554;
    int SAVED_WAVE_STEP = 555;
    int TOWER_COUNT = 556;
    int BUILD_PHASE = 557;
    int ELAPSED_TICKS = 558;
    int BUILD_MODE = 559;
    int FIGHT_PHASE = 560;
    int TRAP_COUNT = 561;
    int KIND_KILLS = 562;
    int TRAP_CELLS = 582;
    int CANNON_CELLS = 710;
    int TOWER_RECORDS = 838;
    int SIZE = 1538;

    int difficultyOffset = DIFFICULTY_OFFSET;
    int buildingMapOffset = BUILDING_OFFSET;
    int totalSize = MIN_SIZE;
    int goldLowOffset = GOLD_LOW;
    int goldHighOffset = GOLD_HIGH;
    int buildPhaseOffset = BUILD_PHASE;
    int elapsedTicksOffset = ELAPSED_TICKS;
    int buildModeOffset = BUILD_MODE;
    int fightPhaseOffset = FIGHT_PHASE;
}
