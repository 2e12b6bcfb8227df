/*
 * Builds a popup as a list of PopupItem rows in the order addButton is called; the id and title
 * are fixed at construction.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A list dialog: a title and one row per button; a row click sends its value to handleAction.
 */
public class PopupMessage implements Screen {
    private String popupId;
    private String title;
    private List items = new ArrayList();

    public PopupMessage(String popupId, String title) {
        this.popupId = popupId;
        this.title = title;
    }

    /**
     * Duplicate labels or values are kept as separate rows; nothing is checked.
     */
    public final void addButton(String label, int value) {
        items.add(new PopupItem(label, value));
    }

    public final String getPopupId() {
        return popupId;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Returns the live list, so changes made through it alter the popup's rows.
     */
    public final List getItems() {
        return items;
    }
}
