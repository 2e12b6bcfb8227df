/*
 * Lets the flows drive an activity through seven abstract methods: read an input field, get and
 * set the screen state, exit, show a screen, error or popup, and close a wait dialog. Every
 * default method only forwards to one of these, so an implementation supplies the seven and all
 * the other names follow. show sorts a Screen onto showScreen, showPopup or showError by its
 * runtime type.
 */
package unnamed;

/**
 * The activity as the flows see it. The default methods are the other names the flows use.
 */
public interface ActivityHost {
    String getInputValue(int fieldId);

    int getScreenState();

    void setScreenState(int screenState);

    void exit();

    void showScreen(ScreenModel screen);

    void showError(ErrorEvent event);

    void showPopup(PopupMessage popup);

    /** Called when background work has finished: closes its wait dialog. */
    void dismissProgress();

    /** Shows a screen, popup or error event, whichever it is. */
    default void show(Screen screen) {
        // The types are checked in this order, and a Screen that is none of the three is ignored
        // without any call.
        if (screen instanceof ScreenModel) {
            showScreen((ScreenModel) screen);
        } else if (screen instanceof PopupMessage) {
            showPopup((PopupMessage) screen);
        } else if (screen instanceof ErrorEvent) {
            showError((ErrorEvent) screen);
        }
    }

    /**
     * Only calls whose argument is typed as Screen come here, and show then sorts them by runtime
     * type.
     */
    default void showScreen(Screen screen) {
        show(screen);
    }

    default void setScreen(Screen screen) {
        show(screen);
    }

    default void showEvent(ErrorEvent event) {
        showError(event);
    }

    default void postEvent(ErrorEvent event) {
        showError(event);
    }

    default String getInput(int fieldId) {
        return getInputValue(fieldId);
    }

    default String getField(int fieldId) {
        return getInputValue(fieldId);
    }

    default String readInput(int fieldId) {
        return getInputValue(fieldId);
    }

    default int getState() {
        return getScreenState();
    }

    default int getCurrentScreen() {
        return getScreenState();
    }

    default int getScreenId() {
        return getScreenState();
    }

    default void setState(int screenState) {
        setScreenState(screenState);
    }

    /** Leaves the app: back from the first screen, or back to the app that launched it. */
    default void goBack() {
        exit();
    }
}
