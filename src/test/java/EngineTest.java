/*
 * Checks the engine pieces the game start relies on: key-to-action mapping, reading entries from a
 * resource pack, text formatting, and saving and loading records by name. Host.start runs once
 * before every test, and the tests then call static GameCanvas methods and the GameCanvas.canvas
 * instance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine rules the start rests on: key mapping, pack reading, text and records.
 */
public class EngineTest {

    @BeforeClass
    public static void startMidlet() {
        Host.start();
    }

    @Test
    public void keysBecomeGameActions() {
        GameCanvas canvas = GameCanvas.canvas;
        assertEquals(1, canvas.actionOf(Host.UP));
        assertEquals(2, canvas.actionOf(Host.DOWN));
        assertEquals(3, canvas.actionOf(Host.LEFT));
        assertEquals(4, canvas.actionOf(Host.RIGHT));
        assertEquals(5, canvas.actionOf(Host.FIRE));
        assertEquals(18, canvas.actionOf(Host.LEFT_SOFT));
        assertEquals(19, canvas.actionOf(Host.RIGHT_SOFT));
        // The mapKey table wins over the host's game actions for digits.
        assertEquals(8, canvas.actionOf('2'));
        // Digits and the star and hash keys go through the mapKey table, so '2' gives 8, not the
        // host's UP action.
        assertEquals(7, canvas.actionOf('1'));
        assertEquals(6, canvas.actionOf('0'));
        assertEquals(16, canvas.actionOf('*'));
        assertEquals(17, canvas.actionOf('#'));
        // A key with no mapping gives -1.
        assertEquals(-1, canvas.actionOf('x'));
    }

    @Test
    public void packEntriesAreReadByIndex() {
        GameCanvas.openPack("/9");
        byte[] sheet = GameCanvas.readPackEntry(1);
        assertEquals("records of 6 values", 6, sheet[0]);
        // An index past the last entry, or any index of a pack that failed to open, gives an empty
        // array, not an exception.
        assertEquals(0, GameCanvas.readPackEntry(99).length);
        GameCanvas.openPack("/missing");
        assertEquals(0, GameCanvas.readPackEntry(0).length);
        GameCanvas.closePack();
        // Bytes are read low first as a signed short: FE FF is 0xFFFE, which is -2, and 02 01 is 1
        // * 256 + 2 = 258.
        assertEquals(-2, GameCanvas.readShort(new byte[]{(byte) 0xFE, (byte) 0xFF}, 0));
        assertEquals(258, GameCanvas.readShort(new byte[]{2, 1}, 0));
    }

    @Test
    public void textsAreFormatted() {
        assertEquals("3 of 7", GameCanvas.formatText("%0 of %1", new String[]{"3", "7"}));
        // "%0" is replaced by argument 0; a "%" with no digit after it stays as written.
        assertEquals("100%", GameCanvas.formatText("100%", "x"));
        assertEquals("", GameCanvas.textFor(-1));
        assertEquals("", GameCanvas.textFor(100000));
    }

    @Test
    public void recordsReplaceTheFirstRecord() {
        // An unknown name gives null; a second save under one name replaces the first record.
        assertNull(GameCanvas.loadRecord("nothing here"));
        GameCanvas.saveRecord("test", new byte[]{1, 2});
        GameCanvas.saveRecord("test", new byte[]{3, 4, 5});
        assertArrayEquals(new byte[]{3, 4, 5}, GameCanvas.loadRecord("test"));
    }
}
