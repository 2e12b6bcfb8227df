/*
 * Supplies the fixed hex seed that the DeviceIdentifierManager base asks for through
 * getIdentifierSeed, and registers itself as that base's shared instance.
 */
package unnamed;

public final class KeyModulusProvider extends DeviceIdentifierManager {
    /**
     * Initializes the shared instance.
     */
    public static void initialize() {
        instance = new KeyModulusProvider();
    }

    @Override
    protected final String getIdentifierSeed() {
        return "B9ED73ECAA252A0844DA3EB993B4A44E3F54BC6158E57F0EF5D593C440E5EA70BF528256EAA7EB57D4C716AFD3A859B3B7C82D238B5C5A588FD81B6C4140C237";
    }
}
