/*
 * Pairs a command id with its ActionItem, colours and menu flag, fixed at construction. The
 * ActionItem and colour objects are shared rather than copied, and ActionItem is mutable, so later
 * changes to it show through this entry.
 */
package unnamed;

/**
 * A configured action (text, icon and style in the ActionItem) with its command. A menu entry goes
 * to the options menu, any other becomes an ActionButton.
 */
public final class ActionEntry implements ConfigSource {
    private int commandId;
    private ActionItem actionItem;
    private boolean menuItem;
    private AccentColor accentColor;
    private RgbColor color;

    /**
     * @param accentColor button fill (its shade is the alpha)
     * @param color button border
     */
    public ActionEntry(int commandId, ActionItem actionItem, boolean menuItem, AccentColor accentColor, RgbColor color) {
        this.commandId = commandId;
        this.actionItem = actionItem;
        this.menuItem = menuItem;
        this.accentColor = accentColor;
        this.color = color;
    }

    public final int getCommandId() {
        return commandId;
    }

    public final ActionItem getActionItem() {
        return actionItem;
    }

    public final boolean isMenuItem() {
        return menuItem;
    }

    public final AccentColor getAccentColor() {
        return accentColor;
    }

    public final RgbColor getColor() {
        return color;
    }
}
