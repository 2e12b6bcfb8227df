/*
 * Implements the AbstractFlowManager hooks for Android. It routes button clicks and dialog cancels
 * into the flow, opens URL requests in an external viewer, reports camera support, and derives a
 * mode from RootChecker's result over a bundled signature asset. It also keeps a counter guarded
 * by a lock: prepare and isRunning raise it, onFinish lowers it, and persistState clears it.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.ReentrantLock;

public final class RootDetector extends AbstractFlowManager
        implements DialogInterface.OnCancelListener, View.OnClickListener {
    private ReentrantLock lock = new ReentrantLock();
    private int count = 0;

    /**
     * Initializes the shared instance.
     */
    public static void initialize() {
        instance = new RootDetector();
    }

    @Override
    public final void onClick(View view) {
        // Only ActionButton views carry an action; clicks on any other view are ignored.
        if (view instanceof ActionButton) {
            ActionButton actionButton = (ActionButton) view;
            handleNavigation(actionButton.getAction());
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        abortFlow();
    }

    @Override
    public final String getStatusText() {
        return ",";
    }

    @Override
    public final String getErrorText() {
        return ",";
    }

    @Override
    public final void handleRequest(final HttpRequest request) throws ApiException {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(request.getUrl()));
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the application
            // context rather than on an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DPMobileApplication.getAppContext().startActivity(intent);
        } catch (final Exception e) {
            // Any failure, such as a malformed URL or no app able to handle it, is wrapped with
            // the URL included in the message.
            throw new ApiException("Unable to process the URL request. " + request.getUrl(), e);
        }
    }

    @Override
    public final String getPrimaryText() {
        return "dp4mob_android";
    }

    @Override
    public final boolean isSupported() {
        // True only when the device declares the camera feature.
        return DPMobileApplication.getAppContext().getPackageManager().hasSystemFeature("android.hardware.camera");
    }

    @Override
    public final byte getMode() throws ApiException {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(
                    DPMobileApplication.getAppContext().getAssets().open("conf/signature")));
            StringBuilder text = new StringBuilder();
            String line;
            // The lines of conf/signature are joined with their line breaks removed before the
            // check runs.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }

            final CheckResult result = RootChecker.check(text.toString());
            final int code = result.getResult();
            // Result code 0 maps to mode 1, result code -4601 to mode 2.
            if (code == 0) {
                return 1;
            } else if (code == -4601) {
                return 2;
            } else {
                throw new ApiException("An error occured during Root Detection, "
                        + "error code: " + result.getErrorCode());
            }
        } catch (final ApiException e) {
            // Rethrown as is, so the generic handler below does not wrap the error-code exception
            // again.
            throw e;
        } catch (final Exception e) {
            throw new ApiException("An error occured during Root Detection", e);
        } finally {
            // A close failure here replaces any result or exception from the try block.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (final IOException e) {
                throw new ApiException("An error occured during Root Detection", e);
            }
        }
    }

    @Override
    public final void prepare() {
        // Every change to the counter holds the lock, so prepare, onFinish, persistState and
        // isRunning all see one consistent count.
        lock.lock();
        ++count;
        lock.unlock();
    }

    @Override
    public final void onFinish() {
        lock.lock();
        // The count is not floored at zero: an extra call leaves it at -1, and isRunning then
        // returns false until persistState resets it.
        --count;
        lock.unlock();
    }

    @Override
    public final void persistState() {
        lock.lock();
        // Clears the counter however many prepare calls are still outstanding.
        count = 0;
        lock.unlock();
    }

    @Override
    public final boolean isRunning() {
        // Takes the counter only when it is free.
        boolean started = false;
        lock.lock();
        // The check and the increment happen under one hold of the lock, so of two callers
        // arriving at 0 only one gets true. For example, count 0 returns true and becomes 1; later
        // calls return false until onFinish or persistState brings it back to 0.
        if (count == 0) {
            started = true;
            ++count;
        }
        lock.unlock();
        return started;
    }
}
