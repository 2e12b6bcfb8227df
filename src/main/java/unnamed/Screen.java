package unnamed;

/**
 * Anything the activity can show: a ScreenModel, a PopupMessage or an ErrorEvent.
 */
public interface Screen {
}
