package unnamed;

/**
 * attempts starts at 0 and maxAttempts at 2. Neither setter checks range, and nothing here keeps
 * attempts at or below maxAttempts. The HttpRequest is fixed at construction and changed only
 * through the returned object.
 */
public final class SecurityOptions {
    public final boolean isBiometric() {
        return biometric;
    }

    public final void setBiometric(boolean value) {
        biometric = value;
    }

    public final boolean isOnline() {
        return online;
    }

    public final void setOnline(boolean value) {
        online = value;
    }

    public final boolean isConfirmed() {
        return confirmed;
    }

    public final void setConfirmed(boolean value) {
        confirmed = value;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public final int getAttempts() {
        return attempts;
    }

    public final void setAttempts(int value) {
        attempts = value;
    }

    public final int getMaxAttempts() {
        return maxAttempts;
    }

    public final void setMaxAttempts(int value) {
        maxAttempts = value;
    }

    public final HttpRequest getDataSpec() {
        return dataSpec;
    }

    private boolean biometric;
    private boolean online;
    private boolean confirmed;
    private boolean enabled;
    private int attempts;
    private int maxAttempts;
    private HttpRequest dataSpec;
    
    public SecurityOptions() {
        biometric = false;
        online = false;
        confirmed = false;
        enabled = false;
        attempts = 0;
        maxAttempts = 2;
        dataSpec = new HttpRequest();
    }
}
