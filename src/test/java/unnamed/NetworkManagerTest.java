/*
 * Runs end-to-end request scenarios under Robolectric against a StandInServer on port 18080. setUp
 * loads stored state and the flow tables, forces the root-detection verdict, seeds the server with
 * the active token's static vector and registers user alice (registration R1, authorization A1,
 * activation password PW1). Each test copies a request template from the active table, fills its
 * %_..._% placeholders through send(), and checks the parsed reply Hashtable or the ApiException
 * message returned by error(). Later steps use earlier replies: activation replies yield tokens
 * whose codes the server then verifies. tearDown stops the server and restores the locale that
 * setUp and one test change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * Each kind of request of the shipped configuration goes through NetworkManager to the running
 * stand-in server; the reply is what the app's own classes act on.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    /**
     * Local password that activation protects each token under and that every code computation
     * must repeat; it is separate from the server's activation password PW1.
     */
    private static final String PASSWORD = "1234";
    /**
     * Default locale saved in setUp and put back in tearDown, since tests change the process-wide
     * default.
     */
    private Locale locale;
    private StandInServer server;
    private StoreHolder table;
    private AbstractFlowManager manager;
    private Host host;

    /** The activity as the tasks see it: keeps the message shown. */
    static final class Host implements ActivityHost {
        /**
         * Last error event shown; null until a task reports one.
         */
        ErrorEvent shown;

        public String getInputValue(int fieldId) {
            return null;
        }

        public int getScreenState() {
            return 0;
        }

        public void setScreenState(int screenState) {
        }

        public void exit() {
        }

        public void showScreen(ScreenModel screen) {
        }

        public void showError(ErrorEvent event) {
            shown = event;
        }

        public void showPopup(PopupMessage popup) {
        }

        public void dismissProgress() {
        }
    }

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        // Fixed before the tables load so the run does not depend on the machine's locale; the
        // multi-device test reloads the tables under another one.
        Locale.setDefault(Locale.US);
        // The device identifier is set before storage loads and before computeDeviceId runs at the
        // end of this sequence.
        SecureStoreTest.setDevice(RuntimeEnvironment.getApplication(), "android-id-1");
        StorageManager.getInstance().loadFromStorage();
        FlowManager.getInstance().loadTables();
        // The active table is taken only after loadTables, which itself follows loadFromStorage.
        table = FlowManager.getActiveTable();
        DeviceIdentifierManager.getInstance().computeDeviceId();
        manager = AbstractFlowManager.getInstance();
        // Root detection cannot pass here (its keys are empty): the test gives the verdict, not rooted.
        Field mode = AbstractFlowManager.class.getDeclaredField("cachedMode");
        mode.setAccessible(true);
        mode.setByte(manager, (byte) 1);
        host = new Host();
        // The server issues tokens from the app's template (the configuration's static vector).
        server = new StandInServer(18080, ActivationUtils.bytesToHex(StorageManager.getActiveToken().getStaticVector()));
        // Started before the registration request below, which needs it listening.
        server.start();
        HttpRequest user = new HttpRequest();
        user.setMethod("POST");
        user.setUrl("http://127.0.0.1:18080/admin/user");
        user.setBody("registrationId=R1&authorizationCode=A1&activationPassword=PW1&userId=alice");
        // Registers on the server the values the tests later send: R1/A1 for activation, PW1 to
        // unwrap the key, alice as the expected USERID. The reply is not checked.
        NetworkManager.getInstance().sendRequest(user, table.getMessages());
    }

    @After
    public void tearDown() {
        // Null when setUp failed before the server was created.
        if (server != null) {
            server.stop();
        }
        Locale.setDefault(locale);
    }

    /** A copy of the template with the given placeholders filled, sent as the app sends it. */
    private static Hashtable send(HttpRequest template, ActivationSection section, String... placeholders) {
        HttpRequest request = template.copy();
        for (int i = 0; i < placeholders.length; i += 2) {
            ActivationUtils.putParameter(request, placeholders[i], placeholders[i + 1]);
        }
        return NetworkManager.getInstance().sendRequest(request, section);
    }

    /**
     * Returns the ApiException message. A normal reply ends the test through fail, which throws,
     * so the final return is never reached.
     */
    private static String error(HttpRequest template, ActivationSection section, String... placeholders) {
        try {
            send(template, section, placeholders);
        } catch (ApiException e) {
            return e.getMessage();
        }
        fail("no error reply");
        return null;
    }

    /** A new account, selected. */
    private Account select() {
        Account account = new Account();
        // Added to the stored state and selected so later activation data and stored results
        // attach to this account.
        StorageManager.getInstance().getState().addAccount(account);
        manager.setSelectedCredential(account);
        return account;
    }

    private StandardActivationMode online() {
        // Entry 1 of the activation list is taken as the online mode; any other type there makes
        // the cast throw.
        return (StandardActivationMode) table.getActivationList().getItems().get(1);
    }

    /** Online activation (registration) of a new selected account; returns its post-activation. */
    private PostActivation activateOnline() throws CodedException {
        StandardActivationMode online = online();
        // R1 and A1 match the registration made in setUp, so the server replies with the user and
        // the wrapped key.
        Hashtable reply = send(online.getData().getMessages().getDataSpec(), online.getData(),
                "%_RegistrationIdentifier_%", "R1", "%_AuthorizationCode_%", "A1");
        assertEquals("alice", reply.get("USERID"));
        // The key comes wrapped under the user's activation password.
        ActivationData token = new ActivationData((String) reply.get("XFAD")).activate(null, "PW1", PASSWORD);
        assertTrue(token.isConfigured());
        Account account = select();
        // Both vectors of the unwrapped token are copied into the new selected account.
        account.setSv(token.getStaticVector());
        account.setDv(token.getDynamicVector());
        return online.getResponse();
    }

    @Test
    public void timeSyncStoresTheOffsetToTheServerClock() throws Exception {
        Account account = select();
        // The server clock is set 3600 seconds ahead; the stored offset may differ by up to 2
        // seconds for the time between request and reply.
        server.setClockOffset(3600);
        StatusTask task = new StatusTask(host);
        task.execute();
        task.onComplete();
        assertEquals("Time synchronized", host.shown.getMessage());
        // The offset is read from the state slot chosen by whether the account is the default one.
        long offset = StorageManager.getInstance().getState().getTimestamp(account.isDefault());
        assertTrue("offset " + offset, Math.abs(offset - 3600) <= 2);
    }

    @Test
    public void onlineActivationGivesATokenWhoseCodesTheServerChecks() throws Exception {
        // A2 does not match the registered code. Activation with A1 still succeeds right after, so
        // the rejection leaves the registration usable.
        assertEquals("Registration identifier or authorization code not valid", error(online().getData().getMessages().getDataSpec(),
                online().getData(), "%_RegistrationIdentifier_%", "R1", "%_AuthorizationCode_%", "A2"));
        PostActivation post = activateOnline();
        // The confirmation code is computed at the post-activation's step, with the same password
        // the token was protected under.
        String otp = ActivationUtils.computeSectionCode(post, post.getStep(), PASSWORD, null, false).getName();
        HttpRequest confirmation = post.getScanState().getDataSpec();
        String step = Integer.toString(post.getStep());
        // RETCODE 0 is what marks the account verified.
        assertEquals("0", send(confirmation, post, "%_OTP_%", otp, "%_CryptoAppIndex_%", step).get("RETCODE"));
        // Sending the identical code again is refused by the server.
        assertEquals("Code not valid", error(confirmation, post, "%_OTP_%", otp, "%_CryptoAppIndex_%", step));

        // Log-on with internal validation: the next code, checked by the server.
        DataFieldsActivation validate = null;
        for (Object action : table.getApplications().getApplications()) {
            // The last closed DataFieldsActivation wins. If none exists, validate stays null and
            // building the request fails.
            if (action instanceof DataFieldsActivation && ((DataFieldsActivation) action).getOptions().isClosed()) {
                validate = (DataFieldsActivation) action;
            }
        }
        HttpRequest request = ActivationUtils.buildRequestFor(validate);
        ActivationUtils.putParameter(request, "%_OTP_%",
                ActivationUtils.computeSectionCode(validate, validate.getIndex(), PASSWORD, null, false).getName());
        ResultTask task = new ResultTask(host, validate, request);
        task.execute();
        // onComplete hands the reply's outcome to the host, which stores the event checked below.
        task.onComplete();
        assertEquals("Code valid", host.shown.getMessage());
    }

    @Test
    public void multiDeviceActivationGoesThroughLicenceAndInstance() throws Exception {
        Locale.setDefault(Locale.FRANCE);
        FlowManager.getInstance().loadTables();
        // The table is reloaded after the locale change and the field reassigned, so every lookup
        // below uses the table loaded under FRANCE.
        table = FlowManager.getActiveTable();
        MultiDeviceActivation multi = (MultiDeviceActivation) table.getActivationList().getMultiDeviceActivations().get(0);
        LicenseActivation licence = multi.getLicenseActivation();
        Hashtable reply = send(licence.getPinOptions().getDataSpec(), licence,
                "%_RegistrationIdentifier_%", "R1", "%_AuthorizationCode_%", "A1");
        ParseResult licenceMessage = TicketContext.parseTicket((String) reply.get("LICENSE_ACTIVATION_MESSAGE"));
        // Error code 0 in the parsed licence ticket means the server accepted R1/A1.
        assertEquals(0, licenceMessage.getErrorCode());
        // The app checks the licence is for its token and gives this device's code.
        String deviceCode = ActivationHandler.activateWithToken(licence, licenceMessage.getResource());
        String serial = licenceMessage.getResource().serialNumber;

        InstanceActivation instance = multi.getInstanceActivation();
        HttpRequest instanceRequest = instance.getDataSpecHolder().getRequestTemplate();
        // The instance request carries the serial from the licence ticket and the device code the
        // app produced from it.
        reply = send(instanceRequest, instance, "%_SerialNumber_%", serial, "%_DeviceCode_%", deviceCode,
                "%_RegistrationIdentifier_%", "R1");
        ParseResult instanceMessage = TicketContext.parseTicket((String) reply.get("INSTANCE_ACTIVATION_MESSAGE"));
        assertEquals(0, instanceMessage.getErrorCode());
        Account account = select();
        // Writes the activated token into the account selected just before; the serial check below
        // reads it back from that account.
        ActivationHandler.activateWithBiometry(multi, instanceMessage.getResource(), PASSWORD, PASSWORD, null);
        assertEquals(serial, new ActivationData(account).getSerialNumber());

        PostActivation post = multi.getResponse();
        // The code comes from the instance ticket's resource, and the CHALLENGE from the instance
        // reply is sent along with it.
        String otp = ActivationUtils.computePostActivationCode(PASSWORD, instanceMessage.getResource(), post.getStep(), post, false).getName();
        assertEquals("0", send(post.getScanState().getDataSpec(), post, "%_OTP_%", otp,
                "%_CryptoAppIndex_%", Integer.toString(post.getStep()), "%_Challenge_%", (String) reply.get("CHALLENGE")).get("RETCODE"));
    }

    @Test
    public void pendingTransactionsAreListedAndTheirSignaturesChecked() throws Exception {
        // A token activated online gives a serial the server knows, so the transaction below can
        // be filed for it.
        activateOnline();
        String serial = StorageManager.getActiveToken().getSerialNumber();
        HttpRequest add = new HttpRequest();
        add.setMethod("POST");
        add.setUrl("http://127.0.0.1:18080/admin/transaction");
        // The admin endpoint files one pending transaction with three fields for this serial;
        // field3 is the value checked later.
        add.setBody("serial=" + serial + "&field1=12345678&field2=250&field3=Rent");
        NetworkManager.getInstance().sendRequest(add, table.getMessages());

        TransactionSigningPage page = (TransactionSigningPage) table.getApplications().getApplications()
                .get(table.getApplications().getSelectedIndex());
        // The log-on code is computed at the page's list index and authorizes fetching the pending
        // list.
        String logOn = ActivationUtils.computeTransactionResult(page, page.getListIndex(), PASSWORD, null, false).getName();
        List transactions = ActivationUtils.fetchTransactionList(logOn);
        assertEquals(1, transactions.size());
        TransactionInfo tx = (TransactionInfo) transactions.get(0);
        // Sized by the field count of the packet entry at the list size. Field indexes are
        // 1-based, so field3 ("Rent") lands in values[2].
        String[] values = new String[StorageManager.getActiveToken().getPacketEntry(page.getListSize()).getFieldCount()];
        for (Object f : tx.getFields()) {
            values[((TransactionField) f).getIndex() - 1] = ((TransactionField) f).getValue();
        }
        assertEquals("Rent", values[2]);

        try {
            // A made-up code must be rejected with the server's message before a real signature is
            // sent.
            ActivationUtils.validateTransaction("00000000", tx.getKey());
            fail("no error reply");
        } catch (ApiException e) {
            assertEquals("Code not valid", e.getMessage());
        }
        // The signature covers the transaction's field values and is computed at the page's list
        // size.
        String signature = ActivationUtils.computeTransactionResult(page, page.getListSize(), PASSWORD, values, false).getName();
        Hashtable result = ActivationUtils.validateTransaction(signature, tx.getKey());
        assertEquals("Transaction " + tx.getKey() + " signed", result.get("TDS_VALIDATION_MESSAGE"));
        // After signing, the server reports no pending transaction left.
        assertTrue(((List) result.get("TDS_VALIDATION_NEW_PENDING_TRANSACTION")).isEmpty());
    }

    /** IVR values of a reply fill the post-dial markers of a request, or cut them when disabled. */
    @Test
    public void ivrValuesFillOrCutThePostDialMarkers() throws Exception {
        // The shipped configuration has no post-dial marker; the test stands for one that has.
        Field found = PostdParams.class.getDeclaredField("postdFound");
        found.setAccessible(true);
        // The flag is static, so the finally block resets it for the other tests in the same JVM.
        found.setBoolean(null, true);
        try {
            // With IVRPOSTD "102" the empty marker value is replaced, giving "tel:555102"; without
            // IVRPOSTD the marker alone is dropped.
            assertEquals("tel:555102", postDial("102", "3", "true", "tel:555;postd=", null).getUrl());
            assertEquals("tel:555", postDial(null, "3", "true", "tel:555;postd=", null).getUrl());
            // When IVR is disabled the marker and its value "9" are cut from the URL, while the
            // body stays as it was.
            HttpRequest cut = postDial("102", "3", "false", "tel:555;postd=9", "a=1");
            assertEquals("tel:555", cut.getUrl());
            assertEquals("a=1", cut.getBody());
        } finally {
            found.setBoolean(null, false);
        }
    }

    private static HttpRequest postDial(String postd, String pause, String enabled, String url, String body) {
        Hashtable ivr = new Hashtable();
        if (postd != null) {
            // Left out rather than stored as null, since Hashtable rejects null values.
            ivr.put("IVRPOSTD", postd);
        }
        ivr.put("IVRPAUSE", pause);
        ivr.put("IVRENABLED", enabled);
        // Runs before applyPostdParams, whose result depends on the reply values given here.
        PostdParams.applyIvrParams(ivr);
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setBody(body);
        PostdParams.applyPostdParams(request);
        return request;
    }
}
