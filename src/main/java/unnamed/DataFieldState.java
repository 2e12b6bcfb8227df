/*
 * Carries the length limits and the checked flag of one data field. The lengths start at 0 and -1
 * and the setters accept any value, while checked can only change from false to true.
 */
package unnamed;

public final class DataFieldState {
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

    public final boolean isChecked() {
        return checked;
    }

    // Always marks as checked; the argument is ignored
    public final void markChecked(boolean value) {
        checked = true;
    }

    private int minLength;
    private int maxLength;
    private boolean checked;


    public DataFieldState() {
        minLength = 0;
        maxLength = -1;
        checked = false;
    }
}
