import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The way a player starts the game: logo, loading, the sound prompt, the title and the main menu.
 */
public class StartTest {

    @BeforeClass
    public static void startMidlet() {
        Host.start();
    }

    @Test
    public void startAnswersTheSoundPromptAndReachesTheMainMenu() {
        // Logo, then the loading screen, then the sound prompt (text 12) with "no" preselected.
        Host.waitForState(3);
        Host.waitFor("the prompt", () -> (Boolean) Host.field("active"));
        assertEquals(12, Host.field("promptId"));
        assertEquals(0, Host.field("currentChoice"));
        assertTrue("every text was loaded", GameCanvas.textFor(12).length() > 0);

        Host.press(Host.UP);
        assertEquals("up moves to the other answer", 1, Host.field("currentChoice"));
        Host.press(Host.FIRE);
        Host.waitForState(5);
        assertEquals("yes turns the sound on", Boolean.TRUE, Host.field("soundOn"));
        byte[] record = GameCanvas.loadRecord("Invaders");
        assertEquals("the answer is saved", 1, record[0]);
        assertTrue("the sounds are read from their pack", Panel.isLoaded(0));
        Host.waitFor("the title music to be played", () -> (Integer) Host.field("committedSound") == 0);
        assertTrue(record.length >= SaveLayout.MIN_SIZE);

        // Title to main menu on Enter: new game, play, more, the item-41 entry, exit.
        Host.press(Host.FIRE);
        Host.waitForState(6);
        int[] items = (int[]) Host.field("menuItems");
        int count = (Integer) Host.field("itemCount");
        int[] shown = new int[count];
        for (int i = 0; i < count; i++) {
            shown[i] = items[i] & 0xfffffff;
        }
        assertArrayEquals(new int[]{104, 39, 47, 41, 52}, shown);
        assertEquals("New game", GameCanvas.textFor(104));
    }
}
