/*
 * Pairs a code block with its digit in two final fields that the constructor sets once.
 */
package unnamed;

/**
 * A code block and the digit that goes with it.
 */
final class HashResult {
    final byte[] bytes;
    final byte digit;

    HashResult(byte[] bytes, byte digit) {
        this.bytes = bytes;
        this.digit = digit;
    }
}
