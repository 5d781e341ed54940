/**
 * Vertical band of the on/off lists: lists are centred at PANEL_Y + PANEL_HEIGHT / 2.
 */
public interface Updatable {
    int PANEL_Y = 40;
    int PANEL_HEIGHT = 160;
    int itemY = PANEL_Y;
    int listWidth = PANEL_HEIGHT;
}
