package unnamed;

import java.util.Hashtable;
import java.util.List;

/**
 * Singleton for handling URL activation flows. The class implements public static
 * {@link ActivationUrlHandler#handleUrl(String) handleUrl} method to resume the process of URL activation.
 * Additionally, it provides convenience methods for handling both regular URL flow and secure channel URL flow.
 *
 */
public class ActivationUrlHandler {

    /** instance */
    private static ActivationUrlHandler instance;

    /** success url */
    private String successUrl;
    /** error url */
    private String errorUrl;
    /** cancel url */
    private String cancelUrl;
    /** secure message */
    private String secureMessage;

    /**
     * Default constructor.
     */
    private ActivationUrlHandler() {
        // no initialization needed
    }

    /**
     * Get instance.
     *
     * @return ActivationUrlHandler
     */
    public static ActivationUrlHandler getInstance() {
        // Lazily creates the single instance. The secure-channel URLs and message stored by
        // storeSecureParams live on it, and the later redirect calls read them from it.
        if (instance == null) {
            instance = new ActivationUrlHandler();
        }
        return instance;
    }

    /**
     * Resume URL activation flow.
     * 
     * @param url URL     
     */
    public static void handleUrl(String url) {
        boolean secureChannel = false;
        String type = null;
        ApiException ae = null;
        Hashtable params = null;
        boolean checkChallenge = false;

        // The security check runs first, but its failure is held back until the URL is parsed.
        // That way a secure-channel request still gets its URLs stored, and the failure can be
        // reported through the error URL.
        try {
            AbstractFlowManager.getInstance().performSecurityChecks(true);
        } catch (ApiException e) {
            ae = e; // postpone
        }
        
        try {
            String rest = url.substring(url.indexOf("://") + 3); // crop scheme and "://" separator
            String[] parts = ActivationUtils.splitString(rest, "?"); // crop additional parameters
            // process parts
            if (parts.length > 1) {
                // name=value pairs for secure and unsecure URLs
                type = parts[0];
                // Keys are lowercased and values are kept as given, so "SerialNumber=12" is stored
                // under "serialnumber". A pair is kept only when splitting on "=" yields exactly
                // two parts. Other pairs are dropped without error.
                params = new Hashtable();
                String[] setting;
                String[] pairs = ActivationUtils.splitString(parts[1], "&");
                for (int i = 0; i < pairs.length; i++) {
                    setting = ActivationUtils.splitString(pairs[i], "=");
                    if (setting.length == 2) {
                        params.put(setting[0].toLowerCase(), setting[1]);
                    }
                }

            } else if (parts.length == 1) {
                // no parameters
                type = parts[0];
            }
            
            // decide whether this is a secure or unsecure URL flow
            if ("app2app_secure_channel".equals(type.toLowerCase())) {
                // Stored before the postponed security error is rethrown, so redirectForError has
                // an error URL to use.
                getInstance().storeSecureParams(params);
                secureChannel = true;
            }

            // report the postponed error of the security checks
            if (ae != null) {
                // Rethrown only here, after secureChannel is known, so the catch picks the right
                // reporting path.
                throw ae;
            }

            // user is not activated and activation is required
            if ((FlowManager.getActiveTable().getActivationList().isActivationRequired()) && (!StorageManager.getInstance().getState().isActivated())) {
                // The activation-required check comes before the type check, so an inactive user
                // is navigated the same way even when the type is empty.
                AbstractFlowManager.getInstance().handleNavigation(18);
                return;
            }

            // user provided problematic type
            if (ActivationUtils.isEmpty(type)) {
                AbstractFlowManager.getInstance().handleNavigation(18);
                return;
            }

            // The secure channel skips the activation-entry lookup entirely.
            if (secureChannel) {
                getInstance().continueActivation();
            } else {
                ActivationRoot activationRoot = FlowManager.getActiveTable().getActivationList();
                List activationStates = activationRoot.getActivationEntries();
                ActivationState aState = null;
                // Names are compared case-insensitively. The first match either starts a flow and
                // returns, or throws, so at most one entry is ever used.
                for (int i = 0; i < activationStates.size(); ++i) {
                    aState = (ActivationState) activationStates.get(i);
                    // iterate until we find target
                    if (aState.getName().toLowerCase().equals(type.toLowerCase())) {
                        // hasStandardActivation decides the cast for every matched entry:
                        // StandardActivationMode here, MultiDeviceActivation in the other branch.
                        if (activationRoot.hasStandardActivation()) {

                            StandardActivationMode activation = ((StandardActivationMode) aState);
                            String urlError = FlowManager.getActiveTable().getStatusStore().getError("AutoLaunchError").getText();
                            String sna = activation.getData().getError("SerialNumberAlreadyActivated").getText();

                            // first check if already activated
                            if ((ActivationUtils.anyActiveInstance()) && (!ActivationUtils.isMultiAccount())) {
                                // Checked before credential handling, so an existing activation
                                // blocks both the credential path and the direct path.
                                throw new ApiException("SerialNumberAlreadyActivated", sna);
                            }

                            // Credential flows read their own parameter names (identifier,
                            // authorizationcode, activationpassword, userid) and skip the checks
                            // below.
                            if (activation.getData().isOnline()) {
                                // credential selection needed
                                ActivatedRequest ar = new ActivatedRequest(AbstractFlowManager.getInstance().getScreen());
                                // store activation used
                                ar.currentOption = activation;
                                startWithCredential(params, ar, urlError);
                                return;
                            }

                            // prepare variables
                            String serial = null;
                            String code = null;
                            String erc = null;
                            String userId = null;
                            String challenge = null;

                            if (params != null) {
                                serial = (String) params.get("serialnumber");
                                code = (String) params.get("activationcode");
                                erc = (String) params.get("erc");
                                userId = (String) params.get("userid");
                                challenge = (String) params.get("challenge");
                            }
                            // Uppercased before validation and before being passed to
                            // startOnlineActivation.
                            if (!ActivationUtils.isEmpty(erc)) {
                                erc = erc.toUpperCase();
                            }
                            // The token decides hex versus numeric and the challenge limit. It is
                            // dereferenced only when a code, erc or challenge value is present.
                            ActivationData ad = StorageManager.getActiveToken();

                            boolean error;
                            boolean errorHex;
                            boolean errorKey;
                            // check serial if entered and for errors (length, numeric)
                            if (!ActivationUtils.isEmpty(serial)) {
                                // Each check runs only for a non-empty value; absent values go on
                                // to startOnlineActivation unchecked. A serial must be numeric and at
                                // most 7 characters, so "1234567" passes and "12345678" fails.
                                error = !ActivationUtils.isNumeric(serial);
                                error = error || (serial.length() > 7);
                                if (error) {
                                    throw new ApiException("AutoLaunchError", urlError);
                                }
                            }
                            
                            // check code if entered and for errors (length, hex)
                            if (!ActivationUtils.isEmpty(code)) {
                                // The active token's usesHexCodes decides whether a code must be
                                // hex or numeric; it is never checked against both.
                                errorHex = ad.usesHexCodes() && !ActivationUtils.isHex(code);
                                errorKey = !ad.usesHexCodes() && !ActivationUtils.isNumeric(code);
                                error = errorHex || errorKey;
                                error = error || (code.length() > ActivationUtils.getActivationCodeMaxLength());
                                if (error) {
                                    throw new ApiException("AutoLaunchError", urlError);
                                }
                            }

                            // check erc if entered and for errors (length, hex)
                            if (!ActivationUtils.isEmpty(erc)) {
                                errorHex = ad.usesHexCodes() && !ActivationUtils.isHex(erc);
                                errorKey = !ad.usesHexCodes() && !ActivationUtils.isNumeric(erc);
                                error = errorHex || errorKey;
                                // The "erc" parameter value may have at most 91 characters.
                                error = error || (erc.length() > 91);
                                if (error) {
                                    throw new ApiException("AutoLaunchError", urlError);
                                }
                            }

                            // check user id if entered and for errors (length)
                            if (!ActivationUtils.isEmpty(userId)) {
                                if (userId.length() > 40) {
                                    throw new ApiException("AutoLaunchError", urlError);
                                }
                            }

                            // check challenge if step with challenge is to be shown
                            checkChallenge = (ActivationUtils.isChallengeEnabled()) && (ActivationUtils.isChallengeRequired());

                            // check challenge if entered and for errors (length)
                            if (!ActivationUtils.isEmpty(challenge) && (checkChallenge)) {
                                // Challenge length is checked only when challenge steps are both
                                // supported and required. The limit is the first field's maximum
                                // in the packet entry for the activation's message step.
                                if (challenge.length() > ad.getPacketEntry(activation.getResponse().getStep()).getMaxLengths()[0]) {
                                    throw new ApiException("AutoLaunchError", urlError);
                                }
                            }

                            // start
                            ActivatedRequest ar = new ActivatedRequest(AbstractFlowManager.getInstance().getScreen());
                            // store activation used
                            ar.currentOption = activation;
                            // The flow is registered as current before startOnlineActivation runs, and
                            // the call reaches it through getCurrentFlow.
                            AbstractFlowManager.getInstance().setCurrentFlow(ar);
                            ((ActivatedRequest) AbstractFlowManager.getInstance().getCurrentFlow()).startOnlineActivation(serial, code, erc, userId, challenge);
                            return;

                        } else {
                            MultiDeviceActivation sdActivation = ((MultiDeviceActivation) aState);
                            String urlError = FlowManager.getActiveTable().getStatusStore().getError("AutoLaunchError").getText();
                            String sna = sdActivation.getLicenseActivation().getError("SerialNumberAlreadyActivated").getText();

                            // first check if already activated
                            if ((ActivationUtils.anyActiveInstance()) && (!ActivationUtils.isMultiAccount())) {
                                throw new ApiException("SerialNumberAlreadyActivated", sna);
                            }

                            // start
                            LicenseActivationState lar = new LicenseActivationState(AbstractFlowManager.getInstance().getScreen());
                            // store activation used
                            lar.currentOption = sdActivation;

                            // Unlike the standard branch, the flow object is created before the
                            // credential check and is handed to startWithCredential.
                            if (sdActivation.getLicenseActivation().isOnline()) {
                                // credential selection needed
                                startWithCredential(params, lar, urlError);
                                return;
                            }

                            // continue
                            AbstractFlowManager.getInstance().setCurrentFlow(lar);
                            ((LicenseActivationState) AbstractFlowManager.getInstance().getCurrentFlow()).proceed();
                            return;
                        }

                    }
                }
                // no type was matched - check for custom scenario
                startByName(type, params);
            }
        } catch (ApiException e) {
            // secureChannel is set only after storeSecureParams has succeeded. A failure while
            // storing those parameters is therefore shown on screen rather than redirected.
            if (secureChannel) {
                getInstance().redirectForError(e);
            } else {
                // show error on unsecure URL flows
                AbstractFlowManager.getInstance().getScreen().showError(new ErrorEvent(e));
            }
        }
    }

