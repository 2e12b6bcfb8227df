/*
 * A single-method callback interface; implementers react in onShake.
 */
package unnamed;

/**
 * Told by ShakeDetector when the device has been shaken.
 */
public interface ShakeCallback {
    void onShake();
}
