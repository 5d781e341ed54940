import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game screen on the first start and shows it; pausing and resuming the
 * MIDlet pause and resume the screen.
 */
public class GloftINVD extends MIDlet {
    public static Display display;
    public static GloftINVD instance;
    GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            instance = this;
            display = Display.getDisplay(this);
            screen = new GameScreen(instance, display);
            display.setCurrent(screen);
        } else {
            screen.showNotify();
        }
    }

    protected void pauseApp() {
        screen.start();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        TileLayers.stopChannel(0);
    }
}
