/**
 * Size of the one 320 x 240 landscape screen, under every name the game's code uses for it.
 */
public interface Screen {
    int WIDTH = 320;
    int HEIGHT = 240;
    int SCREEN_WIDTH = WIDTH;
    int SCREEN_HEIGHT = HEIGHT;
    int screenWidth = WIDTH;
    int screenHeight = HEIGHT;
    /** Right and bottom edges, where the soft-key labels sit. */
    int x1 = WIDTH;
    int y1 = HEIGHT;
    /** Size of the map viewport; the map fills the whole screen. */
    int VIEW_WIDTH = WIDTH;
    int VIEW_HEIGHT = HEIGHT;
    int HUD_WIDTH = WIDTH;
    /** Centre of the screen, where play messages are drawn. */
    int MESSAGE_X = WIDTH / 2;
    int MESSAGE_Y = HEIGHT / 2;
}
