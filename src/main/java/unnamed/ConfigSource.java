package unnamed;

/**
 * Marker of the items a screen shows.
 */
public interface ConfigSource {
}
