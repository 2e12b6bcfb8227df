package unnamed;

/**
 * Singleton base for the biometric sensor. A subclass (ConfigProvider) assigns the instance.
 */
public abstract class BiometricManager {

   protected static BiometricManager instance;

   public static BiometricManager getInstance() {
      if (instance == null) {
         throw new IllegalStateException("BiometricManager not initialized");
      }

      return instance;
   }
}
