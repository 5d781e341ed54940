/**
 * Positions of the yes/no prompt, the loading message and the in-play build bar.
 */
public interface Updatable2 {
    /** Text of the upper and lower prompt answers, on the frames drawn at 2/5 and 3/5 of the height. */
    int CHOICE_Y1 = Screen.HEIGHT * 2 / 5;
    int CHOICE_Y2 = Screen.HEIGHT * 3 / 5;
    int LOADING_Y = Screen.HEIGHT / 2;
    /** Build-bar icons; their costs are drawn at ICON_Y + 17. */
    int ICON_Y = 200;
    /** Name of the selected build option, above the bar. */
    int LABEL_Y = 175;
    /** Bottom of the difficulty caption on the level board. */
    int skillCaptionY = 192;
    /** Wrapping width of status and prompt texts. */
    int menuWidth = 260;
}
