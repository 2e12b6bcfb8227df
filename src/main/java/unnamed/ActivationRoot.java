package unnamed;

import android.app.Activity;
import android.net.Uri;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level holder whose activations list mixes entry kinds. The getters below pick entries out by
 * runtime type rather than keeping separate lists.
 */
public final class ActivationRoot extends ActivationSection {
    public ActivationRoot() {
        super("Activation");
        activations = new ArrayList();
        selected = false;
        visible = false;
        enabled = false;
        label = null;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String value) {
        label = value;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean value) {
        selected = value;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean value) {
        visible = value;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Returns the internal list itself, so whatever callers add through it is what the filtering
     * getters below see.
     */
    public final List getItems() {
        return activations;
    }

    /**
     * Each filtering getter builds a new list on every call and keeps the original order. An empty
     * source gives an empty list, never null. MultiDeviceActivation and StandardActivationMode both
     * extend ActivationState, so both also show up here.
     */
    public final List getActivationEntries() {
        ArrayList entries = new ArrayList();

        for (Object o : activations) {
            if (o instanceof ActivationState) {
                entries.add((ActivationState) o);
            }
        }

        return entries;
    }

    public final List getMultiDeviceActivations() {
        ArrayList entries = new ArrayList();

        for (Object o : activations) {
            if (o instanceof MultiDeviceActivation)
                entries.add((MultiDeviceActivation) o);
        }

        return entries;
    }

    public final List getScanActivations() {
        ArrayList entries = new ArrayList();

        for (Object o : activations) {
            if (o instanceof HelpPage)
                entries.add((HelpPage) o);
        }

        return entries;
    }

    public final List getOnlineActivations() {
        ArrayList entries = new ArrayList();

        for (Object o : activations) {
            if (o instanceof EmptyPage)
                entries.add((EmptyPage) o);
        }

        return entries;
    }

    /**
     * True when at least one element is a StandardActivationMode, false for an empty list.
     */
    public final boolean hasStandardActivation() {
        ArrayList entries = new ArrayList();

        for (Object o : activations) {
            if (o instanceof StandardActivationMode)
                entries.add((StandardActivationMode) o);
        }

        return !entries.isEmpty();
    }

    /** The static vector (hex). */
    public final String getValue() {
        return getLabel();
    }

    /**
     * True unless the link the app was opened with names one of the activation entries: an app
     * without an instance is sent to its activation screen by any other link.
     */
    public final boolean isActivationRequired() {
        Activity activity = DPMobileApplication.getCurrentActivity();
        Uri link = activity == null ? null : activity.getIntent().getData();
        for (Object entry : getActivationEntries()) {
            if (link != null && ((ActivationState) entry).getName().equalsIgnoreCase(link.getHost()))
                return false;
        }
        return true;
    }

    private List activations;
    private boolean selected;
    private boolean visible;
    private boolean enabled;
    private String label;
}
