/*
 * Mutable record of public response fields, usable as a ConfigSource. header starts as a
 * zero-filled 4-byte array, and each of the eight other byte arrays starts as a zero-filled
 * 16-byte array. Scalar fields start at Java defaults, so an unset flag reads false and an unset
 * code reads zero.
 */
package unnamed;

public final class ResponseFrame implements ConfigSource {
        public byte version;
        public boolean ready;
        public byte errorCode;
        public byte[] header = new byte[4];
        public byte state;
        public boolean valid;
        
        public byte command;
        public byte result;
        public boolean paired;
        public byte statusCode;
        public boolean locked;
        public byte[] nonce = new byte[16];
        public byte[] seed = new byte[16];
        public byte[] challenge = new byte[16];
        public byte[] response = new byte[16];
        public byte[] digest = new byte[16];
        public byte[] signature = new byte[16];
        public byte[] counter = new byte[16];
        
        public byte subCommand;
        public byte channel;
        public byte[] salt = new byte[16];
}
