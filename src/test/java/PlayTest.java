/*
 * Plays level 1 of a new game with arrow, fire and soft keys, checking the cursor, the map scroll,
 * gold, towers, the guard, the grid overlay, waves and the pause menu. One MIDlet, started in
 * newGame, serves all seven tests, which run a to g in name order and carry their results on: the
 * cursor is left where the last test put it, gold starts at 100 and each purchase or sale changes
 * what the next test sees, and the towers built in c are still standing in d to f. Test g restarts
 * the level, restoring the gold and the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing level 1 from a new game: the cursor, building, upgrading and selling towers, the
 * building's guard, waves, the grid overlay and the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void newGame() {
        Host.start();
        Host.newGame();
    }

    static int gold() {
        return (Integer) Host.field("gold");
    }

    /** Moves the cursor to a cell with the arrow keys. */
    static void moveTo(int cx, int cy) {
        // Moves along the row first, then the column, one press per cell; each press waits out two
        // frames, so tileX and tileY are current when the loop checks them again.
        while (GameScreen.hero.tileX() != cx) {
            Host.press(GameScreen.hero.tileX() < cx ? Host.RIGHT : Host.LEFT);
        }
        while (GameScreen.hero.tileY() != cy) {
            Host.press(GameScreen.hero.tileY() < cy ? Host.DOWN : Host.UP);
        }
    }

    /** Enter on the cursor's cell, then waits for the menu it opens (or for none). */
    static void open(int phase) {
        Host.press(Host.FIRE);
        Host.waitFor("phase " + phase, () -> GameScreen.phase == phase);
    }

    @Test
    public void a_theCursorMovesAndTheMapScrolls() {
        // The cursor starts in column 3; moving it to row 13 takes it far enough down that the map
        // follows.
        assertEquals(3, GameScreen.hero.tileX());
        moveTo(3, 13);
        assertEquals(13, GameScreen.hero.tileY());
        // scrollY catches up with the cursor over frames, so this waits rather than asserting.
        Host.waitFor("the map to scroll down", () -> GameScreen.scrollY > 0);
    }

    @Test
    public void b_buildUpgradeAndSellATower() {
        moveTo(4, 11);
        int cell = GameScreen.hero.cellIndex();
        // Phase 7 is the build bar; the FIRE that follows builds its first choice, a type 7 tower,
        // dropping gold from 100 to 90.
        open(7);
        Host.press(Host.FIRE);
        Host.waitFor("the tower", () -> Host.towerAt(cell) != null);
        assertEquals("a gun tower costs 10", 90, gold());
        assertEquals(4, GameScreen.mapCells[cell]);
        Unit tower = Host.towerAt(cell);
        assertEquals(7, tower.type);

        open(6);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitFor("the upgrade", () -> tower.upgradeLevel == 1);
        // The upgrade costs 15: 90 to 75. params[3] then holds GameData.values[30] (6 * 5).
        assertEquals(75, gold());
        assertEquals(GameData.values[6 * 5], tower.params[3]);

        open(6);
        // Two LEFTs move from the upgrade entry of the tower menu to the sale.
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.waitFor("the sale", () -> tower.isRemoved());
        // The sale pays back 70 % of the 25 spent, 17.5, kept as 17 in integers: 75 + 17 = 92, and
        // the cell goes back to 0.
        assertEquals("70 % of 10 + 15 back", 75 + 17, gold());
        assertEquals(0, GameScreen.mapCells[cell]);
    }

    @Test
    public void c_aTowerThatWouldCutThePathIsRefused() {
        // Towers at column 6, rows 10 to 12, leave row 13 as the enemies' only way through.
        for (int y = 10; y <= 12; y++) {
            moveTo(6, y);
            open(7);
            Host.press(Host.FIRE);
            int cell = GameScreen.hero.cellIndex();
            Host.waitFor("tower " + y, () -> GameScreen.mapCells[cell] == 4);
        }
        // On the last gap FIRE opens no build bar, so both presses leave phase 4 and the cell
        // free.
        moveTo(6, 13);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertEquals("no build bar on the last gap", 4, GameScreen.phase);
        assertEquals(0, GameScreen.mapCells[GameScreen.hero.cellIndex()]);
    }

    @Test
    public void d_theBuildingSendsAGuardForFiftyGold() {
        // The building's cell opens phase 8; LEFT and FIRE buy a guard of type 27, which takes
        // slot 0 of entities and costs 50.
        moveTo(16, 3);
        open(8);
        Host.press(Host.LEFT);
        int before = gold();
        Host.press(Host.FIRE);
        Host.waitFor("the guard", () -> GameScreen.entities[0] != null);
        assertEquals(27, GameScreen.entities[0].type);
        assertEquals(before - 50, gold());
    }

    /** The screen's pixels, read between two frames. */
    static int[] pixels() {
        // getRGB is queued on the event thread so the copy lies between two frames; press(-100)
        // then lets two frames pass, which also makes sure the copy has run before rgb is
        // returned.
        int[] rgb = new int[Screen.WIDTH * Screen.HEIGHT];
        GameCanvas.display.callSerially(() -> GameCanvas.buffer.getRGB(rgb, 0, Screen.WIDTH, 0, 0, Screen.WIDTH, Screen.HEIGHT));
        Host.press(-100);
        return rgb;
    }

    /**
     * Counts the places where the two arrays of equal length differ.
     */
    static int changed(int[] a, int[] b) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            n += a[i] != b[i] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void e_hashShowsTheGrid() {
        int[] plain = pixels();
        Host.press('#');
        assertTrue((Boolean) Host.field("gridOverlayOn"));
        int[] grid = pixels();
        Host.press('#');
        assertFalse((Boolean) Host.field("gridOverlayOn"));
        int[] again = pixels();
        // A quarter of the pixels is the bar: the overlay must change more than that, and with it
        // off again, less than that may differ, which leaves room for parts of the screen that
        // move between frames.
        int quarter = plain.length / 4;
        assertTrue("the overlay covers the ground", changed(plain, grid) > quarter);
        assertTrue("and goes again", changed(plain, again) < quarter);
    }

    @Test
    public void f_wavesComeEarlyOnF1AndKillsPay() {
        // F1 holds the waves, and sends the held wave at once; the guard's menu, closed by Enter, takes no F1
        boolean held = GameScreen.wavesHeld;
        Host.press(Host.LEFT_SOFT);
        assertTrue("the first F1 acts on the waves", GameScreen.wavesHeld != held);
        if (!held) {
            Host.press(Host.LEFT_SOFT);
        }
        assertFalse(GameScreen.wavesHeld);
        Host.waitFor("an enemy", () -> Unit.enemiesAlive() > 0);
        Unit enemy = GameScreen.liveEnemies[0];
        assertNotNull(enemy.path);
        int gold = gold();
        // One hurt of 1000 kills the enemy; gold grows by enemyStats[30], and levelScore equal to
        // a single enemyStats[50] shows no earlier kill in this level had scored.
        GameCanvas.display.callSerially(() -> enemy.hurt(1000));
        Host.waitFor("the kill to pay", () -> gold() == gold + GameData.enemyStats[30]);
        assertEquals(GameData.enemyStats[50], Host.field("levelScore"));
    }

    @Test
    public void g_everyInterruptionPausesAndRestartResetsTheLevel() {
        // the host pauses the MIDlet and resumes it, as when its window is minimised and restored
        for (int i = 0; i < 2; i++) {
            GameCanvas.display.callSerially(() -> {
                GloftINVD.instance.pauseApp();
                GloftINVD.instance.startApp();
            });
            Host.waitForState(12);
            Host.select(105);
            Host.waitForState(15);
        }
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(12);
        // Entry 48 on the pause menu opens state 20; RIGHT_SOFT returns to the pause menu.
        Host.select(48);
        Host.waitForState(20);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(12);
        // Entry 107 with yes restarts the level: gold returns to 100, the wave to 0, no enemy is
        // left, and the cell at column 6, row 10, built on in test c, holds its default value
        // again.
        Host.select(107);
        Host.answer(true);
        Host.waitForState(15);
        assertEquals("gold back to the start", 100, gold());
        assertEquals("wave 1 again", 0, Level.current);
        assertEquals(0, Unit.enemiesAlive());
        assertEquals(GameScreen.defaultStates[10 + 6 * GameScreen.mapWidth], GameScreen.mapCells[6 + 10 * GameScreen.mapWidth]);
    }
}
