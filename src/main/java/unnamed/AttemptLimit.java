package unnamed;

/**
 * Starts at 2. setLimit stores any value without bounds checks.
 */
public final class AttemptLimit {
    public final int getLimit() {
        return limit;
    }

    public final void setLimit(int value) {
        limit = value;
    }
    
    private int limit = 2;
}
