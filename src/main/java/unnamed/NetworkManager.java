/*
 * Sends a filled-in HTTP request through a subclass-supplied connection, turns the response body
 * into a Hashtable and applies server-side rules before returning it. sendRequest first calls
 * fillRequestParameters, then openConnection, checks the status code, reads the body, and parses
 * it either as XML or as semicolon-separated key=value pairs through parseKeyValues. It then
 * applies the server time to the flow manager's deadline, saves storage, and turns a non-zero
 * RETCODE into an ApiException. While AbstractFlowManager reports it is stopped, failures are
 * swallowed and null is returned. release always runs after each request.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public abstract class NetworkManager {

    /**
     * Shared singleton; nothing in this class assigns it, so code with access to this protected
     * field must set it before the first getInstance call.
     */
    protected static NetworkManager instance;

    public static NetworkManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractNetworkManager not initialized");
        }
        return instance;
    }

    /**
     * Sends an HTTP request and parses the server response.
     *
     * <p>Handles both HTML key-value format (&lt;html&gt;key=value;...&lt;/html&gt;) and XML
     * format (&lt;?xml...&gt;). Validates HTTP status code (200-299 success, 400-599 error)
     * and checks response return codes. Throws no exception while the flow manager reports
     * that it is stopped.</p>
     *
     * @param request the HTTP request to send
     * @param messages the message section for error messages
     * @return parsed response data as key-value pairs, or null while the flow manager is stopped
     * @throws ApiException if network error or error response (unless the flow manager is stopped)
     */
    public final Hashtable sendRequest(HttpRequest request, ActivationSection messages) throws ApiException {
        // Declared outside the try so the finally block can close the stream, and the
        // post-processing after it can use the parsed table.
        Hashtable responseData = null;
        RawHttpResponse response = null;
        ByteArrayOutputStream bytes = null;

        try {
            fillRequestParameters(request);
            response = openConnection(request);

            int statusCode = response.getStatusCode();

            // Status routing: 200 to 299 continue; 400 to 599 give HttpError with the code filled
            // in (404 gives a message containing "404"); anything else, such as 302 or 600, gives
            // NetworkNotReachable.
            if (statusCode < 200 || statusCode >= 300) {
                if (statusCode >= 400 && statusCode <= 599) {
                    // Uses the messages section passed in, whereas the NetworkNotReachable text
                    // below comes from the active table's messages.
                    String httpError = ActivationUtils.replacePlaceholder(messages.getError("HttpError").getValue(), "%_ErrorCode_%", Integer.toString(statusCode));
                    // Thrown inside the try, so the ApiException catch below receives it and
                    // applies the stopped check.
                    throw new ApiException("HttpError", httpError);
                }
                else {
                    throw new ApiException("NetworkNotReachable", FlowManager.getActiveTable().getMessages().getError("NetworkNotReachable").getValue());
                }
            }

            int length = 0;

            byte[] buffer = new byte[2048];
            bytes = new ByteArrayOutputStream();

            // Copies the body in chunks of up to 2048 bytes until the stream signals its end with
            // -1.
            while ((length = response.getContent().read(buffer)) != -1) {
                bytes.write(buffer, 0, length);
            }

            byte[] byteData = bytes.toByteArray();

            // Decodes with the platform default charset, because no charset is passed.
            String responseString = new String(byteData);

            // The format is chosen by a substring search: "<?xml" anywhere in the body selects the
            // XML parser, and otherwise the body is treated as key=value pairs.
            if (responseString.indexOf("<?xml") == -1) {
                responseData = parseKeyValues(responseString);
            }
            else {
                responseData = ActivationUtils.parseServerResponse(responseString);
            }
        }
        catch (ApiException e) {
            // A stopped flow turns any failure into a null result instead of an exception.
            if (!AbstractFlowManager.getInstance().isStopped()) {
                throw e;
            }
            return null;
        }
        catch (Exception ex) {
            // Any other failure, such as an IOException from the connection or a runtime error
            // while parsing, is wrapped as NetworkNotReachable, keeping the cause.
            if (!AbstractFlowManager.getInstance().isStopped()) {
                throw new ApiException("NetworkNotReachable", FlowManager.getActiveTable().getMessages().getError("NetworkNotReachable").getValue(), ex);
            }
            return null;
        }
        finally {
            // Runs on success, on failure and on the early return null. An exception thrown here
            // replaces whatever the try or catch blocks were throwing or returning.
            try {
                release();
                if (bytes != null) {
                    bytes.close();
                }
            }
            catch (Exception e) {
                throw new ApiException("NetworkNotReachable", FlowManager.getActiveTable().getMessages().getError("NetworkNotReachable").getValue(), e);
            }
        }

        // The stopped state is checked again here because it can change while the request runs.
        // When stopped, the parsed data is dropped.
        if (!AbstractFlowManager.getInstance().isStopped()) {
            PostdParams.applyIvrParams(responseData);

            String serverTime = (String)responseData.get("SERVERTIME");

            if (!ActivationUtils.isEmpty(serverTime)) {
                // A numeric server time resets the flow deadline to the seconds remaining until
                // that time, and persists the change right away.
                if (ActivationUtils.isNumeric(serverTime)) {
                    long seconds = TicketContext.secondsUntil(Long.parseLong(serverTime));

                    AbstractFlowManager.getInstance().setDeadline(seconds);
                    StorageManager.getInstance().save();
                }
                else {
                    // A non-numeric server time is recorded as return code 999, so the check below
                    // throws CouldNotInitializeServerTime.
                    responseData.put("RETCODE", "999");
                }
            }

            String retCode = (String)responseData.get("RETCODE");
            String message = (String)responseData.get("MESSAGE");
            String fieldName = null;

            // An empty RETCODE or "0" counts as success. Any other code throws.
            if (!ActivationUtils.isEmpty(retCode) && !retCode.equals("0")) {
                if ("999".equals(retCode)) {
                    fieldName = "CouldNotInitializeServerTime";
                    message = messages.getError("CouldNotInitializeServerTime").getValue();
                }
                else if (ActivationUtils.isEmpty(message)) {
                    fieldName = "InternalValidationError";
                    message = ActivationUtils.replacePlaceholder(messages.getError("InternalValidationError").getValue(), "%_ErrorCode_%", retCode);
                }

                throw new ApiException(fieldName, message);
            }
        }
        else {
            responseData = null;
        }

        return responseData;
    }

    /**
     * Parses bodies such as "<html>rc=0;msg=OK</html>". If the configured return-code key is "rc"
     * and the message key is "msg", this yields RETCODE=0 and MESSAGE=OK.
     */
    private static Hashtable parseKeyValues(String initData) {
        Hashtable responseData = new Hashtable();
        // The html wrapper tags and line breaks are stripped before splitting, so they cannot end
        // up inside keys or values.
        initData = initData.trim();
        initData = ActivationUtils.replacePlaceholder(initData, "<html>", "");
        initData = ActivationUtils.replacePlaceholder(initData, "</html>", "");
        initData = ActivationUtils.replacePlaceholder(initData, "\r", "");
        initData = ActivationUtils.replacePlaceholder(initData, "\n", "");

        String[] values = ActivationUtils.splitString(initData, ";");

        for (int i = 0; i < values.length; i++) {
            String[] value = ActivationUtils.splitString(values[i], "=");

            // Only pieces that split into exactly two parts are kept. Entries with no "=", or with
            // more parts, are skipped.
            if (value != null && value.length == 2) {
                String key = (value[0] == null) ? "" : value[0].trim();
                String initialValue = (value[1] == null) ? "" : value[1].trim();

                // Renames the configured response keys to the canonical names read by sendRequest.
                if (key.equals(FlowManager.getActiveTable().getBackwardCompatibility().getResponseKeys().getMessageKey())) {
                    key = "MESSAGE";
                }
                else if (key.equals(FlowManager.getActiveTable().getBackwardCompatibility().getResponseKeys().getRetCodeKey())) {
                    key = "RETCODE";
                }
                else if (key.equals(FlowManager.getActiveTable().getBackwardCompatibility().getResponseKeys().getServerTimeKey())) {
                    key = "SERVERTIME";
                }
                else if (key.equals(FlowManager.getActiveTable().getBackwardCompatibility().getResponseKeys().getXfadKey())) {
                    key = "XFAD";
                }
                else {
                    // Every unrecognised key collapses to "", so each one overwrites the previous
                    // one, and only the last unrecognised value is kept.
                    key = "";
                }

                responseData.put(key, initialValue);
            }
        }

        return responseData;
    }

    /**
     * Fills the request's placeholders with runtime values (version, user identifier,
     * serial and sequence number, device identifier, rooting status, platform name),
     * then replaces all remaining placeholders with empty strings.
     *
     * @param request the HTTP request to fill
     * @throws ApiException if parameter substitution fails
     */
    public static void fillRequestParameters(HttpRequest request) throws ApiException {
        AbstractFlowManager helper = AbstractFlowManager.getInstance();
        DeviceIdentifierManager deviceHandler = DeviceIdentifierManager.getInstance();

        ActivationUtils.putParameter(request, "%_Version_%", AbstractFlowManager.getVersion());

        // The user identifier is filled only when a credential is selected.
        Account instance = helper.getSelectedCredential();

        if (instance != null) {
            ActivationUtils.putParameter(request, "%_UserIdentifier_%", instance.getUserId());
        }

        ActivationData token = StorageManager.getActiveToken();

        if (token != null) {
            ActivationUtils.putParameter(request, "%_SerialNumber_%", token.getSerialNumber());

            // The sequence number is filled only for a token that is not locked.
            if (!token.isLocked()) {
                ActivationUtils.putParameter(request, "%_SequenceNumber_%", String.valueOf(token.getSequenceNumber()));
            }
        }

        ActivationUtils.putParameter(request, "%_DeviceIdentifier_%", deviceHandler.getDeviceId());
        // The rooting status is "true" only when the cached mode equals 2, and "false" for every
        // other value.
        ActivationUtils.putParameter(request, "%_RootingStatus_%", (helper.getCachedMode() == 2) ? "true" : "false");
        ActivationUtils.putParameter(request, "%_PlatformName_%", helper.getPrimaryText());

        // These blanking calls must come after the value calls above. Placed first, they would
        // blank placeholders that should carry values.
        ActivationUtils.putParameter(request, "%_ErrorCode_%", "");
        ActivationUtils.putParameter(request, "%_Nonce_%", "");
        ActivationUtils.putParameter(request, "%_RegistrationIdentifier_%", "");
        ActivationUtils.putParameter(request, "%_AuthorizationCode_%", "");
        ActivationUtils.putParameter(request, "%_OTP_%", "");
        ActivationUtils.putParameter(request, "%_DerivationCode_%", "");
        ActivationUtils.putParameter(request, "%_Challenge_%", "");
        ActivationUtils.putParameter(request, "%_SerialNumber_%", "");
        ActivationUtils.putParameter(request, "%_SequenceNumber_%", "");
        ActivationUtils.putParameter(request, "%_InitialVector_%", "");
        ActivationUtils.putParameter(request, "%_UserIdentifier_%", "");
        ActivationUtils.putParameter(request, "%_TransactionIdentifier_%", "");

        // Blanks every data field placeholder.
        for (int i = 0; i < Keys.PLACEHOLDERS.length; i++) {
            ActivationUtils.putParameter(request, Keys.PLACEHOLDERS[i], "");
        }

        ActivationUtils.putParameter(request, "%_PublicKey_%", "");
        ActivationUtils.putParameter(request, "%_Version_%", "");
        ActivationUtils.putParameter(request, "%_PlatformName_%", "");
        ActivationUtils.putParameter(request, "%_DeviceIdentifier_%", "");
        ActivationUtils.putParameter(request, "%_InstanceName_%", "");
        ActivationUtils.putParameter(request, "%_RootingStatus_%", "");
    }

    /**
     * Subclass hook that performs the actual request. Its IOException reaches the generic catch in
     * sendRequest and becomes NetworkNotReachable.
     */
    protected abstract RawHttpResponse openConnection(HttpRequest request) throws IOException;

    /**
     * Subclass hook called in the finally block of sendRequest after every request. A failure here
     * surfaces as NetworkNotReachable.
     */
    protected abstract void release() throws ApiException;

}
