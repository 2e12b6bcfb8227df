package unnamed;

/**
 * A dataChunk contains a sequence number and its data.
 */
final class DataChunk {
    /** the sequence number. */
    int sequence;

    /** The data. */
    byte[] bytes;

    /**
     * Constructor.
     * 
     * @param sequence The sequence number.
     */
    public DataChunk(int sequence) {
        // A chunk built from a sequence alone has null bytes.
        this(sequence, null);
    }

    /**
     * Constructor.
     * 
     * @param sequence The sequence number.
     * @param bytes The data.
     */
    public DataChunk(int sequence, byte[] bytes) {
        this.sequence = sequence;
        // The array is kept by reference, so later changes by the caller show up here.
        this.bytes = bytes;
    }
}
