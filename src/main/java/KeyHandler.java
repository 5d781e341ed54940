/**
 * Marks the game screen as the receiver of key input; it carries no members.
 */
public interface KeyHandler {
}
