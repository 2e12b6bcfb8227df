package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * selectedIndex and previousIndex start at -1, which is no list position, so 0 means the first
 * application. The setters do not check against the list size. getApplications returns the
 * internal list.
 */
public final class ApplicationsSection extends ActivationSection {
    /* Methods */

    public ApplicationsSection() {
        super("Applications");
        selectedIndex = -1;
        previousIndex = -1;
        applications = new ArrayList();
    }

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
    
    // Other names callers use: the launchAtStartup action name, the list, and the index of the
    // secure channel action (-1 when the configuration has none).

    public final String getSelectedName() {
        return getName();
    }

    public final List getProfiles() {
        return getApplications();
    }

    public final List getMap() {
        return getApplications();
    }

    public final int getKeyIndex() {
        return getPreviousIndex();
    }

    public final int getCurrentKey() {
        return getPreviousIndex();
    }

    /* Fields */

    private String name;
    private int selectedIndex;
    private int previousIndex;
    private List applications;
}
