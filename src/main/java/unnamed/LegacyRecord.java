/*
 * Holds the fields read from the oldest storage file as plain properties. The reader fills them
 * through the setters. Nothing here checks or converts a value.
 */
package unnamed;

/**
 * The record of the oldest storage file ("ds") as FileDataStore reads it (fields 0-7 and 13).
 * Field 0 is the sv, 1 the dv, 2 the time offset, 3 the user id, 4 the registration id, 5 the
 * transaction-signing choice, 6 the EULA acceptance, 7 unused here, 13 the key version.
 */
public final class LegacyRecord {
    /**
     * Holds record field 13, the key version, rather than a record position.
     */
    private int version;
    /**
     * The arrays are stored and returned as passed, without copies, so changing one changes the
     * record.
     */
    private byte[] sv;
    private byte[] dv;
    private long timestamp;
    private String userId;
    private String registrationId;
    private String tds;
    private boolean eulaAccepted;
    private String extra;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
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

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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

    public boolean isEulaAccepted() {
        return eulaAccepted;
    }

    public void setEulaAccepted(boolean eulaAccepted) {
        this.eulaAccepted = eulaAccepted;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
