/*
 * Holds only the fixed signature algorithm name for signature checks.
 */
package unnamed;

/**
 * The RSA engine of a signature check (the JDK's SHA1withRSA).
 */
public final class CipherEngine {
    final String algorithm = "SHA1withRSA";
}
