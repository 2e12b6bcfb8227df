package unnamed;

/**
 * ChallengePolicy informations holder.
 */
public final class ChallengePolicy extends PacketEntry {
        
    /**
     * Checked getter.
     * 
     * @return Value.
     */
    public boolean isChecked() {
        // No constructor is declared, so a new instance starts with false flags, zero code, tag
        // and offset, and null header and footer.
        return checked;
    }
    
    /**
     * Checked setter.
     * 
     * @param value Value.
     */
    public void setChecked(final boolean value) {
        this.checked = value;
    }
    
    /**
     * Code getter.
     * 
     * @return Value.
     */
    public byte getFieldCount() {
        return code;
    }
    
    /**
     * Code setter.
     * 
     * @param value Value.
     */
    public void setCode(final byte value) {
        this.code = value;
    }
    
    /**
     * Header getter.
     * 
     * @return Value.
     */
    public byte[] getMinLengths() {
        // Returns the stored array, not a copy; changes to it alter this policy.
        return header;
    }
    
    /**
     * Header setter.
     * 
     * @param value Value.
     */
    public void setHeader(final byte[] value) {
        // Keeps the caller's reference, so later changes by the caller are visible here; null is
        // accepted.
        this.header = value;
    }
    
    /**
     * Footer getter.
     * 
     * @return Value.
     */
    public byte[] getMaxLengths() {
        // Same sharing as the header: the stored array is returned directly.
        return footer;
    }
    
    /**
     * Footer setter.
     * 
     * @param value Value.
     */
    public void setFooter(final byte[] value) {
        // Keeps the caller's reference; null is accepted.
        this.footer = value;
    }
    
    /**
     * Offset getter.
     * 
     * @return Value.
     */
    public long getOffset() {
        return offset;
    }
    
    /**
     * Offset setter.
     * 
     * @param value Value.
     */
    public void setOffset(final long value) {
        // Any long is accepted; no range check.
        this.offset = value;
    }
    
    /**
     * Tag getter.
     * 
     * @return Value.
     */
    public byte getTag() {
        return tag;
    }
    
    /**
     * Tag setter.
     * 
     * @param value Value.
     */
    public void setTag(final byte value) {
        this.tag = value;
    }
    
    /**
     * Hidden getter.
     * 
     * @return Value.
     */
    public boolean isHidden() {
        return hidden;
    }
    
    /**
     * Hidden setter.
     * 
     * @param value Value.
     */
    public void setHidden(final boolean value) {
        this.hidden = value;
    }
    
    /**
     * Read only getter.
     * 
     * @return Value.
     */
    public boolean isReadOnly() {
        return readOnly;
    }
    
    /**
     * Read only setter.
     * 
     * @param value Value.
     */
    public void setReadOnly(final boolean value) {
        this.readOnly = value;
    }
    
    /**
     * Sealed getter.
     * 
     * @return Value.
     */
    public boolean isSealed() {
        return sealed;
    }
    
    /**
     * Sealed setter.
     * 
     * @param value Value.
     */
    public void setSealed(final boolean value) {
        this.sealed = value;
    }
   
    /** Checked. */
    private boolean checked;
    
    /** Code. */
    private byte code;
    
    /** Header. */
    private byte[] header;
    
    /** Footer. */
    private byte[] footer;

    /** Offset. */
    private long offset;
    
    /** Tag. */
    private byte tag;
    
    /** Hidden. */
    private boolean hidden;
    
    /** Read only. */
    private boolean readOnly;
    
    /** Sealed. */
    private boolean sealed;
   
}