    /**
     * Parse parameters for secure URL and store them in the local variables.
     * 
     * @param params parameters
     *
     * @throws ApiException if a parameter is missing or not allowed
     */
    public final void storeSecureParams(Hashtable params) throws ApiException {
        // x-success, x-error, x-cancel and secure_message must all be present and non-empty. Any
        // failure inside, including the ApiExceptions raised here, is rethrown as a single
        // AutoLaunchError.
        try {
            if ((params == null) || (params.isEmpty())) {
                throw new ApiException("AutoLaunchError", FlowManager.getActiveTable().getStatusStore().getError("AutoLaunchError").getText());
            }
            successUrl = (String) params.get("x-success");
            errorUrl = (String) params.get("x-error");
            cancelUrl = (String) params.get("x-cancel");
            secureMessage = (String) params.get("secure_message");

            if (ActivationUtils.isEmpty(successUrl) || ActivationUtils.isEmpty(errorUrl) ||
                    ActivationUtils.isEmpty(cancelUrl) || ActivationUtils.isEmpty(secureMessage)) {
                throw new ApiException("AutoLaunchError", FlowManager.getActiveTable().getStatusStore().getError("AutoLaunchError").getText());
            }
            // Decoding happens before the allow-list check, so the decoded form is the one
            // compared and later opened. secureMessage is stored as received, without decoding.
            successUrl = decodeUrlValue(successUrl);
            errorUrl = decodeUrlValue(errorUrl);
            cancelUrl = decodeUrlValue(cancelUrl);

            // compare to allowed URLs
            if ((!isAllowedUrl(successUrl)) || (!isAllowedUrl(errorUrl)) || (!isAllowedUrl(cancelUrl))) {
                throw new ApiException("AutoLaunchError", FlowManager.getActiveTable().getStatusStore().getError("AutoLaunchError").getText());
            }
        } catch (Exception e) {
            throw new ApiException("AutoLaunchError", FlowManager.getActiveTable().getStatusStore().getError("AutoLaunchError").getText());
        }

    }

