/*
 * Reports the Android release string from Build.VERSION.RELEASE as the OS name, and registers
 * itself as the shared instance.
 */
package unnamed;

import android.os.Build;

public final class OsVersionProvider extends AbstractOsVersionProvider {
    /**
     * Initializes the shared instance.
     */
    public static void initialize() {
        instance = new OsVersionProvider();
    }

    @Override
    public final String getName() {
        return Build.VERSION.RELEASE;
    }
}
