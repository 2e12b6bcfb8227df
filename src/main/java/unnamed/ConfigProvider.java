package unnamed;

public final class ConfigProvider extends BiometricManager {
    /**
     * Initializes the shared instance.
     */
    public static void initialize() {
        // Each call replaces any earlier shared instance.
        instance = new ConfigProvider();
    }
}
