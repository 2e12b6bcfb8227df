package unnamed;

/**
 * Plain mutable record. minLengths and maxLengths start as zero-filled 8-byte arrays, and details starts
 * non-null.
 */
public final class SessionRecord implements ConfigSource {
	public int length;
	public byte flags;
	public byte type;
	public long startTime;
	public long endTime;
	public int retryCount;
	public boolean verified;
	public byte[] minLengths = new byte[8];
	public boolean active;
	public byte[] maxLengths = new byte[8];
	public String label;
	public boolean expired;
	public byte statusCode;
	public Details details;
	public boolean locked;
	public int sequence;
	
	public SessionRecord() {
		super();
		this.details = new Details();
	}
}
