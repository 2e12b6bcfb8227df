/*
 * Plain mutable record of one account, as stored and as used during a session. Name, vectors,
 * flags, ids, tds and biometric data are the persistent part; active, autoSubmit and key live only
 * in memory. Some accessors are inverted views of a stored flag: setNew writes the negation into
 * initialized, and setPendingRemoval writes it into linked. Byte arrays are held and returned by
 * reference, with no copying in this class.
 */
package unnamed;

/**
 * One stored instance (or the default account): its name, token data (sv, dv) and the flags that
 * StorageManager saves under instance&lt;i&gt;*.
 */
public final class Account {
    private String name;
    /**
     * Marks the default account; this is separate from isDefaultName, which only checks the name.
     */
    private boolean isDefault;
    private byte[] sv;
    private byte[] dv;
    private boolean postAct;
    // Cleared while an activation is under way; a reload keeps only initialized instances.
    private boolean initialized = true;
    private String userId;
    private String registrationId;
    // The transaction-signing choice: LATER (not asked yet), NEVER or ALWAYS.
    private String tds = "LATER";
    private boolean biometricUsed;
    private boolean biometricAsked;
    // The password the sensor stands in for, encrypted; null when not protected.
    private byte[] biometricPassword;
    private boolean linked;
    // Session state, not stored.
    private boolean active;
    private boolean autoSubmit;
    private byte[] key;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public byte[] getSv() {
        return sv;
    }

    public void setSv(byte[] sv) {
        this.sv = sv;
    }

    public byte[] getDv() {
        return dv;
    }

    public void setDv(byte[] dv) {
        this.dv = dv;
    }

    public boolean isPostAct() {
        return postAct;
    }

    public void setPostAct(boolean postAct) {
        this.postAct = postAct;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getTds() {
        return tds;
    }

    public void setTds(String tds) {
        this.tds = tds;
    }

    public boolean isBiometricUsed() {
        return biometricUsed;
    }

    public void setBiometricUsed(boolean biometricUsed) {
        this.biometricUsed = biometricUsed;
    }

    public boolean isBiometricAsked() {
        return biometricAsked;
    }

    public void setBiometricAsked(boolean biometricAsked) {
        this.biometricAsked = biometricAsked;
    }

    public byte[] getBiometricPassword() {
        return biometricPassword;
    }

    public void setBiometricPassword(byte[] biometricPassword) {
        this.biometricPassword = biometricPassword;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public boolean isDefaultName() {
        // Compares with "DIGIPASS+" exactly; a null name gives false rather than throwing.
        return "DIGIPASS+".equals(name);
    }

    /** Post-activation done (the account is verified by the server). */
    public boolean isActivated() {
        // Reads the same flag as isPostAct, so only setPostAct(true) makes this true.
        return isPostAct();
    }

    /** An initialized account is complete and kept on reload. */
    public boolean isValid() {
        return isInitialized();
    }

    public void setPendingRemoval(boolean pending) {
        // Inverted: marking pending removal stores linked as false, so isLinked and pending
        // removal always disagree.
        setLinked(!pending);
    }

    /** Being activated in this session. */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setNew(boolean isNew) {
        // Inverted: a new account has initialized false, so isValid stays false until
        // setNew(false) or setInitialized(true).
        setInitialized(!isNew);
    }

    /**
     * Set by ActivationFlow.updateStatus: true when no server post-activation has to confirm the
     * instance (none configured, offline, or online without destroyOnFailure).
     */
    public boolean isAutoSubmit() {
        return autoSubmit;
    }

    public void setAutoSubmit(boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setKeyFromSerial(String serialNumber) {
        // Uses String.getBytes with the platform default charset; a null serial clears the key.
        setKey(serialNumber == null ? null : serialNumber.getBytes());
    }

    public ActivationData getToken() {
        // Asks StorageManager for a token on each call; this class keeps no copy of it.
        return StorageManager.getToken(this);
    }
}
