package unnamed;

/**
 * Implementation of Thread-clearing of password in the {@link PasswordHolder}.
 * 
 */
final class PasswordExpiryThread extends Thread {

    /** stop controlling flag */
    private volatile boolean stopRequested = false;

    /** password holder */
    private PasswordHolder heldPassword;
    private volatile long lastAccessMillis = System.currentTimeMillis();

    public PasswordExpiryThread(PasswordHolder password) {
	this.heldPassword = password;
    }

    public final void touch() {
	lastAccessMillis = System.currentTimeMillis();
    }

    @Override
    public final void run() {
	// Clears the password once the whole seconds since the last touch reach timeoutSeconds. With
	// 60, that happens between 60 and 61 seconds after the touch. A stop request ends the loop
	// without clearing.
	while ((System.currentTimeMillis() - lastAccessMillis) / 1000 < heldPassword.timeoutSeconds && !stopRequested) {
	    try {
			sleep(1000);
			
	    } catch (InterruptedException ex) {
		// check if password should be cleared
		if (!stopRequested) {
		    PasswordHolder.clearPassword();
		}
		// finish thread
		return;
	    }
	}
	if (!stopRequested) {
	    PasswordHolder.clearPassword();
	}
    }

    @Override
    public final void interrupt() {
	// Only sets the flag and does not wake sleep, so the thread stops within about one second.
	stopRequested = true;
    }
}
