/*
 * Plain holder for a nullable low bound, a nullable high bound and an enabled flag, with package
 * access only.
 */
package unnamed;

final class VersionRange {
    Integer lowValue;
    Integer highValue;
    boolean enabled;
}
