import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as the program runs, and presses keys on its
 * event thread the way the host delivers them.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Host() {
    }

    /** Starts the MIDlet with the record store in memory and waits for its screen to run frames. */
    static void start() {
        start("memory");
    }

    /** Starts the MIDlet with the record store in "memory" or in "file"s under user.home. */
    static void start(String rms) {
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", rms, "GloftINVD",
                "--propertiesjad", "src/main/jad/game.jad"});
        waitFor("the first frame", () -> GameCanvas.frameCount > 0);
    }

    /** Answers the sound prompt of the start with "no" and opens the main menu from the title. */
    static void toMainMenu() {
        waitForState(3);
        waitFor("the prompt", () -> (Boolean) field("active"));
        press(FIRE);
        waitForState(5);
        press(FIRE);
        waitForState(6);
    }

    /** Starts a new game from the main menu and waits for play (level 1, past its tutorial page). */
    static void newGame() {
        toMainMenu();
        select(104);
        play();
    }

    /** Waits for play, closing the tutorial popup of the wave on the way. */
    static void play() {
        waitFor("play", () -> {
            if (GameScreen.stateId == 19) {
                press(FIRE);
            }
            return GameScreen.stateId == 15 && Level.started && (Integer) field("queuedState") == -1;
        });
    }

    /** Saves and quits from the pause menu, then continues from the main menu. */
    static void saveAndContinue() {
        press(RIGHT_SOFT);
        waitForState(12);
        select(38);
        answer(true);
        answer(true);
        waitForState(6);
        select(103);
        play();
    }

    /** The tower standing on a cell, or null. */
    static Unit towerAt(int cell) {
        for (int i = 0; i < GameScreen.entityCount; i++) {
            Unit u = GameScreen.activeEntities[i];
            if (u != null && u.isTower() && !u.isRemoved() && u.cellIndex() == cell) {
                return u;
            }
        }
        return null;
    }

    /** Does the towers' work: every enemy on the map is shot down, then a frame runs. */
    static void shootDown() {
        GameCanvas.display.callSerially(() -> {
            for (int i = 0; i < GameScreen.liveEnemyCount; i++) {
                GameScreen.liveEnemies[i].hurt(10000);
            }
        });
        press(-100);
    }

    /** Types keys by their characters. */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** The id of the highlighted entry of the current list. */
    static int item() {
        return ((int[]) field("menuItems"))[(Integer) field("cursorIndex")] & 0xfffffff;
    }

    /** Moves down the current list to the entry with this id and selects it. */
    static void select(int id) {
        for (int i = 0; i < 12 && item() != id; i++) {
            press(DOWN);
        }
        assertEquals("list entry", id, item());
        press(FIRE);
    }

    /** Answers the open yes/no prompt. */
    static void answer(boolean yes) {
        waitFor("the prompt", () -> (Boolean) field("active"));
        if ((Integer) field("currentChoice") != (yes ? 1 : 0)) {
            press(UP);
        }
        press(FIRE);
    }

    /** Presses and releases a key, then lets two frames run so the action is taken. */
    static void press(int code) {
        int frame = GameCanvas.frameCount;
        GameCanvas canvas = GameCanvas.canvas;
        GameCanvas.display.callSerially(() -> canvas.keyPressed(code));
        waitFor("the key to be taken", () -> GameCanvas.frameCount >= frame + 2 || !GameCanvas.running);
    }

    /** Waits for a state of handleMessage, and for the frame that entered it to end. */
    static void waitForState(int state) {
        waitFor("state " + state, () -> GameScreen.stateId == state);
        int frame = GameCanvas.frameCount;
        waitFor("the next frame", () -> GameCanvas.frameCount > frame || !GameCanvas.running);
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.stateId + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sets a static field of GameScreen. */
    static void set(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of GameScreen (of the running screen for the few instance fields). */
    static Object field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(GameCanvas.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
