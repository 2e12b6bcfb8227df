/*
 * Supplies the two key parts that the AbstractKeyManager base asks its subclass for, and registers
 * itself as that base's shared instance. The primary part is the application's identity prefix
 * followed by its suffix. The secondary part is a device fingerprint built from a fixed hex seed
 * and the app context.
 */
package unnamed;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

public final class AppIdentityProvider extends AbstractKeyManager {
    /**
     * Initializes the shared instance.
     */
    public static void initialize() {
        instance = new AppIdentityProvider();
    }

    @Override
    protected final String getPrimaryKeyPart() {
        final StringBuffer identityBuffer = new StringBuffer();

        identityBuffer.append(DPMobileApplication.getIdentityPrefix());
        identityBuffer.append(DPMobileApplication.getIdentitySuffix());

        return identityBuffer.toString();
    }

    @Override
    protected final String getSecondaryKeyPart() throws FingerprintException {
        // A FingerprintException raised while building the fingerprint reaches the caller
        // unchanged.
        return DeviceFingerprint.createDeviceFingerprint("3EBDEF66F889366F390537E3F64F06CFAC2DCE407528A70CFD91A79FEA663EFCDB6CCDE2F43AF27113619C7F3107FC4B6DBDAE373AE120ECB52D5203599053D8", DPMobileApplication.getAppContext());
    }
}