    /**
     * Continue secure URL activation by processing the secure message.
     */
    public final void continueActivation() {
        // Each failed precondition redirects with an error code and stops. The code is 2 when
        // multiple accounts are not allowed or there is no key index, and 4 when online is
        // disabled.
        if (!ActivationUtils.isMultiAccount()) {
            redirectWithErrorCode(2);
            return;
        }

        if (FlowManager.getActiveTable().getApplications().getPreviousIndex() == -1) {
            // no key for diversification
            redirectWithErrorCode(2);
            return;
        }

        // online must be enabled for this scenario
        if (!ActivationUtils.isOnlineEnabled()) {
            redirectWithErrorCode(4);            
            return;
        }

        // continue by processing the secure_message
        ActivityHost activationContext = AbstractFlowManager.getInstance().getScreen();
        // The presenter is made current before submitInput, so code reached from that call finds
        // it through getCurrentFlow.
        TransactionPresenter tPresenter = new TransactionPresenter(activationContext);
        AbstractFlowManager.getInstance().setCurrentFlow(tPresenter);
        tPresenter.submitInput(secureMessage);
    }

    /**
     * Perform redirect to success URL flow for OTP.
     *
     * @param otp one time password
     */
    public final void sendOtpRedirect(String otp) {
        HttpRequest request = new HttpRequest();
        request.setUrl(successUrl);
        // The success URL receives the password only if it carries the "%_OTP_%" marker. This
        // relies on storeSecureParams having set successUrl.
        ActivationUtils.putParameter(request, "%_OTP_%", otp);
        openRedirect(request);
    }

