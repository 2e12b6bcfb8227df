/*
 * Callers reach the provider only through the static getInstance, which checks the protected field
 * on every call. getName is the one operation a subclass must supply.
 */
package unnamed;

/**
 * Shared instance is set by a subclass; getInstance throws until then.
 */
public abstract class AbstractOsVersionProvider {

    protected static AbstractOsVersionProvider instance;

    public static AbstractOsVersionProvider getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractScoringManager not initialized");
        }
        return instance;
    }

    public abstract String getName();

}
