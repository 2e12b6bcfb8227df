package unnamed;

/**
 * ThresholdFlag pairs a threshold and an option flag.
 */
public final class ThresholdFlag {

    /**
     * ThresholdFlag method.
     *
     * @param flagIndicator    On/off flag.
     * @param value    Treshold value.
     */
    public ThresholdFlag(final boolean flagIndicator, final float value) {
        // There are no setters, so both values are fixed once constructed; the threshold is not
        // range-checked, and NaN is accepted.
        enabled = flagIndicator;
        threshold = value;
    }

    /**
     * Enabled method.
     *
     * @return On/off flag.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Threshold method.
     *
     * @return Treshold value.
     */
    public float getThreshold() {
        return threshold;
    }
    
    /** On/off flag. */
    private boolean enabled;

    /** The treshold value. */
    private float threshold;

}
