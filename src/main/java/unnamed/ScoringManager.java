package unnamed;

/**
 * Shared instance is set by a subclass; getInstance throws until then.
 */
public abstract class ScoringManager {

    protected static ScoringManager instance;

    public static ScoringManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractScoringManager not initialized");
        }
        return instance;
    }

    public abstract String getName();

}
