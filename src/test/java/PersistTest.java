/*
 * Plays level 1 of a new game, saves it from the pause menu, continues it and checks the restored
 * values, then drives the cheat codes and the board. One MIDlet, started in the newGame method,
 * serves all four tests, which run a to d in name order and depend on each other: a leaves wave 2
 * in play, b cheats the level to its end (state 22), and c and d start from there on the board.
 * buildAndUpgrade is also used by RestartTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving a level from the pause menu and continuing it, and the cheats.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersistTest {

    @BeforeClass
    public static void newGame() {
        Host.start();
        Host.newGame();
    }

    static int gold() {
        return (Integer) Host.field("gold");
    }

    /** Builds a gun tower on the cursor's cell and upgrades it once. */
    static void buildAndUpgrade() {
        // The cell is read before any key, since the tower lookups below go by the cursor's cell.
        int cell = GameScreen.hero.cellIndex();
        // FIRE opens the build bar (phase 7) and FIRE again builds its highlighted choice; FIRE on
        // the new tower opens its menu (phase 6), where RIGHT then FIRE buys one upgrade.
        Host.press(Host.FIRE);
        Host.waitFor("the build bar", () -> GameScreen.phase == 7);
        Host.press(Host.FIRE);
        Host.waitFor("the tower", () -> Host.towerAt(cell) != null);
        Host.press(Host.FIRE);
        Host.waitFor("the tower menu", () -> GameScreen.phase == 6);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitFor("the upgrade", () -> Host.towerAt(cell).upgradeLevel == 1);
    }

    @Test
    public void a_saveAndQuitThenContinue() {
        int cell = GameScreen.hero.cellIndex();
        buildAndUpgrade();
        int gold = gold();
        // the first wave, shot down at once, then wave 2 and its bonus
        if (GameScreen.wavesHeld) {
            Host.press(Host.LEFT_SOFT);
        }
        // Each pass kills every enemy on the map and lets a frame run, until the wave index moves
        // from 0 to 1.
        while (Level.current == 0) {
            Host.shootDown();
        }
        Host.play();
        // The gain is six kills at enemyStats[30] each plus a bonus of (Level.wave + 1) * 2; with
        // Level.wave at 1 the bonus is 4.
        assertEquals("six kills and the bonus the HUD shows", gold + 6 * GameData.enemyStats[30] + (Level.wave + 1) * 2, gold());
        gold = gold();
        int score = (Integer) Host.field("levelScore");
        Host.saveAndContinue();
        assertEquals(gold, gold());
        assertEquals(score, Host.field("levelScore"));
        assertEquals("wave 2", 1, Level.current);
        // Kind 0's count starts at 1 when the level loads; the six kills of wave 1 make 7.
        assertEquals("kind 0 starts at 1 as the level loads, and six kills add to it", 7, GameScreen.kindKills[0]);
        Unit tower = Host.towerAt(cell);
        assertNotNull("the tower stands again", tower);
        assertEquals(1, tower.upgradeLevel);
        // Map value 4 marks a tower's cell, so the restored tower also takes its cell back.
        assertEquals(4, GameScreen.mapCells[cell]);
    }

    @Test
    public void b_cheatsChangeTheLevel() {
        Host.play();
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(12);
        Host.select(38);
        Host.answer(true);
        // Here the second prompt gets no, where saveAndContinue answers yes; the run still returns
        // to the main menu (state 6).
        Host.answer(false);
        Host.waitForState(6);
        // On the main menu the code sets promptText; FIRE closes that prompt before entry 103
        // continues the level.
        Host.type("287833");
        assertEquals("cheat is enable!!", Host.field("promptText"));
        Host.press(Host.FIRE);
        Host.select(103);
        Host.play();

        int gold = gold();
        // Code 7997 adds 20000 gold and sets livesLost to -999.
        Host.type("7997");
        assertEquals(gold + 20000, gold());
        assertEquals(-999, GameScreen.livesLost);
        // so an enemy at the castle does not lose the level, even past its limit
        GameScreen.castleUnit.limit = 1;
        if (GameScreen.wavesHeld) {
            Host.press(Host.LEFT_SOFT);
        }
        Host.waitFor("an enemy", () -> Unit.enemiesAlive() > 0 && GameScreen.liveEnemies[0].path != null);
        Unit enemy = GameScreen.liveEnemies[0];
        // Setting step to the path's length puts the enemy at its end; it runs on the event thread
        // so no frame sees half the change.
        GameCanvas.display.callSerially(() -> enemy.step = enemy.path.length);
        // The enemy reaching the castle moves livesLost from -999 to -998, yet after two more
        // frames the state is still play (15).
        Host.waitFor("the enemy at the castle", () -> GameScreen.livesLost == -998);
        Host.press(-100);
        assertEquals("the level goes on", 15, GameScreen.stateId);
        int difficulty = GameScreen.difficulty;
        // Each code flips one setting: the difficulty, the frame-rate and heap readouts, the wave
        // picker and its jump to the last wave; 1379 ends the level (state 22).
        Host.type("3113");
        assertTrue(difficulty != GameScreen.difficulty);
        Host.type("13#9");
        assertEquals(Boolean.TRUE, Host.field("showFps"));
        Host.type("13#6");
        assertEquals(Boolean.TRUE, Host.field("showHeap"));
        Host.type("37173");
        assertEquals(Boolean.TRUE, Host.field("wavePickerOpen"));
        Host.type("3337");
        assertEquals("the picker jumps to the last wave", Level.lastWave, Level.current);
        Host.type("1379");
        Host.waitForState(22);
    }

    @Test
    public void c_threeClearedCellsOpenTheNextRow() {
        // The array is read once, so the asserts below see the game's later writes only because it
        // keeps updating this same array.
        int[] cells = (int[]) Host.field("boardStates");
        WinLoseTest.toBoard();
        // 2 marks a cleared cell, 1 an open one and 0 a locked one.
        assertEquals(2, cells[0]);
        assertEquals(0, cells[4]);
        // Columns 1 and 2 are each entered, played, ended with 1379 and left on the board, where
        // they read 2.
        for (int col = 1; col <= 2; col++) {
            Host.press(Host.RIGHT);
            Host.press(Host.FIRE);
            Host.play();
            Host.type("1379");
            Host.waitForState(22);
            WinLoseTest.toBoard();
            assertEquals(2, cells[col]);
        }
        assertEquals("the first cell of row 2 opens", 1, cells[4]);
    }

    @Test
    public void d_theCheatOnTheBoardOpensEveryCell() {
        Host.type("287833");
        assertEquals("all level unlock!!", Host.field("promptText"));
        // After the board cheat, cell 11 reads 1, open, though no cell before it was cleared.
        assertEquals(1, ((int[]) Host.field("boardStates"))[11]);
    }
}
