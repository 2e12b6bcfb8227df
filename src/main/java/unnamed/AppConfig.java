/*
 * Reads conf/app.properties from the app's assets on the first get and answers every later get
 * from that cached Properties object.
 */
package unnamed;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's own settings (splash screen image and colour), read once from the asset
 * conf/app.properties.
 */
public final class AppConfig {
    /**
     * Stays null until a read succeeds, so a failed read is tried again on the next get.
     */
    private static Properties settings;

    private AppConfig() {
    }

    /**
     * @return the value of key, or null when it is not set
     */
    public static synchronized String get(String key) throws ApiException {
        if (settings == null) {
            Properties loaded = new Properties();
            try {
                InputStream in = DPMobileApplication.getAssetManager().open("conf/app.properties");
                try {
                    loaded.load(in);
                } finally {
                    // Closes the stream even when load throws, and that IOException then becomes
                    // an ApiException.
                    in.close();
                }
            } catch (IOException e) {
                throw new ApiException("Unable to read the app settings.", e);
            }
            settings = loaded;
        }
        return settings.getProperty(key);
    }
}
