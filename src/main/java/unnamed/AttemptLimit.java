package unnamed;

/**
 * Starts at 2. setLimit stores any value without bounds checks.
 */
public final class AttemptLimit {
    /* Methods */

    public final int getLimit() {
        return limit;
    }

    public final void setLimit(int value) {
        limit = value;
    }
    
    /* Fields */

    private int limit = 2;
}
