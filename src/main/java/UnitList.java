/**
 * Layout of the loading screen (progress bar and unit tip card), the main menu and the title prompt.
 */
public interface UnitList {
    int BAR_X = 60;
    int BAR_Y = 200;
    int BAR_WIDTH = 200;
    int PREVIEW_X = 60;
    int PREVIEW_Y = 75;
    int PREVIEW_X_WIDE = 160;
    int PREVIEW_Y_WIDE = 60;
    int TITLE_X = 200;
    int TITLE_Y = 20;
    int TEXT_WIDTH = 300;
    int TEXT_Y = 125;
    int TITLE_X_WIDE = 160;
    int TITLE_Y_WIDE = 75;
    int TEXT_WIDTH_WIDE = 280;
    int TEXT_Y_WIDE = 100;
    /** Centre of the main-menu list. */
    int MENU_Y = 135;
    /** Blinking "press a key" prompt on the title. */
    int PROMPT_Y = 190;
}
