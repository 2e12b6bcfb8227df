/*
 * Mutable record of public request fields, usable as a ConfigSource. data starts as a zero-filled
 * 16-byte array, and every other field starts at its Java default: zero, false or null.
 */
package unnamed;

public final class RequestFrame implements ConfigSource {
    public int index;
    public String name;
    public boolean compressed;
    public byte status;
    public byte command;
    public boolean deleted;
    public boolean archived;
    public byte[] data = new byte[16];
    public boolean optional;
    public boolean verified;
    public boolean pending;
    public byte type;
    public boolean paired;
    public boolean encrypted;
    public byte priority;
    public byte result;
    public boolean signed;
    public byte subtype;
    public int count;
    public boolean flagged;
    public byte level;
    public byte mode;
    public int timeout;
}
