/*
 * Walks the main menu of one running MIDlet through each of its entries, checking the states
 * reached, GameScreen fields read by reflection and the bytes of the saved "Invaders" record. All
 * tests share the program started once in startMidlet, and NAME_ASCENDING order runs them a to g,
 * each starting on the main menu (state 6) where the one before left it. Test g ends the program,
 * so it has to stay last. Each step goes through Host, whose calls block until the key has been
 * taken and frames have run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Every screen the main menu reaches, opened from its entry and left with its keys, on a first run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Runs once for the whole class, so settings such as the skill level chosen in a carry into b.
     */
    @BeforeClass
    public static void startMidlet() {
        Host.start();
        Host.toMainMenu();
    }

    @Test
    public void a_firstPlayChoosesADifficultyThenShowsTheBoard() {
        // On a first run, entry 39 first asks for a difficulty (state 25); DOWN moves skillLevel
        // from its first entry to 1.
        Host.select(39);
        Host.waitForState(25);
        Host.press(Host.DOWN);
        assertEquals("normal", 1, Host.field("skillLevel"));
        Host.press(Host.FIRE);
        Host.waitForState(7);
        // Record byte 5 holds the chosen skill and byte 2 becomes 0 once it has been asked, which
        // the second select(39) below shows by going straight to the board (state 7).
        byte[] record = GameCanvas.loadRecord("Invaders");
        assertEquals("the skill is saved", 1, record[5]);
        assertEquals("and the next Play does not ask again", 0, record[2]);
        // Only cell 0 is open: a move onto a locked column or row is refused.
        Host.press(Host.RIGHT);
        assertEquals(0, Host.field("boardColumn"));
        Host.press(Host.DOWN);
        assertEquals(0, Host.field("boardRow"));
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(6);
        Host.select(39);
        Host.waitForState(7);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(6);
    }

    @Test
    public void b_settingsToggleAndSave() {
        Host.select(47);
        Host.waitForState(8);
        Host.select(57);
        Host.waitForState(9);
        // Bit 31 of a menuItems entry marks it hidden (Host.item masks it off to get the id), and
        // the fourth entry is the reset, hidden until there is progress.
        assertTrue("reset is hidden before any progress", (((int[]) Host.field("menuItems"))[3] & 0x80000000) != 0);
        // Selecting 59 turns vibrationOn off, and 28 raises skillLevel from the 1 set in test a to
        // 2; both are written to the record at once, bytes 4 and 5.
        Host.select(59);
        assertEquals(Boolean.FALSE, Host.field("vibrationOn"));
        Host.select(28);
        assertEquals(2, Host.field("skillLevel"));
        byte[] record = GameCanvas.loadRecord("Invaders");
        assertEquals("option 59 saved", 0, record[4]);
        assertEquals("difficulty saved", 2, record[5]);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(8);
    }

    @Test
    public void c_helpTurnsTutorialPagesWithinTheirCount() {
        Host.select(48);
        Host.waitForState(17);
        Host.select(54);
        Host.waitForState(18);
        // LEFT on the first page keeps pageIndex at 0; nine RIGHT presses from 0 would reach 9
        // unclamped, but the index stops at 7.
        Host.press(Host.LEFT);
        assertEquals("no page before the first", 0, GameScreen.pageIndex);
        for (int i = 0; i < 9; i++) {
            Host.press(Host.RIGHT);
        }
        assertEquals("no page after the last of 8", 7, GameScreen.pageIndex);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(17);
    }

    @Test
    public void d_guidesShowTowersAndEnemies() {
        Host.select(55);
        Host.waitForState(20);
        // Entries 55 and 56 open the same state 20 and differ only in guideKind, 0 or 1.
        assertEquals(0, Host.field("guideKind"));
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(17);
        Host.select(56);
        Host.waitForState(20);
        assertEquals(1, Host.field("guideKind"));
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(17);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(8);
    }

    @Test
    public void e_rankingsSlideAndAboutScrolls() {
        Host.select(44);
        Host.waitForState(24);
        Host.press(Host.LEFT);
        // LEFT on page 0 wraps to the last page, 11; the page slides over several frames, so this
        // waits instead of asserting at once.
        Host.waitFor("the page to wrap to the last", () -> (Integer) Host.field("rankingsPage") == 11);
        Host.press(Host.RIGHT);
        Host.waitFor("the first page", () -> (Integer) Host.field("rankingsPage") == 0);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(8);
        Host.select(50);
        Host.waitForState(21);
        // formatText must put its argument into text 113 after that text's start, not in front of
        // it.
        assertTrue(GameCanvas.formatText(GameCanvas.textFor(113), "1.0.0").indexOf("1.0.0") > 0);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(8);
        Host.press(Host.RIGHT_SOFT);
        Host.waitForState(6);
    }

    @Test
    public void f_item41OpensTheMessageBox() {
        Host.select(41);
        Host.waitForState(26);
        Host.press(Host.FIRE);
        Host.waitForState(6);
    }

    @Test
    public void g_exitAsksAndNoKeepsTheMenu() {
        Host.select(52);
        Host.waitFor("the prompt", () -> (Boolean) Host.field("active"));
        // Both fields are set on the event thread so no frame runs between the two writes; the two
        // frames of press(-100) then draw the prompt.
        GameCanvas.display.callSerially(() -> {
            Host.set("messageText", "EXIT-");
            Host.set("needsRedraw", true);
        });
        Host.press(-100);
        // needsRedraw back to false shows a frame drew the text ending in a hyphen through to its
        // end.
        assertEquals("a text ending in a hyphen is drawn", Boolean.FALSE, Host.field("needsRedraw"));
        // No closes the prompt and leaves state 6; the second time, yes ends the program and
        // GameCanvas.running turns false.
        Host.answer(false);
        Host.waitFor("the prompt to close", () -> !(Boolean) Host.field("active"));
        assertEquals(6, GameScreen.stateId);
        Host.select(52);
        Host.answer(true);
        Host.waitFor("the program to end", () -> !GameCanvas.running);
        assertFalse(GameCanvas.running);
    }
}
