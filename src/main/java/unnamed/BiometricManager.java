/*
 * Provides one app-wide object, assigned by a subclass, that runs the platform biometric prompt
 * and keeps an account's password encrypted for biometric use. authenticate builds the prompt from
 * the active biometric settings page and sends every outcome to the host's display. protect
 * records the owner's choice on the account and encrypts the password through the key manager, and
 * getPassword decrypts it for the selected credential. Both must pass the same string and byte
 * argument to the key manager, or the kept password cannot be read back.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.util.concurrent.Executor;

/**
 * Singleton base for the biometric sensor. A subclass (AppBiometricManager) assigns the instance.
 */
public abstract class BiometricManager {

   protected static BiometricManager instance;

   /** What a flow does once the sensor has recognised the finger. */
   public interface Continuation {
      void proceed() throws ApiException;
   }

   /**
    * Fails until a subclass has assigned instance.
    */
   public static BiometricManager getInstance() {
      if (instance == null) {
         throw new IllegalStateException("BiometricManager not initialized");
      }

      return instance;
   }

   /**
    * Shows the platform's biometric prompt with the description, titled and cancelled as the
    * fingerprint page says. The answer comes on the main thread: a recognised finger runs next,
    * and an error from it is shown; an ended prompt (error, too many tries, cancel) shows the
    * failure text.
    */
   public final void authenticate(final ActivityHost host, String description, final String failure,
            final Continuation next) {
      Context context = DPMobileApplication.getAppContext();
      // The main executor delivers the Cancel click and all authentication callbacks on the main
      // thread, so host.show always runs there.
      Executor executor = context.getMainExecutor();
      // Needs an active table: the title and Cancel text come from its settings' biometric page.
      BiometricPage page = FlowManager.getActiveTable().getSettings().getBiometric();
      BiometricPrompt prompt = new BiometricPrompt.Builder(context)
               .setTitle(page.getTitle())
               .setDescription(description)
               .setNegativeButton(page.getButton("Cancel").getText(), executor, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // Cancel reports the same failure text as a prompt that ended in error.
                     host.show(ActivationUtils.wrapError(new ApiException(failure), false));
                  }
               })
               .build();
      // A fresh CancellationSignal is created and not kept, so nothing here can cancel the prompt
      // later.
      prompt.authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
         @Override
         public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            // The callback cannot throw a checked exception, so a failure inside next is caught
            // and shown through the host instead.
            try {
               next.proceed();
            } catch (ApiException e) {
               host.show(ActivationUtils.wrapError(e, false));
            }
         }

         // Single unrecognised attempts use the callback's default handling; only success and
         // error are answered here.
         @Override
         public void onAuthenticationError(int errorCode, CharSequence message) {
            host.show(ActivationUtils.wrapError(new ApiException(failure), false));
         }
      });
   }

   /**
    * Turns the account's protection on, keeping its password encrypted for the sensor to stand in
    * for, or off with a null password, dropping the kept one. Either way its owner has answered.
    */
   public final void protect(Account account, String password) throws ApiException {
      account.setBiometricUsed(password != null);
      account.setBiometricAsked(true);
      account.setBiometricPassword(password == null ? null
               : AbstractKeyManager.getInstance().encryptData(password.getBytes(), "BIOMETRIC PASSWORD DIVERSIFIER.", (byte) 3));
   }

   /** The password kept for the selected instance's protection. */
   public final String getPassword() throws ApiException {
      // The password comes from the selected credential, so one must be selected. Bytes become a
      // String with the platform default charset, matching protect's getBytes without a charset.
      byte[] kept = AbstractFlowManager.getInstance().getSelectedCredential().getBiometricPassword();
      return new String(AbstractKeyManager.getInstance().decryptData(kept, "BIOMETRIC PASSWORD DIVERSIFIER.", (byte) 3));
   }
}
