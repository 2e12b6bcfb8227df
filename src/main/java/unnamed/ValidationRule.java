package unnamed;

/**
 * Defaults are code type 2, centered true, pattern null and checked false. Only markChecked
 * touches checked, and nothing here resets it.
 */
public final class ValidationRule {
    public final int getCodeType() {
        return codeType;
    }

    public final void setCodeType(int value) {
        codeType = value;
    }

    public final String getPattern() {
        return pattern;
    }

    public final void setPattern(String value) {
        pattern = value;
    }

    public final boolean isCentered() {
        return centered;
    }

    public final void setCentered(boolean value) {
        centered = value;
    }

    public final boolean isChecked() {
        return checked;
    }

    // Always marks as checked; the argument is ignored
    public final void markChecked(boolean value) {
        checked = true;
    }

    private int codeType = 2;
    private String pattern;
    private boolean centered = true;
    private boolean checked;
}
