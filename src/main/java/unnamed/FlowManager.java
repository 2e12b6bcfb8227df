/*
 * Picks and parses the configuration profile that matches the user's language, and holds the
 * result as a static active table. A platform subclass lists and opens profile files in a standard
 * and an alternate folder and reports the device language. loadTables uses these to choose and
 * parse a profile, and getEntries offers the same profile list for a language choice. The active
 * table stays null until a parse succeeds, and a failed parse leaves the previous table in place.
 */
package unnamed;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Loads the configuration profile for the chosen language and keeps it as the active table.
 * Profiles are named after their language tag ("en.xml", "fr.xml"); the standard folder is used,
 * and the alternate folder only when the standard one holds no profile.
 */
public abstract class FlowManager {
    protected static FlowManager instance;
    private static StoreHolder activeTable;

    public static FlowManager getInstance() {
        return instance;
    }

    /** The configuration last loaded, or null before the first load. */
    public static StoreHolder getActiveTable() {
        return activeTable;
    }

    protected abstract List listStandardNames() throws ApiException;

    protected abstract List listAlternateNames() throws ApiException;

    protected abstract InputStream openStandardStream(String name) throws ApiException;

    protected abstract InputStream openAlternateStream(String name) throws ApiException;

    /** The device language, e.g. "en-US", or "en" without a country. */
    public abstract String getDeviceLanguage();

    /**
     * Parses the profile of the stored language, else of the device language (full tag, then its
     * language part), else the first profile, and makes it the active table.
     */
    public void loadTables() throws ApiException {
        List names = listStandardNames();
        // The folder is chosen once here, so the stream is later opened from the same folder the
        // name came from.
        boolean alternate = names.isEmpty();

        if (alternate)
            names = listAlternateNames();

        if (names.isEmpty())
            throw new ApiException("No configuration profile found.");

        String device = getDeviceLanguage();
        // The stored language wins when StorageManager is set up; without it, the search starts
        // from the device language.
        String name = findProfile(names,
                StorageManager.instance != null ? StorageManager.instance.getState().getLanguage() : null);

        if (name == null)
            name = findProfile(names, device);

        // Retries with the part before the first '-': a device language of en-US with only en.xml
        // present selects en.xml.
        if (name == null && device != null && device.indexOf('-') > 0)
            name = findProfile(names, device.substring(0, device.indexOf('-')));

        if (name == null)
            name = (String) names.get(0);

        InputStream in = alternate ? openAlternateStream(name) : openStandardStream(name);

        try {
            // The stream is closed in finally whether parsing succeeds or fails; a parse error
            // becomes an ApiException that keeps the cause.
            activeTable = ActivationConfigParser.parse(in);
        } catch (ActivationException e) {
            throw new ApiException(e.getMessage(), e);
        } finally {
            try {
                in.close();
            } catch (java.io.IOException e) {
                // the table is read; a failed close changes nothing
            }
        }
    }

    private static String findProfile(List names, String language) {
        if (language == null)
            return null;

        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);

            // The comparison ignores case, so a stored en-us matches en-US.xml.
            if (profileLanguage(name).equalsIgnoreCase(language))
                return name;
        }

        return null;
    }

    private static String profileLanguage(String fileName) {
        // Cuts only a trailing .xml, so fr.xml gives fr; any other name is compared whole.
        return fileName.endsWith(".xml") ? fileName.substring(0, fileName.length() - 4) : fileName;
    }

    /**
     * One row per profile: its language tag (the value to store as the chosen language) and the
     * language's name in that language.
     */
    public String[][] getEntries() throws ApiException {
        List names = listStandardNames();

        if (names.isEmpty())
            names = listAlternateNames();

        String[][] entries = new String[names.size()][];

        for (int i = 0; i < entries.length; i++) {
            String tag = profileLanguage((String) names.get(i));
            // The name is given in the profile's own language, so fr shows as français.
            Locale locale = Locale.forLanguageTag(tag);
            entries[i] = new String[] { tag, locale.getDisplayName(locale) };
        }

        return entries;
    }
}
