/**
 * Layout of the menu screens: page arrows, headers, the difficulty rows and the level-board ticker.
 */
public interface MenuLayout {
    int leftX = 25;
    int rightX = 295;
    int labelY = 110;
    int menuY = 20;
    int rowY = 90;
    int hintY = 215;
    /** Top (a y, despite its name) of the ticker bar under the level board. */
    int tickerY = 196;
}