    /**
     * Perform redirect to cancel URL flow.
     */
    public final void redirectCancel() {
        redirectTo(cancelUrl);
    }

    /**
     * Perform redirect to error URL flow.
     *
     * @param ae ApiException
     */
    public final void redirectForError(ApiException ae) {
        // determine errorCode
        int errorCode;
        // Maps error keys to codes: RootDetection gives 3, the two message-validity keys give 5,
        // the license key gives 6, the signature key gives 7, ApplicationLocked gives 8,
        // SVModified and the crypto index key give 2, and anything else gives 1.
        String key = ae.getErrorCode();

        if ("RootDetection".equals(key)) {
            errorCode = 3;
        } else {
            if ("TransactionMessageImageNotValid".equals(key) ||
                    "TransactionMessageNotValid".equals(key)) {
                errorCode = 5;
            } else {
                if ("TransactionMessageLicenseIncorrect".equals(key)) {
                    errorCode = 6;
                } else {
                    if ("TransactionMessageSignatureNotValid".equals(key)) {
                        errorCode = 7;
                    } else {
                        if ("ApplicationLocked".equals(key)) {
                            errorCode = 8;
                        } else {
                            if ("SVModified".equals(key) || "TransactionMessageCryptoApplicationIndexIncorrect".equals(key)) {
                                errorCode = 2;
                            } else {
                                errorCode = 1;
                            }
                        }
                    }
                }
            }
        }
        redirectWithErrorCode(errorCode);
    }

