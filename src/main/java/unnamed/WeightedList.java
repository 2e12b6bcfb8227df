package unnamed;

import java.util.Vector;

/**
 * WeightedList method.
 */
public final class WeightedList {

    /**
     * WeightedList method.
     *
     * @param list   The list.
     * @param weight The weight.
     */
    public WeightedList(final Vector list, final float weight) {
        // Keeps the caller's raw Vector reference; later changes to it are visible through
        // getItems. The weight is not range-checked.
        items = list;
        this.weight = weight;
    }

    /**
     * Items method.
     *
     * @return The list.
     */
    public Vector getItems() {
        // Returns the stored Vector itself, not a copy.
        return items;
    }

    /**
     * Weight method.
     *
     * @return The weight.
     */
    public float getWeight() {
        return weight;
    }

    /** The items. */
    private Vector items;

    /** The weight. */
    private float weight;

}
