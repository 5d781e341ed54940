/*
 * Plays one game through four steps that each start from the state the previous one left: winning
 * level 1 by shooting down every wave, opening the next board cell and placing a trap with the
 * special power, saving and continuing with that trap, then losing when an enemy reaches the
 * castle. The name-ascending method order is what keeps this sequence intact, and the saved record
 * is read at the end to check the rankings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Winning level 1 opens the next board cells; the special power on the next level, saved and
 * continued; losing it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WinLoseTest {

    /**
     * The game is started once for the whole class, so no test begins from a fresh state.
     */
    @BeforeClass
    public static void newGame() {
        Host.start();
        Host.newGame();
    }

    /** Leaves the results or game-over screen for the level board. */
    static void toBoard() {
        // Each fire press moves on one screen, and the loop ends only once state 7 is current.
        while (GameScreen.stateId != 7) {
            Host.press(Host.FIRE);
        }
    }

    @Test
    public void a_clearingTheLastWaveWinsTheLevel() {
        int[] cells = (int[]) Host.field("boardStates");
        // Each pass presses fire in state 19, releases held waves with the left soft key, shoots
        // down the enemies and checks that the castle's progress stays below its limit.
        while (GameScreen.stateId != 22) {
            if (GameScreen.stateId == 19) {
                Host.press(Host.FIRE);
            }
            if (GameScreen.wavesHeld) {
                Host.press(Host.LEFT_SOFT);
            }
            if (Level.current == 2 && GameScreen.phase == 4) {
                // the last wave is won with the build bar open
                PlayTest.moveTo(4, 11);
                PlayTest.open(7);
            }
            Host.shootDown();
            assertTrue("the castle stands", GameScreen.progress < GameScreen.castleUnit.limit);
        }
        assertEquals("all three waves", 2, Level.current);
        assertEquals("the bar was open", 7, GameScreen.phase);
        toBoard();
        assertEquals("the cell is cleared", 2, cells[0]);
        assertEquals("its row opens", 1, cells[1]);
        assertEquals(1, cells[3]);
    }

    @Test
    public void b_zeroSwitchesTheModeAndTheSpecialPowerPlacesATrap() {
        // Column 1 of the board is expected to map to level index 3.
        Host.press(Host.RIGHT);
        assertEquals(1, Host.field("boardColumn"));
        Host.press(Host.FIRE);
        Host.waitForState(19);
        assertEquals("board cell 1 is level 4", 3, Host.field("levelIndex"));
        Host.press(Host.FIRE);
        Host.waitForState(15);
        assertEquals("the first win opened the second mode", 2, GameScreen.difficulty);
        PlayTest.open(7);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the bar to close", () -> GameScreen.phase == 4);
        int mode = GameScreen.bonusMode;
        Host.press('0');
        // The expected value 3 - mode means '0' swaps between two modes whose numbers add up to 3,
        // so mode 1 becomes 2.
        assertEquals(3 - mode, GameScreen.bonusMode);
        int traps = GameScreen.trapCount;
        Host.press('*');
        assertEquals(5, GameScreen.hero.mode);
        Host.waitFor("the placement preview", () -> GameScreen.canPlace);
        Host.press(Host.FIRE);
        // Confirming the preview uses up one trap and appends a type-39 entity as the last active
        // entity.
        Host.waitFor("the trap", () -> GameScreen.trapCount == traps - 1);
        assertEquals(0, GameScreen.hero.mode);
        assertEquals(39, GameScreen.activeEntities[GameScreen.entityCount - 1].type);
        boolean held = GameScreen.wavesHeld;
        Host.press(Host.LEFT_SOFT);
        assertTrue("the next F1 acts on the wave", held != GameScreen.wavesHeld);
    }

    @Test
    public void c_theTrapIsSavedWithTheContinuePoint() {
        // The hero's cell is kept so that the reloaded entities can be searched for a type-39
        // entity on it.
        int cell = GameScreen.hero.cellIndex();
        int traps = GameScreen.trapCount;
        Host.saveAndContinue();
        assertEquals(traps, GameScreen.trapCount);
        boolean found = false;
        for (int i = 0; i < GameScreen.entityCount; i++) {
            found |= GameScreen.activeEntities[i].type == 39 && GameScreen.activeEntities[i].cellIndex() == cell;
        }
        assertTrue("the trap is back", found);
    }

    @Test
    public void d_enemiesAtTheCastleLoseTheLevel() {
        // A limit of 2 lets the level be lost quickly.
        GameScreen.castleUnit.limit = 2;
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("an enemy", () -> Unit.enemiesAlive() > 0);
        // The hurt call is queued with callSerially so that it runs on the display's event thread.
        GameCanvas.display.callSerially(() -> GameScreen.liveEnemies[0].hurt(10000));
        Host.waitFor("an enemy at the castle", () -> GameScreen.stateId == 23);
        assertTrue(GameScreen.progress >= 1);
        toBoard();
        // The score slot is RANK_SCORES plus level index 3 times 10 entries, with a further factor
        // of 2, and the expected score is enemyStats[53] * 150 / 100, so 20 becomes 30.
        byte[] record = GameCanvas.loadRecord("Invaders");
        // the first win opened the hard mode, which pays half again
        assertEquals("the loss enters the rankings of level 4 with its score", GameData.enemyStats[53] * 150 / 100,
                record[SaveLayout.RANK_SCORES + 2 * 3 * 10]);
        assertEquals("and its wave", 1, record[SaveLayout.RANK_WAVES + 3 * 10]);
    }
}
