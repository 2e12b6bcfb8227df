/*
 * Derives symmetric keys and passes data through ActivationUtils crypto. The key string is one of
 * two subclass-supplied parts, chosen by the stored version index. It is optionally prefixed,
 * hashed once or ten times with each round's hex digest feeding the next, then hex-decoded into
 * key bytes. encryptData and decryptData use one round, while processData lets the caller choose
 * mode and rounds. Any non-zero result code becomes an ApiException with the matching message.
 */
package unnamed;

public abstract class AbstractKeyManager {
   protected static AbstractKeyManager instance;

   protected abstract String getPrimaryKeyPart();

   protected abstract String getSecondaryKeyPart() throws FingerprintException;

   public static AbstractKeyManager getInstance() {
      if (instance == null) {
         throw new IllegalStateException("AbstractKeyManager not initialized");
      } else {
         return instance;
      }
   }

   /**
    * Reads CVersion from stored state on every call, so a changed version selects the other key
    * part without restarting.
    */
   public final String getCurrentKey() throws ApiException {
      return this.getKeyForIndex(StorageManager.getInstance().getState().getCVersion());
   }

   // Get desired key segment
   public final String getKeyForIndex(int index) throws ApiException {
      // Indexes below 3 use the primary part and 3 or more the secondary, so 2 gives primary and 3
      // gives secondary. Any exception from either part becomes an InternalError ApiException with
      // the localized text and the original cause.
      try {
         return index < 3 ? this.getPrimaryKeyPart() : this.getSecondaryKeyPart();
      } catch (Exception e) {
         String message = FlowManager.getActiveTable().getStatusStore().getText("InternalError").getValue();
         throw new ApiException("InternalError", message, e);
      }
   }

   public final byte[] encryptData(byte[] data, String prefix, byte mode) throws ApiException {
      CryptoResult result = ActivationUtils.encrypt((byte) 3, (byte) 3, this.deriveKey(prefix, false), null, data);
      if (result.getResultCode() != 0) {
         throw new ApiException(ActivationUtils.errorMessageFor(result.getResultCode()));
      } else {
         return result.getData();
      }
   }

   public final byte[] decryptData(byte[] data, String prefix, byte mode) throws ApiException {
      return this.processData(data, prefix, (byte) 3, false);
   }

   /**
    * mode is passed through to decrypt, and iterate selects the ten-round key derivation.
    */
   public final byte[] processData(byte[] data, String prefix, byte mode, boolean iterate) throws ApiException {
      CryptoResult result = ActivationUtils.decrypt((byte) 3, mode, this.deriveKey(prefix, iterate), null, data);
      if (result.getResultCode() != 0) {
         throw new ApiException(ActivationUtils.errorMessageFor(result.getResultCode()));
      } else {
         return result.getData();
      }
   }

   // Hashes the (optionally prefixed) current key once, or ten times when iterating
   private byte[] deriveKey(String prefix, boolean iterate) throws ApiException {
      String key = this.getCurrentKey();
      if (prefix != null) {
         key = prefix + key;
      }

      // For iterate true, hash(prefix + key) is hex-encoded and hashed again, ten hashes in all,
      // and only the final hex is decoded into key bytes.
      int rounds = iterate ? 10 : 1;

      for (int round = 0; round < rounds; round++) {
         CryptoResult hash = ActivationUtils.computeDigest((byte) 3, key.getBytes());
         int resultCode;
         // Map hash status codes to crypto result codes
         switch (hash.getResultCode()) {
            case -4205:
               resultCode = -4055;
               break;
            case -4201:
               resultCode = -4051;
               break;
            case 0:
               resultCode = 0;
               break;
            default:
               // Any hash status other than the three listed becomes one generic code, so
               // errorMessageFor always receives a code from this small set.
               resultCode = -4999;
               break;
         }

         CryptoResult result = new CryptoResult(resultCode, hash.getData());
         if (result.getResultCode() != 0) {
            throw new ApiException(ActivationUtils.errorMessageFor(result.getResultCode()));
         }

         key = ActivationUtils.bytesToHex(result.getData());
      }

      return ActivationUtils.hexToBytes(key);
   }
}
