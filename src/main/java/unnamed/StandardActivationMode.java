/*
 * Pairs the ActivationState named "Standard Activation" with a StandardActivation made in the
 * constructor and never replaced, so every getData call shares one instance.
 */
package unnamed;

/**
 * Wraps one StandardActivation, created with this object. getData returns that same instance every
 * time.
 */
public final class StandardActivationMode extends ActivationState {
    public StandardActivationMode() {
        super("Standard Activation");
        data = new StandardActivation();
    }

    public final StandardActivation getData() {
        return data;
    }

    /** True when the entry has a PostActivation step. */
    public final boolean isPrimary() {
        return isCompleted();
    }

    private StandardActivation data;
}
