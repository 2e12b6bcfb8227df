/*
 * A BiometricManager subclass whose initialize call installs a new instance of itself as the
 * shared instance.
 */
package unnamed;

public final class AppBiometricManager extends BiometricManager {
    /**
     * Initializes the shared instance.
     */
    public static void initialize() {
        // Each call replaces any earlier shared instance.
        instance = new AppBiometricManager();
    }
}