    /**
     * Perform redirect to error URL flow.
     *
     * @param errorCode int
     */
    private void redirectWithErrorCode(int errorCode) {
        // Appends the code with "?" or "&", depending on whether the error URL already has a
        // query. A URL ending "/err" becomes "/err?ErrorCode=5", and one ending "/err?a=1" becomes
        // "/err?a=1&ErrorCode=5".
        char separator;
        StringBuffer errorUrlToCall = new StringBuffer(errorUrl);
        if (errorUrl.indexOf("?") == -1) {
            // no parameters in the URL
            separator = '?';
        } else {
            // some parameters in the URL
            separator = '&';
        }
        // append error code
        errorUrlToCall.append(separator).append("ErrorCode=").append(errorCode);
        redirectTo(errorUrlToCall.toString());
    }

    /**
     * Perform redirect to URL flow.
     *
     * @param url String
     */
    private void redirectTo(String url) {
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        openRedirect(request);
    }

    /**
     * Open redirect URL.
     *
     * @param request HttpRequest
     */
    private static void openRedirect(HttpRequest request) {
        try {
            // A failed redirect is shown on screen rather than thrown, so callers never see it.
            AbstractFlowManager.getInstance().handleRequest(request);
        } catch (ApiException e) {
            AbstractFlowManager.getInstance().getScreen().showError(new ErrorEvent(e));
        }
    }

    /**
     * Decode provided URL parameter value, twice if it is still encoded after the first decoding.
     *
     * @param param String value in encoded form
     *
     * @return decoded String
     */
    private static String decodeUrlValue(String param) {
        String result = ActivationUtils.urlDecode(param);
        // "%3A%2F%2F" is the percent-encoded "://". Finding it after one decode means the value
        // was encoded twice. At most two decodes are ever applied.
        if (result.indexOf("%3A%2F%2F") != -1) {
        	// the string was double encoded - decode again
            result = ActivationUtils.urlDecode(result);
        }
        return result;
    }

