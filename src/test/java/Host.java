import java.lang.reflect.Field;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as the program runs, and presses keys on its
 * event thread the way the host delivers them.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Host() {
    }

    /** Starts the MIDlet and waits for its screen to run frames. */
    static void start() {
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GloftINVD", "--propertiesjad", "src/main/jad/game.jad"});
        waitFor("the first frame", () -> GameCanvas.frameCount > 0);
    }

    /** Presses and releases a key, then lets two frames run so the action is taken. */
    static void press(int keyCode) {
        int frame = GameCanvas.frameCount;
        GameCanvas canvas = GameCanvas.canvas;
        GameCanvas.display.callSerially(() -> canvas.keyPressed(keyCode));
        waitFor("the key to be taken", () -> GameCanvas.frameCount >= frame + 2);
    }

    /** Waits for a state of handleMessage. */
    static void waitForState(int state) {
        waitFor("state " + state, () -> GameScreen.level == state);
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.level + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Reads a static field of GameScreen. */
    static Object field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
