package unnamed;

/**
 * Marker for the configuration reader.
 */
public interface CipherAlgorithm {
}
