package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every configured page and section: its title, backgrounds, menu item, free texts and
 * the items registered by id (labels, fields with their hints, errors, buttons, output views and
 * colours), kept in registration order. A configuration View registers items again under the same
 * ids, which replaces the defaults. A lookup that finds no item under the id asks the section it
 * is attached to, then the status page it is bound to, and gives null when none has it.
 */
public class ActivationSection {
    private static final int LABELS = 0;
    private static final int FIELDS = 1;
    private static final int ERRORS = 2;
    private static final int BUTTONS = 3;
    private static final int VIEWS = 4;

    private String title;
    private String background;
    private String backgroundLandscape;
    private final ActionItem menuItem;
    private final TextValueList texts = new TextValueList();
    private final Map[] items = { new LinkedHashMap(), new LinkedHashMap(), new LinkedHashMap(),
            new LinkedHashMap(), new LinkedHashMap() };
    private final Map hints = new LinkedHashMap();
    private final Map colors = new LinkedHashMap();
    private ActivationSection parent;
    private ActivationSection status;

    public ActivationSection() {
        this(null, null);
    }

    public ActivationSection(String title) {
        this(title, null);
    }

    public ActivationSection(String title, String menuTitle) {
        this.title = title;
        this.menuItem = new ActionItem(menuTitle);
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String value) {
        title = value;
    }

    public final String getBackground() {
        return background;
    }

    public final void setBackground(String value) {
        background = value;
    }

    public final String getBackgroundLandscape() {
        return backgroundLandscape;
    }

    public final void setBackgroundLandscape(String value) {
        backgroundLandscape = value;
    }

    public ActionItem getMenuItem() {
        return menuItem;
    }

    public final TextValueList getTexts() {
        return texts;
    }

    /** Lookups that miss here continue in the given section. */
    public final void attachTo(ActivationSection section) {
        parent = section;
    }

    /** Lookups that miss here and in the parent end in the status page. */
    public final void bind(ActivationSection statusPage) {
        status = statusPage;
    }

    public final void addLabel(String id, String text) {
        items[LABELS].put(id, new TextValue(text));
    }

    public final void addField(String id, String name, String hint) {
        items[FIELDS].put(id, new TextValue(name));
        hints.put(id, new TextValue(hint));
    }

    public final void addError(String id, String text) {
        items[ERRORS].put(id, new TextValue(text));
    }

    public final void addButton(String id, String text) {
        items[BUTTONS].put(id, new TextValue(text));
    }

    /** Registers an output view; its text is filled in when the screen is shown. */
    public final void addView(String id) {
        items[VIEWS].put(id, new TextValue(null));
    }

    public final void addColor(String id, TextStyle style) {
        colors.put(id, style);
    }

    private TextValue find(int kind, String id) {
        TextValue item = (TextValue) items[kind].get(id);

        if (item == null && parent != null)
            item = parent.find(kind, id);

        if (item == null && status != null)
            item = status.find(kind, id);

        return item;
    }

    public final TextValue getLabel(String id) {
        return find(LABELS, id);
    }

    public final TextValue getMessage(String id) {
        return find(LABELS, id);
    }

    public final TextValue getField(String id) {
        return find(FIELDS, id);
    }

    public final TextValue getHint(String id) {
        TextValue hint = (TextValue) hints.get(id);
        return hint != null || parent == null ? hint : parent.getHint(id);
    }

    public final TextValue getError(String id) {
        return find(ERRORS, id);
    }

    public final TextValue getText(String id) {
        return getError(id);
    }

    public final TextValue getButton(String id) {
        return find(BUTTONS, id);
    }

    public final TextValue getDynamic(String id) {
        return find(VIEWS, id);
    }
}
