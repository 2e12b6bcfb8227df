/*
 * Holds the app's stored state in memory: the activated instance accounts, a separate default
 * account, and plain settings. The default account is kept apart from the list, and dppPostAct
 * remembers that one was set, so isDppDeleted can report its removal until setDppPostAct clears
 * the flag. getLastAccount and the biometric methods call StorageManager and AbstractFlowManager,
 * so those instances must exist first.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored state: the activated instances, the default (dpp) account and the app settings
 * that StorageManager writes under v, cVersion, lg, eula, ts, dppTs and ivr.
 */
public final class InstanceList {
    private final List accounts = new ArrayList();
    private Account defaultAccount;
    // True while the store may still hold the default account as post-activated.
    private boolean dppPostAct;
    private int version;
    private int cVersion;
    private String language;
    private boolean eulaAccepted;
    private long timestamp;
    private long dppTimestamp;
    private String ivr;

    public List getAccounts() {
        return accounts;
    }

    public void addAccount(Account account) {
        // Duplicates by equals are ignored, so adding the same account twice keeps a single entry.
        if (!accounts.contains(account)) {
            accounts.add(account);
        }
    }

    /** Removes an instance, or the default account when it is given. */
    public void removeAccount(Account account) {
        // The default account is matched by identity and is never looked for in the list; any
        // other account, including null, goes to the list's remove.
        if (account != null && account == defaultAccount) {
            defaultAccount = null;
        }
        else {
            accounts.remove(account);
        }
    }

    /** The default (dpp) account; null until one is set. */
    public Account getDppAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(Account account) {
        defaultAccount = account;
        // Setting an account turns the flag on, and setting null leaves it unchanged. So after
        // setDefaultAccount(a) followed by setDefaultAccount(null), isDppDeleted is true.
        dppPostAct |= account != null;
    }

    /** The default account, created when missing. */
    public Account getLastAccount() {
        return StorageManager.getInstance().getDefaultAccount();
    }

    /** The default account was removed but the store may still hold it. */
    public boolean isDppDeleted() {
        return defaultAccount == null && dppPostAct;
    }

    public void setDppPostAct(boolean postAct) {
        dppPostAct = postAct;
    }

    /** True when an instance or a post-activated default account exists. */
    public boolean isActivated() {
        // A default account counts only when it is post-activated; an empty list with no such
        // account means not activated.
        return !accounts.isEmpty() || (defaultAccount != null && defaultAccount.isPostAct());
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** Selects the key part (below 3 the app identity, else the device fingerprint). */
    public int getCVersion() {
        return cVersion;
    }

    public void setCVersion(int cVersion) {
        this.cVersion = cVersion;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isEulaAccepted() {
        return eulaAccepted;
    }

    public void setEulaAccepted(boolean eulaAccepted) {
        this.eulaAccepted = eulaAccepted;
    }

    /**
     * The time offset to the server in seconds: the default account's (dpp) or the instances'.
     */
    public long getTimestamp(boolean dpp) {
        // The two offsets are kept separately, so the default account and the instances each use
        // their own.
        return dpp ? dppTimestamp : timestamp;
    }

    public void setTimestamp(long value, boolean dpp) {
        if (dpp) {
            dppTimestamp = value;
        }
        else {
            timestamp = value;
        }
    }

    /** The phone (IVR) post-dial settings. */
    public String getIvr() {
        return ivr;
    }

    public void setIvr(String ivr) {
        this.ivr = ivr;
    }

    /** Whether the selected account was already asked about biometrics. */
    public boolean isBiometricAsked() {
        Account account = AbstractFlowManager.getInstance().getSelectedCredential();

        // When no account is selected this reads as not asked, and setBiometricAsked does nothing.
        return account != null && account.isBiometricAsked();
    }

    public void setBiometricAsked(boolean asked) {
        Account account = AbstractFlowManager.getInstance().getSelectedCredential();

        if (account != null) {
            account.setBiometricAsked(asked);
        }
    }
}
