package unnamed;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Serves profile files from the app assets: standard profiles from "xml", alternate profiles from
 * "xmldpplus".
 */
public final class DpPlusProfileSource extends FlowManager {

    @Override
    protected final List listAlternateNames() throws ApiException {
        return listDpPlusProfiles();
    }

    @Override
    protected final List listStandardNames() throws ApiException {
        return listProfiles();
    }

    /**
     * Initializes the shared instance.
     */
    public static void initialize() {
        instance = new DpPlusProfileSource();
    }

    @Override
    protected final InputStream openAlternateStream(final String name) throws ApiException {
        try {
            // The name is joined to the folder as given, so it should come from the alternate
            // listing.
            final String path = "xmldpplus/" + name;
            return DPMobileApplication.getAssetManager().open(path);
        } catch (final Exception e) {
            throw new ApiException("Unable to open the selected DP PLUS profile.", e);
        }
    }

    /**
     * Read dpPlus profiles in the asset directory.
     *
     * @return Profile file names.
     * @throws ApiException when unable to fetch the data.
     */
    private Vector listDpPlusProfiles() throws ApiException {
        try {
            // Asset I/O errors are rewrapped so callers see only ApiException.
            return DpPlusProfileSource.listXmlFiles("xmldpplus");
        } catch (final Exception e) {
            throw new ApiException("Unable to parse the DP PLUS profile list.", e);
        }
    }

    /**
     * Returns the language and, when set, the country.
     */
    @Override
    public final String getDeviceLanguage() {
        // Example: language "en" with country "US" gives "en-US". An empty country gives just
        // "en".
        String language = Locale.getDefault().getLanguage();

        String country = Locale.getDefault().getCountry();
        String res = language;
        if (country.length() > 1) {
            res = language + "-" + country;
        }
        return res;
    }


    @Override
    protected final InputStream openStandardStream(final String name) throws ApiException {
        try {
            final String path = "xml/" + name;
            return DPMobileApplication.getAssetManager().open(path);
        } catch (final Exception e) {
            throw new ApiException("Unable to open the selected profile.", e);
        }
    }

    /**
     * List of predefined profiles.
     *
     * @return Profile file names.
     * @throws ApiException when unable to fetch the data.
     */
    private Vector listProfiles() throws ApiException {
        try {
            return DpPlusProfileSource.listXmlFiles("xml");
        } catch (final Exception e) {
            throw new ApiException("Unable to parse the profile list.", e);
        }
    }

    /**
     * Lists the XML profile files in an asset directory.
     *
     * @param base Base directory.
     * @return Profile file names.
     * @throws IOException when unable to fetch the data.
     */
    private static Vector listXmlFiles(final String base) throws IOException {
        // Only names ending in ".xml" are kept, and the match is case-sensitive. A folder with no
        // such files yields an empty vector.
        final Vector profiles = new Vector();
        final String[] fileList = (DPMobileApplication.getAssetManager()).list(
                base);

        for (final String fileName : fileList) {
            final boolean isXMLProfileFile = fileName.endsWith(".xml");

            if (isXMLProfileFile) {
                profiles.add(fileName);
            }
        }
        return profiles;
    }
}
