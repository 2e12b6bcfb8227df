package unnamed;

/**
 * TicketInfo class.
 */
public final class TicketInfo extends BaseResult {

    /**
     * TicketInfo method.
     * 
     * @param baseErrorCode the error code assigned to this instance.
     */
    public TicketInfo(final int baseErrorCode) {
        // Only the error code is set here; every other field keeps its Java default (0, false or
        // null) until its setter is called.
        super(baseErrorCode);
    }

    /**
     * TicketInfo method, always using the internal exception code -4999.
     * 
     * @param baseErrorCode Ignored. 
     * @param nestedExc     The nested Exception.
     */
    public TicketInfo(final int baseErrorCode, final Throwable nestedExc) {
        // The passed code is discarded and -4999 is used instead, so every instance built from a
        // Throwable reports the same code.
        super(-4999, nestedExc);
    }

    /**
     * Version getter.
     * 
     * @return Value.
     */
    public final byte getVersion() {
        return version;
    }

    /**
     * Version setter.
     * 
     * @param version Value.
     */
    public final void setVersion(final byte version) {
        // Any byte is accepted; no range is checked here or in the other byte setters.
        this.version = version;
    }

    /**
     * Label getter.
     * 
     * @return Value.
     */
    public final String getLabel() {
        // Null until setLabel is called, and setLabel accepts null.
        return label;
    }

    /**
     * Label setter.
     * 
     * @param label Value.
     */
    public final void setLabel(final String label) {
        this.label = label;
    }

    /**
     * Ready getter.
     * 
     * @return Value.
     */
    public final boolean isReady() {
        return ready;
    }

    /**
     * Ready setter.
     * 
     * @param ready Value.
     */
    public final void setReady(final boolean ready) {
        this.ready = ready;
    }

    /**
     * Closed getter.
     * 
     * @return Value.
     */
    public final boolean isClosed() {
        return closed;
    }

    /**
     * Closed setter.
     * 
     * @param closed Value.
     */
    public final void setClosed(final boolean closed) {
        this.closed = closed;
    }

    /**
     * Count getter.
     * 
     * @return Value.
     */
    public final int getCount() {
        return count;
    }

    /**
     * Count setter.
     * 
     * @param count Value.
     */
    public final void setCount(final int count) {
        // Count and size are independent fields; neither setter checks the other or the length of
        // entries or data.
        this.count = count;
    }

    /**
     * Mode getter.
     * 
     * @return Value.
     */
    public final byte getMode() {
        return mode;
    }

    /**
     * Mode setter.
     * 
     * @param mode Value.
     */
    public final void setMode(final byte mode) {
        this.mode = mode;
    }

    /**
     * Active getter.
     * 
     * @return Value.
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * Active setter.
     * 
     * @param active Value.
     */
    public final void setActive(final boolean active) {
        this.active = active;
    }

    /**
     * Locked getter.
     * 
     * @return Value.
     */
    public final boolean isLocked() {
        return locked;
    }

    /**
     * Locked setter.
     * 
     * @param locked Value.
     */
    public final void setLocked(final boolean locked) {
        this.locked = locked;
    }

    /**
     * Entries getter.
     * 
     * @return Value.
     */
    public final ChallengePolicy[] getEntries() {
        // Returns the stored array itself, not a copy, so element changes made through it are seen
        // by every holder of this instance.
        return entries;
    }

    /**
     * Entries setter.
     * 
     * @param entries Value.
     */
    public final void setEntries(final ChallengePolicy[] entries) {
        // Keeps the caller's reference; later changes the caller makes to the array show up here.
        // Null is accepted and is also the initial value.
        this.entries = entries;
    }

    /**
     * Timestamp getter.
     * 
     * @return Value.
     */
    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * Timestamp setter.
     * 
     * @param timestamp Value.
     */
    public final void setTimestamp(final long timestamp) {
        // Stored as given; no unit or range is enforced.
        this.timestamp = timestamp;
    }

    /**
     * Kind getter.
     * 
     * @return Value.
     */
    public final byte getKind() {
        return kind;
    }

    /**
     * Kind setter.
     * 
     * @param kind Value.
     */
    public final void setKind(final byte kind) {
        this.kind = kind;
    }

    /**
     * Size getter.
     * 
     * @return Value.
     */
    public final int getSize() {
        return size;
    }

    /**
     * Size setter.
     * 
     * @param size Value.
     */
    public final void setSize(final int size) {
        this.size = size;
    }

    /**
     * Visible getter.
     * 
     * @return Value.
     */
    public final boolean isVisible() {
        return visible;
    }

    /**
     * Visible setter.
     * 
     * @param visible Value.
     */
    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * Enabled getter.
     * 
     * @return Value.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Enabled setter.
     * 
     * @param enabled Value.
     */
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Raw data getter.
     * 
     * @return Value.
     */
    public final byte[] getData() {
        // Returns the stored array itself; a caller that modifies it changes this object's state.
        return data;
    }

    /**
     * Raw data setter.
     * 
     * @param data Value.
     */
    public final void setData(final byte[] data) {
        // Keeps the caller's reference rather than copying it; null is accepted.
        this.data = data;
    }

    /**
     * Level getter.
     * 
     * @return Value.
     */
    public final byte getLevel() {
        return level;
    }

    /**
     * Level setter.
     * 
     * @param level Value.
     */
    public final void setLevel(final byte level) {
        this.level = level;
    }

    /**
     * Valid getter.
     * 
     * @return Value.
     */
    public final boolean isValid() {
        return valid;
    }

    /**
     * Valid setter.
     * 
     * @param valid Value.
     */
    public final void setValid(final boolean valid) {
        this.valid = valid;
    }

    /**
     * State getter.
     * 
     * @return Value.
     */
    public final byte getStatus() {
        return status;
    }

    /**
     * State setter.
     * 
     * @param status Value.
     */
    public final void setStatus(final byte status) {
        this.status = status;
    }

    /**
     * Dirty getter.
     * 
     * @return Value.
     */
    public final boolean isDirty() {
        return dirty;
    }

    /**
     * Dirty setter.
     * 
     * @param changed Value.
     */
    public final void setDirty(final boolean changed) {
        // The parameter name differs from the field, but it writes dirty, the same field isDirty
        // reads.
        this.dirty = changed;
    }

    /** Version. */
    private byte version;

    /** Label. */
    private String label;

    /** Ready. */
    private boolean ready;

    /** Closed. */
    private boolean closed;

    /** Count. */
    private int count;

    /** Mode. */
    private byte mode;

    /** Active. */
    private boolean active;

    /** Locked. */
    private boolean locked;

    /** Entries. */
    private ChallengePolicy[] entries;

    /** Timestamp. */
    private long timestamp;

    /** Kind. */
    private byte kind;

    /** Size. */
    private int size;

    /** Visible. */
    private boolean visible;

    /** Enabled. */
    private boolean enabled;

    /** Raw data. */
    private byte[] data;

    /** Level. */
    private byte level;
  
    /** Valid. */
    private boolean valid;
   
    /** State. */
    private byte status;
   
    /** Changed. */
    private boolean dirty;
   
}
