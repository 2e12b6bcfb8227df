/*
 * Keeps the list of applications of the Applications section together with a current and a
 * previous selection position. Both positions start at -1, and the setters store any int without
 * checking it against the list size.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ApplicationsSection extends ActivationSection {
    public ApplicationsSection() {
        super("Applications");
        selectedIndex = -1;
        previousIndex = -1;
        applications = new ArrayList();
    }

    /**
     * Returns the list itself, not a copy, so callers add and remove applications through it.
     */
    public final List getApplications() {
        return applications;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String value) {
        name = value;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setSelectedIndex(int value) {
        selectedIndex = value;
    }

    public final int getPreviousIndex() {
        return previousIndex;
    }

    public final void setPreviousIndex(int value) {
        previousIndex = value;
    }
    
    private String name;
    private int selectedIndex;
    private int previousIndex;
    private List applications;
}
