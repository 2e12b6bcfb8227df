/*
 * Wraps a root-check status code, with an optional cause, reusing the base result's error code as
 * the check result.
 */
package unnamed;

/**
 * Result of RootChecker.check: 0 clean, -4601 rooted, other codes errors.
 */
public class CheckResult extends BaseResult {
    public CheckResult(int code) {
        super(code);
    }

    public CheckResult(Throwable cause, int code) {
        super(code, cause);
    }

    public final int getResult() {
        return getErrorCode();
    }
}