    /**
     * Check whether given URL matches one of the allowed URLs in the activation configuration
     *
     * @param url String
     *
     * @return boolean
     */
    private static boolean isAllowedUrl(String url) {
        boolean result = false;
        // The URL is allowed if it matches any configured entry, so an empty list rejects every
        // URL.
        List allowed = FlowManager.getActiveTable().getStatusStore().getActivationMessages();
        for (int i = 0; i < allowed.size(); i++) {
            if (matchesAllowedPrefix(url, ((HttpRequest) allowed.get(i)).getUrl())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Check whether given URL starts with the allowed URL and continues only at a URL component boundary.
     *
     * @param url String
     * @param prefix String allowed URL
     *
     * @return boolean
     */
    private static boolean matchesAllowedPrefix(String url, String prefix) {
        // A plain startsWith is not enough. The URL must equal the prefix, or the prefix must end
        // in one of / ? # & = :, or the URL must continue with / ? or #. For a prefix ending in
        // "cb", "cb/x" and "cb?x" match while "cbx" is rejected. A null or empty prefix never
        // matches.
        if ((prefix == null) || (prefix.length() == 0) || (!url.startsWith(prefix))) {
            return false;
        }
        if (url.length() == prefix.length()) {
            return true;
        }
        if ("/?#&=:".indexOf(prefix.charAt(prefix.length() - 1)) != -1) {
            return true;
        }
        return "/?#".indexOf(url.charAt(prefix.length())) != -1;
    }

    /**
     * Start activation based on custom scenario name.
     *
     * @param type String
     * @param params Hashtable
     *
     * @throws ApiException if the parameters are not valid
     */
    private static void startByName(String type, Hashtable params) throws ApiException {
        // Looks up a DataFieldsActivation profile by name and picks the account by serial number,
        // defaulting to the first. It then either navigates directly or starts a
        // ChallengeResponseFlow with values taken from the URL.
        StoreHolder holder = FlowManager.getActiveTable();
        // get errors strings
        String urlError = holder.getStatusStore().getError("AutoLaunchError").getText();
        String urlSnf = holder.getStatusStore().getError("AutoLaunchSerialNumberNotFound").getText();

        // get serial number
        String serial = null;
        if (params != null) {
            // The serial is removed from the table, not just read.
            serial = (String) params.remove("serialnumber");
        }
        // When multiple instances are allowed, a missing serial is an error instead of falling
        // back to the first account.
        if ((ActivationUtils.isEmpty(serial)) && (ActivationUtils.isMultiAccount())) {
            // multiple installations; serial must be provided
            throw new ApiException("AutoLaunchError", urlError);
        }

        ActivationData ad = null;
        List arrayList = StorageManager.getInstance().getState().getAccounts();
        if (!ActivationUtils.isEmpty(serial)) {
            // try to find corresponding device
            Account targetCredential = null;
            // Serial numbers match case-insensitively. The loop does not stop at a match, so if
            // several accounts share a serial the last one wins.
            for (int i = 0; i < arrayList.size(); i++) {
                Account o = (Account) arrayList.get(i);
                ActivationData iterData = StorageManager.getToken(o);
                if (serial.toLowerCase().equals(iterData.getSerialNumber().toLowerCase())) {
                    targetCredential = o;
                    ad = iterData;
                }
            }
            if (targetCredential == null) {
                throw new ApiException("AutoLaunchSerialNumberNotFound", urlSnf);
            }

            // store selected credential
            AbstractFlowManager.getInstance().setSelectedCredential(targetCredential);
        } else {
            // no serial number given -> use the first account
            if (arrayList.size() > 0) {
                AbstractFlowManager.getInstance().setSelectedCredential((Account) arrayList.get(0));
                ad = StorageManager.getToken((Account) arrayList.get(0));
            } else {
                // no account stored
                ad = StorageManager.getToken((Account) null);
            }
        }

        // Also covers getToken returning null in the no-account case.
        if ((ad == null) || (!ad.isConfigured())) {
            AbstractFlowManager.getInstance().handleNavigation(18);
            return;
        }

        List dataFields = FlowManager.getActiveTable().getApplications().getApplications();
        DataFieldsActivation toSend = null;

        // find the task with the given name
        for (int i = 0; (!(toSend != null)) && (i < dataFields.size()); ++i) {
            if (!(dataFields.get(i) instanceof DataFieldsActivation)) {
                continue;
            }
            if (((DataFieldsActivation) dataFields.get(i)).getName().toLowerCase().equals(type.toLowerCase())) {
                // the task is found - store it, stop loop
                toSend = (DataFieldsActivation) dataFields.get(i);
            }
        }

        if (!(toSend != null)) {
            // custom unknown type
            throw new ApiException("AutoLaunchError", urlError);
        }

        // selected task found
        if ((toSend != null) && (!toSend.isInteractive())) {
            // navigate directly to the task target
            AbstractFlowManager.getInstance().handleNavigation(ActivationUtils.getNavigationTarget(toSend));
            return;
        }

        // pe is read only for interactive tasks, since non-interactive ones have already returned.
        PacketEntry pe = ad.getPacketEntry(toSend.getStep());

        if (ActivationUtils.isDataFieldEnabled(toSend)) {

            // open the next screen to show the custom text and possibly entry fields
            byte nrOfFields = pe.getFieldCount();
            // Suppressed mode gives an empty value array, so no URL values are read.
            if (ActivationUtils.isDataFieldSuppressed(toSend)) {
                nrOfFields = 0; // force suppressed mode
            }

            String[] fieldsValues = new String[nrOfFields];

            String challenge = null;

            // input values are taken only in case nrOfFields > 0

            if ((nrOfFields > 0) && (params != null)) {
                // A single field takes its value from "challenge". Several fields take "dtf1" to
                // "dtfN", so three fields read dtf1, dtf2 and dtf3. Empty values leave null in the
                // array, and a value over its field's maximum length aborts the whole request.
                if (nrOfFields == 1) {
                    challenge = (String) params.get("challenge");
                    if (!ActivationUtils.isEmpty(challenge)) {
                        int maxLength = pe.getMaxLengths()[0];
                        if (challenge.length() > maxLength) {
                            throw new ApiException("AutoLaunchError", urlError);
                        }
                        fieldsValues[0] = challenge;
                    }
                } else {
                    for (int i = 0; i < nrOfFields; i++) {
                        String name = "dtf" + (i  + 1);
                        String value = (String) params.get(name);
                        if (!ActivationUtils.isEmpty(value)) {
                            int maxLength = pe.getMaxLengths()[i];
                            if (value.length() > maxLength) {
                                throw new ApiException("AutoLaunchError", urlError);
                            }
                            fieldsValues[i] = value;
                        }
                    }
                }
            }

            // start the ChallengeResponseFlow
            AbstractFlowManager.getInstance().setCurrentFlow(
                    new ChallengeResponseFlow(AbstractFlowManager.getInstance().getScreen(), dataFields.indexOf (toSend)));
            ((ChallengeResponseFlow) AbstractFlowManager.getInstance().getCurrentFlow()).setDtfValues(fieldsValues);
            
            // proceed
            AbstractFlowManager.getInstance().getCurrentFlow().resume();
            return;
        } else {
            AbstractFlowManager.getInstance().handleNavigation(18);
            return;
        }

    }

    /**
     * Start activation flow that needs credential selection, using the values from the URL parameters.
     *
     * @param params Hashtable
     * @param ar ActivationFlow
     * @param urlError String error
     *
     * @throws ApiException if the parameters are not valid
     */
    private static void startWithCredential(Hashtable params, ActivationFlow ar, String urlError) throws ApiException {
        // identifier, code and password are each limited to 40 characters, and code must also be
        // printable. Empty values pass unchecked. The flow is made current before activate is
        // called.
        String identifier = null;
        String code = null;
        String password = null;
        String userId = null;

        if (params != null) {
            identifier = (String) params.get("identifier");
            code = (String) params.get("authorizationcode");
            password = (String) params.get("activationpassword");
            userId = (String) params.get("userid");
        }
        if ((!ActivationUtils.isEmpty(identifier)) && (identifier.length() > 40)) {
            throw new ApiException("AutoLaunchError", urlError);
        }
        if ((!ActivationUtils.isEmpty(code)) && ((code.length() > 40) || (!ActivationFlow.isPrintable(code)))) {
            throw new ApiException("AutoLaunchError", urlError);
        }
        if ((!ActivationUtils.isEmpty(password)) && (password.length() > 40)) {
            throw new ApiException("AutoLaunchError", urlError);
        }

        // everything OK
        AbstractFlowManager.getInstance().setCurrentFlow(ar);
        ((ActivationFlow) AbstractFlowManager.getInstance().getCurrentFlow()).activate(identifier, code, password, userId);
    }
}
