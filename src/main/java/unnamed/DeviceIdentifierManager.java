/*
 * Keeps one app-wide instance, assigned by a subclass, that computes the device identifier from
 * the subclass's seed and the app context and remembers the last result.
 */
package unnamed;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

/**
 * The device identifier sent to the servers: a fingerprint of the device salted with the
 * subclass's seed, so it differs from the storage key.
 */
public abstract class DeviceIdentifierManager {
    protected static DeviceIdentifierManager instance;

    private String deviceId;

    protected abstract String getIdentifierSeed();

    /**
     * Throws until a subclass has assigned instance.
     */
    public static DeviceIdentifierManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DeviceIdentifierManager not initialized");
        }
        return instance;
    }

    public final String computeDeviceId() throws FingerprintException {
        // Each call recomputes and overwrites the kept identifier. If the fingerprint throws, the
        // previous value stays.
        deviceId = DeviceFingerprint.createDeviceFingerprint(getIdentifierSeed(), DPMobileApplication.getAppContext());
        return deviceId;
    }

    /** The identifier from the last computeDeviceId, or null before it. */
    public final String getDeviceId() {
        return deviceId;
    }
}
