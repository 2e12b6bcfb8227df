/*
 * A single process-wide countdown. getRemaining reports the milliseconds of limit left since
 * startTime, and startIfExpired restarts the clock only after it has run out. A startTime of
 * Long.MAX_VALUE means not started, so the first read after creation or reset starts the clock at
 * the current time.
 */
package unnamed;

public final class CountdownTimer {
    private int limit;
    private long startTime = Long.MAX_VALUE;

    private static CountdownTimer instance;

    private CountdownTimer() {
    }

    public static CountdownTimer getInstance() {
        if (instance == null) {
            instance = new CountdownTimer();
        }
        return instance;
    }

    public final boolean startIfExpired() {
        boolean started = false;
        // On a fresh or reset timer, getRemaining first starts the clock, so the result equals
        // limit and this returns false unless limit is negative.
        if (getRemaining() < 0) {
            startTime = System.currentTimeMillis();
            started = true;
        }
        return started;
    }

    public final long getRemaining() {
        if (startTime == Long.MAX_VALUE) {
            startTime = System.currentTimeMillis();
        }
        // With limit 5000 and 6000 ms elapsed this gives -1000, which counts as expired; a result
        // of exactly 0 does not.
        return limit - (System.currentTimeMillis() - startTime);
    }

    public final void reset() {
        startTime = Long.MAX_VALUE;
    }

    public final void setLimit(int value) {
        limit = value;
    }
}
