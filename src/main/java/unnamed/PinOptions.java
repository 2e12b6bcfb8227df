package unnamed;

/**
 * Length bounds start at 0 and 2, and all flags start false. The setters accept any values, and
 * nothing here enforces minLength <= maxLength. The HttpRequest has no setter.
 */
public final class PinOptions {
    public final HttpRequest getDataSpec() {
        return dataSpec;
    }

    public final int getMinLength() {
        return minLength;
    }

    public final void setMinLength(int value) {
        minLength = value;
    }

    public final int getMaxLength() {
        return maxLength;
    }

    public final void setMaxLength(int value) {
        maxLength = value;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final void setHidden(boolean value) {
        hidden = value;
    }

    public final boolean isMasked() {
        return masked;
    }

    public final void setMasked(boolean value) {
        masked = value;
    }

    public final boolean isNumeric() {
        return numeric;
    }

    public final void setNumeric(boolean value) {
        numeric = value;
    }

    private boolean hidden;
    private boolean masked;
    private boolean numeric;
    private int minLength;
    private int maxLength;
    private HttpRequest dataSpec;

    public PinOptions() {
        hidden = false;
        masked = false;
        numeric = false;
        minLength = 0;
        maxLength = 2;
        dataSpec = new HttpRequest();
    }
}
