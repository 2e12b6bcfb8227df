/*
 * Keeps one cached password in static state shared by all callers, encrypted through
 * AbstractKeyManager with a fixed diversifier and mode 3. setPassword stores it only when it is
 * non-empty and caching is enabled, then starts or refreshes a PasswordExpiryThread. That thread
 * clears the password once the configured timeout passes without a touch, unless cancelExpiry
 * stops it first.
 */
package unnamed;

/**
 * Used for storing the password in an encrypted form.
 * 
 */
public final class PasswordHolder {

	/** password */
	private static byte[] passwordBytes;
	/** password timeout in seconds */
	final int timeoutSeconds;
	
	/** Thread */
	private static PasswordExpiryThread thread;

	private PasswordHolder() {
		// Each new expiry thread gets its own holder, so the timeout setting is read when the
		// thread is created.
		timeoutSeconds = FlowManager.getActiveTable().getConfiguration().getPasswordSettings().getTimeout();
	}

	public static synchronized boolean hasPassword() {
		return passwordBytes != null;
	}

	public static synchronized void clearPassword() {
		// wipe the password and clear the password string
		if (passwordBytes != null) {
			// Zeroes the encrypted bytes in place before dropping the reference.
			for (int i = 0; i < passwordBytes.length; i++) {
				passwordBytes[i] = 0;
			}
			passwordBytes = null;
		}
	}

	public static synchronized void setPassword(String password) throws ApiException {
		if (!ActivationUtils.isEmpty(password) && FlowManager.getActiveTable().getConfiguration().getPasswordSettings().isCachingEnabled()) {
			passwordBytes = AbstractKeyManager.getInstance().encryptData(password.getBytes(), "GLOBAL PASSWORD DIVERSIFIER.", (byte) 3);
			startOrResetExpiry();
		}
	}

	public static synchronized String getPassword() throws ApiException {
		return passwordBytes == null ? null : new String(AbstractKeyManager.getInstance().decryptData(passwordBytes, "GLOBAL PASSWORD DIVERSIFIER.", (byte) 3));
	}

	public static synchronized void startOrResetExpiry() {
		if (FlowManager.getActiveTable() != null && FlowManager.getActiveTable().getConfiguration().getPasswordSettings().isCachingEnabled() && passwordBytes != null) {
			// An absent or finished thread is replaced; a live one only has its last-access time
			// reset, so each setPassword extends the window.
			if (thread == null || !thread.isAlive()) {
				thread = new PasswordExpiryThread(new PasswordHolder());
				thread.start();
			} else {
				thread.touch();
			}
		}
	}

	public static void cancelExpiry() {
		if (thread != null) {
			// The overridden interrupt only sets the stop flag, so the thread ends without
			// clearing the password, which stays cached.
			thread.interrupt();
			thread = null;
		}
	}
}
