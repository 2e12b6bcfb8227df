package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Utility class to generate device fingerprints
 * from the Android ID, the telephony device ID and an optional salt.
 */
public class DeviceFingerprint {

    /** Log tag. */
    private static final String TAG = DeviceFingerprint.class.getSimpleName();

    /**
     * Creates a unique device fingerprint using device-specific attributes.
     * 
     * @param salt Additional string to customize the fingerprint
     * @param context Application context for accessing system services
     * @return A hexadecimal string representing the device fingerprint
     * @throws FingerprintException If device fingerprint generation fails
     */
    public static String createDeviceFingerprint(final String salt, final Context context) throws FingerprintException {
        // A thin public entry point; all checks and error mapping are in buildFingerprint.
        return buildFingerprint(salt, context);
    }

    /**
     * Generates the device fingerprint by combining multiple device identifiers.
     * 
     * @param salt Optional string to customize the fingerprint
     * @param context Application context for accessing system services
     * @return A hexadecimal string of the generated fingerprint
     * @throws FingerprintException If device fingerprint generation fails
     */
    private static String buildFingerprint(final String salt, final Context context) throws FingerprintException {
        try {
            // A null context is rejected before any identifier is read, with code -4401.
            if (context == null) {
                throw new FingerprintException(-4401);
            }

            // Settings.Secure.getString can return null; StringBuilder then appends the text
            // "null" rather than failing.
            final String androidId = getAndroidId(context);
            // getDeviceId can throw SecurityException without phone-state permission, which is
            // mapped to -4402 below.
            final String deviceId = getDeviceId(context);

            // Build the device fingerprint
            final StringBuilder fingerprintBuilder = new StringBuilder();
            // The parts are joined with no separator, so "ab"+"cd" and "a"+"bcd" hash the same
            // input.
            fingerprintBuilder.append(androidId);
            fingerprintBuilder.append(deviceId);
            // A null salt is left out rather than appended as the text "null".
            if (salt != null) {
                fingerprintBuilder.append(salt);
            }

            // Hash the fingerprint for uniqueness
            final CryptoResult hashResult = ActivationUtils.computeDigest((byte) 3, 
                    fingerprintBuilder.toString().getBytes("UTF-8")
            );
            // Any nonzero result code from the hash is treated as failure and mapped to -4400.
            if (hashResult.getResultCode() != 0) {
                throw new FingerprintException(-4400, 
                    new Throwable("Failed to generate fingerprint hash")
                );
            }

            // Convert hash to hexadecimal and return
            return ActivationUtils.bytesToHex(hashResult.getData());

        } catch (final FingerprintException fe) {
            // Rethrown as is, so -4401 and -4400 from inside the try are not wrapped again by the
            // generic catch below.
            throw fe;
        } catch (final SecurityException e) {
            // Must come before the catch for Exception, or permission failures would be reported
            // as -4400.
            throw new FingerprintException(-4402);
        } catch (final Exception e) {
            // Anything else, including NullPointerException from a missing service, becomes -4400
            // with the original as the cause.
            throw new FingerprintException(-4400, e);
        }
    }

    /**
     * Retrieves the Android ID of the device.
     * 
     * @param context Application context
     * @return Android ID as a string
     */
    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(
            context.getContentResolver(), 
            Settings.Secure.ANDROID_ID
        );
    }

    /**
     * Retrieves the device ID of the device (Requires READ_PHONE_STATE permission on some devices).
     * 
     * @param context Application context
     * @return Device ID
     */
    private static String getDeviceId(Context context) {
        // A null service here causes NullPointerException, which buildFingerprint reports as
        // -4400.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getDeviceId();
    }
    
}
