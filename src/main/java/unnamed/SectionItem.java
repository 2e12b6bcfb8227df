/*
 * Holds a title label and an ordered list of RowItem rows appended by addRow. getRows returns that
 * same list, not a copy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled block of two-column rows.
 */
public final class SectionItem implements ConfigSource {
    private LabelItem title;
    private List rows = new ArrayList();

    public SectionItem(LabelItem title) {
        this.title = title;
    }

    public final LabelItem getTitle() {
        return title;
    }

    public final List getRows() {
        return rows;
    }

    public final void addRow(RowItem row) {
        rows.add(row);
    }
}
