/*
 * Pairs a command code with a label, both fixed at construction. The hidden flag starts false and
 * is the only part that setHidden can change afterwards.
 */
package unnamed;

/**
 * A button of a screen's bottom row (or the EULA's Accept/Decline): its command goes to
 * handleNavigation.
 */
public final class ScreenButton {
    private int command;
    private TextValue label;
    private boolean hidden;

    public ScreenButton(int command, TextValue label) {
        this.command = command;
        this.label = label;
    }

    public final int getCommand() {
        return command;
    }

    public final TextValue getLabel() {
        return label;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final void setHidden(boolean value) {
        hidden = value;
    }
}
