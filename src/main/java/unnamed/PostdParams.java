package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Utility class for handling Postd parameters in the config.
 *
 */
public final class PostdParams {

    /** initialized flag */
    private static boolean initialized = false;
    /** postd values found flag */
    private static boolean postdFound = false;

    /**
     * Extract and store the POSTD values from IVR data.
     *
     * @param ivr IVR parameters
     */
    public static void applyIvrParams(Hashtable ivr) {
        // The profile scan for the ";postd=" marker runs only once. Later calls reuse postdFound
        // even if the profiles change.
        if (!initialized) {
            // extract all HTTP requests and datafields data and check for postd
            List requests = new ArrayList();
            List dataLists = FlowManager.getActiveTable().getApplications().getApplications();
            Object o = null;
            DataFieldsActivation dataField = null;
            for (int i = 0; i < dataLists.size(); i++) {
                o = dataLists.get(i);
                if (o instanceof DataFieldsActivation) {
                    dataField = (DataFieldsActivation) o;
                    ActivationOptions ph = dataField.getOptions();
                    if (ph.isWarned()) {
                        requests.add(ph.getDataSpec());
                    }
                } else {
                    if (o instanceof TransactionSigningPage) {
                        TransactionSigningPage op = (TransactionSigningPage) o;
                        if (op.getResultView().isEnabled()) {
                            requests.add(op.getResultView().getDataSpec());
                        }
                    }
                }
            }
            for (int i = 0; i < requests.size(); i++) {
                if (ActivationUtils.hasPlaceholder((HttpRequest) requests.get(i), ";postd=")) {
                    postdFound = true;
                    break;
                }
            }
            initialized = true;
        }

        if (postdFound) {
            String postd = (String) ivr.get("IVRPOSTD");
            String p = (String) ivr.get("IVRPAUSE");
            String enabled = (String) ivr.get("IVRENABLED");

            // save values for future use
            if ((!ActivationUtils.isEmpty(enabled)) || ((!ActivationUtils.isEmpty(postd)) && (!ActivationUtils.isEmpty(p)))) {
                // Stored as three values joined by "\0": postd "ab", pause "cd" and enabled "true"
                // give "ab\0cd\0true". applyPostdParams splits at the first two "\0" characters.
                // Values are saved when enabled is set, or when both postd and pause are set; a
                // missing value is stored empty.
                String store = (postd == null ? "" : postd) + "\0" + (p == null ? "" : p) + "\0" + (enabled == null ? "" : enabled);
                StorageManager.getInstance().getState().setIvr(store);
                StorageManager.getInstance().save();
            }
        }
    }

    /**
     * Apply the stored POSTD values to the given request.
     * 
     * @param request HttpRequest
     */
    public static void applyPostdParams(HttpRequest request) {
        // process only if the POSTD marker is included
        if (!ActivationUtils.hasPlaceholder(request, ";postd=")) {
            return;
        }

        String postd = null;
        String p = null;
        boolean enabled = true;
        String postdValue = StorageManager.getInstance().getState().getIvr();

        // Without a stored value, both markers get the flow manager's status and error texts, and
        // enabled stays true.
        if ((!ActivationUtils.isEmpty(postdValue)) && (postdValue.indexOf("\0") != -1)) {
            // extract all three POSTD values
            int firstSeparator = postdValue.indexOf("\0");
            int secondSeparator = postdValue.indexOf("\0", firstSeparator + 1);
            postd = postdValue.substring(0, firstSeparator);
            p = postdValue.substring(firstSeparator + 1, secondSeparator);
            String temp = postdValue.substring(secondSeparator + 1);
            // Only the exact text "true" enables replacement; anything else cuts the marker part.
            enabled = "true".equals(temp);

        } else {
            // no values were found before -> use defaults
            postd = AbstractFlowManager.getInstance().getStatusText();
            p = AbstractFlowManager.getInstance().getErrorText();
        }

        if (enabled) {
            // replace the markers in the request with the values
            if (!";postd=".equals(postd)) {
                ActivationUtils.putParameter(request, ";postd=", postd);
            }

            if (!"p".equals(p)) {
                ActivationUtils.putParameter(request, "p", p);
            }

        } else {
            // cut the POSTD part from URL and body
            String url = request.getUrl();
            // The URL and the body are both cut at the first ";postd=", dropping everything after
            // it; one without the marker stays as it is.
            if (url != null && url.indexOf(";postd=") != -1) {
                request.setUrl(url.substring(0, url.indexOf(";postd=")));
            }

            String body = request.getBody();
            if (body != null && body.indexOf(";postd=") != -1) {
                request.setBody(body.substring(0, body.indexOf(";postd=")));
            }
        }
    }
}
