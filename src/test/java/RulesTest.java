/*
 * Checks the rules of play by calling GameScreen, Path and Unit directly on small hand-built maps
 * and units, with no keys pressed: route search around rock and towers, whether a tower may stand
 * on a cell, the distance scaling of a step, hiding a list entry, kill rewards and the rankings.
 * The tests write GameScreen's static fields themselves, and each one that searches routes starts
 * by calling map to rebuild the grid, since another test may have changed it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules play rests on: route search on the cell map, tower placement, steps, list menus and
 * what a kill pays.
 */
public class RulesTest {

    /** A 5 x 3 map of free ground with a rock wall in column 2 that leaves row 2 open. */
    static void map() {
        // Cells are stored row by row, index x + y * mapWidth; 64 is rock and 0 free ground, so
        // cells 2 and 7 are the wall and cell 12 is the gap.
        GameScreen.mapWidth = 5;
        GameScreen.mapHeight = 3;
        GameScreen.mapCells = new byte[]{
            0, 0, 64, 0, 0,
            0, 0, 64, 0, 0,
            0, 0, 0, 0, 0};
    }

    static int px(int cell) {
        // Cells are 24 pixels wide, and this gives the centre: cell 4 lies at pixel 108.
        return cell * 24 + 12;
    }

    @Test
    public void routesGoRoundRockAndTowers() {
        map();
        Path path = new Path();
        // The route is 0, 5, 10, 11, 12, 13, 14, 9, 4: nine cells, from the start through gap cell
        // 12 and up to the goal, never through rock cell 2.
        assertEquals("down, through the gap and up", 9, path.find(px(0), px(0), px(4), px(0), null));
        assertTrue(path.contains(12));
        assertFalse(path.contains(2));
        assertEquals("starts where the walker stands", 0, path.nodes.toArray()[0]);
        assertEquals(4, path.nodes.toArray()[8]);

        // Map value 4, a tower, in the gap leaves no route, so find returns 0 and the path is left
        // empty.
        GameScreen.mapCells[12] = 4;
        assertEquals("a tower closes the gap", 0, path.find(px(0), px(0), px(4), px(0), null));
        assertEquals(0, path.length);

        // restore returns the count of nodes loaded; length is then set by hand before contains is
        // used.
        short[] saved = {5, 6, 7};
        assertEquals(3, path.restore(saved, 3));
        path.length = 3;
        assertTrue(path.contains(7));
    }

    @Test
    public void theStartAndTheGoalMayBeRock() {
        map();
        // Rock under the start and the goal does not block the search: still nine cells.
        GameScreen.mapCells[0] = 64;
        GameScreen.mapCells[4] = 64;
        assertEquals(9, new Path().find(px(0), px(0), px(4), px(0), null));
    }

    @Test
    public void aTowerAtTheMapEdgeMustLeaveEveryWalkerARoute() {
        map();
        // One entry for each of the 15 cells; the hero, in fixed point (pixels shifted left by 8),
        // stands at column 2, row 2, cell 12, the only gap.
        GameScreen.placementCache = new int[15];
        GameScreen.hero = new Unit();
        GameScreen.hero.moveTo(px(2) << 8, px(2) << 8);
        Unit walker = new Unit();
        walker.moveTo(px(0) << 8, px(0) << 8);
        walker.target = new Unit();
        walker.target.moveTo(px(4) << 8, px(0) << 8);
        walker.path = new Path();
        // The walker's route runs through cell 12, so a tower there would cut it off and is
        // refused.
        walker.path.find(px(0), px(0), px(4), px(0), null);
        GameScreen.walkers = new Unit[]{walker};
        GameScreen.walkerCount = 1;
        assertFalse("the gap in the bottom row", GameScreen.canPlaceAtCursor());

        // Cell 12's entry, written by the first call, is cleared and the walker removed, so the
        // second call is decided anew and finds no route to cut.
        GameScreen.placementCache[12] = 0;
        GameScreen.walkerCount = 0;
        assertTrue("no walker to cut off", GameScreen.canPlaceAtCursor());
    }

    @Test
    public void aOnePixelStepKeepsItsShare() {
        // A distance of 1 or 0 leaves the value 10 unscaled, so a one-pixel step keeps its full
        // share.
        assertEquals(10, GameScreen.scaledByDistance(10, 1, 0));
        assertEquals(10, GameScreen.scaledByInverseDistance(10, 0, 1));
    }

    @Test
    public void hidingTheLastEntryPutsTheCursorBackOnTheList() throws Exception {
        java.lang.reflect.Method setItems = GameScreen.class.getDeclaredMethod("setItems", int.class, int[].class, int.class);
        java.lang.reflect.Method hideItem = GameScreen.class.getDeclaredMethod("hideItem", int.class, boolean.class);
        setItems.setAccessible(true);
        hideItem.setAccessible(true);
        // The list holds three entries; with the cursor on the last one, hiding that entry leaves
        // two, and the cursor, past the end, goes back to 0.
        setItems.invoke(null, -1, new int[]{104, 39, 52}, 0);
        Host.set("cursorIndex", 2);
        hideItem.invoke(null, 52, true);
        assertEquals(2, Host.field("itemCount"));
        assertEquals(0, Host.field("cursorIndex"));
    }

    @Test
    public void killsPayTheEnemyTableAndMoreScoreOnTheHardMode() {
        // With enemyStats[50] at 10, the easy kill adds 10 and the hard kill 15, 25 in all, which
        // is enemyStats[50] * 5 / 2; gold gains enemyStats[30] for the easy kill.
        int gold = (Integer) Host.field("gold");
        int score = (Integer) Host.field("levelScore");
        GameScreen.difficulty = 0;
        GameScreen.onUnitKilled(12);
        assertEquals(gold + GameData.enemyStats[30], Host.field("gold"));
        assertEquals(score + GameData.enemyStats[50], Host.field("levelScore"));
        GameScreen.difficulty = 2;
        GameScreen.onUnitKilled(12);
        assertEquals(score + GameData.enemyStats[50] * 5 / 2, Host.field("levelScore"));
        assertEquals(2, GameScreen.kindKills[0]);
    }

    @Test
    public void rankingsKeepTheBestScoresFirst() throws Exception {
        java.lang.reflect.Method insert = GameScreen.class.getDeclaredMethod("insertScore");
        insert.setAccessible(true);
        java.lang.reflect.Field score = GameScreen.class.getDeclaredField("levelScore");
        score.setAccessible(true);
        // Level 2's rows begin at index 20 of the flat score and wave tables.
        GameScreen.levelIndex = 2;
        // Scores go in with waves 0 to 4; the 0 score is refused, and the rest end up ordered 900,
        // 500, 500, 300.
        int[] scores = {300, 900, 500, 500, 0};
        boolean[] entered = {true, true, true, true, false};
        for (int i = 0; i < scores.length; i++) {
            score.set(null, scores[i]);
            GameState.wave = i;
            assertEquals(entered[i], insert.invoke(null));
        }
        int[] table = (int[]) Host.field("rankScores");
        int[] waves = (int[]) Host.field("rankWaves");
        assertEquals(900, table[20]);
        assertEquals(500, table[21]);
        // The recorded wave is one more than GameState.wave, so the tied 500s hold 3 and 4, the
        // earlier entry first.
        assertEquals("a tie keeps the older entry first", 3, waves[21]);
        assertEquals(4, waves[22]);
        assertEquals(300, table[23]);
        assertEquals(0, table[24]);
    }
}
