/*
 * Runs a challenge-response application chosen by index from the active table's applications. Once
 * an account is selected, it computes a response code from a password and data fields and sends it
 * in an HTTP request. Data fields come from a scanned QR code on screen 17, from field inputs, or
 * from token and app values; initialDtfs, when given, opens the fields popup directly once. When
 * the application is not flashed and its URL needs no user identifier, the request is sent without
 * selecting an account. The response may be shown first, and the request is either checked in a
 * ResultTask, with validationPending set, or started by the flow manager.
 */
package unnamed;

import java.util.Hashtable;

@SuppressWarnings("serial")
public final class ChallengeResponseFlow extends InstanceSelectFlow {
	/**
	 * Index into the table's applications, returned by getIndex.
	 */
	private int activationIndex;
	private DataFieldsActivation activation;
	/**
	 * When set through setDtfValues, sendWithDtfs uses these values instead of building them.
	 */
	private String[] dtfValues;
	/**
	 * Prefilled field values that display shows once and then clears.
	 */
	private String[] initialDtfs;
	/**
	 * Set while a ResultTask checks the request; handleCancel then resets and reloads the last
	 * screen instead of cancelling normally.
	 */
	private boolean validationPending;

	public ChallengeResponseFlow(ActivityHost parent, int index) {
		super(parent);
		dtfValues = null;
		initialDtfs = null;
		validationPending = false;
		loadActivation(index);
	}
	
	/**
	 * Same as the other constructor, but keeps dtfs so that the first display opens the fields
	 * popup with them.
	 */
	public ChallengeResponseFlow(ActivityHost parent, int index, String[] dtfs) {
		super(parent);
		dtfValues = null;
		initialDtfs = null;
		validationPending = false;
		loadActivation(index);
		initialDtfs = dtfs;
	}
	
	private void loadActivation(int index) {
		activationIndex = index;
		activation = (DataFieldsActivation) FlowManager.getActiveTable().getApplications().getApplications().get(index);
	}
	
	public final void setDtfValues(String[] values) {
		dtfValues = values;
	}

	@Override
	public final void resume() {
		// With geolocation scoring on and a valid activation, checkGeolocation runs instead of
		// display.
		if (ActivationUtils.isGeolocationScoringEnabled() && activation.isValid()) {
			checkGeolocation();
			return;
		}
		display();
	}

	@Override
	protected final void display() {
		try {
			// needsIdentifier is set when the URL contains the user-identifier placeholder. Only then
			// is an account needed; otherwise the request is sent without any selection.
			if (!activation.isFlashed()) {
				HttpRequest request = ActivationUtils.buildRequestFor(activation);
				String[] tokens = new String[] {"%_UserIdentifier_%"};
				boolean needsIdentifier = false;
				for (int x = 0; x < tokens.length; x++) {
					if (request.getUrl().indexOf(tokens[x]) == -1)
						continue;
					needsIdentifier = true;
					break;
				}
				if (!needsIdentifier) {
					reset();
					AbstractFlowManager.getInstance().beginRequest(ActivationUtils.buildRequestFor(activation));
					return;
				}
			}
			// Cleared after use so that the next display goes through account selection in
			// super.display.
			if (initialDtfs != null) {
				screen.show(ActivationUtils.buildFieldsPopup(activation, initialDtfs));
				initialDtfs = null;
			}
			else {
				// super.display selects an account or shows the selection popup, and then calls
				// continueFlow.
				super.display();
			}
		}
		catch (ApiException e) {
			screen.show(ActivationUtils.wrapError(e, false));
			reset();
		}
	}

	@Override
	protected final void continueFlow() throws ApiException {
		// For a flashed application, scanned data fields open the scan popup, multi-account or
		// input-needing applications open the fields screen, and otherwise the response is sent at
		// once with a null password. A non-flashed application just begins its request.
		if (activation.isFlashed()) {
			if (ActivationUtils.hasScannedDataFields(activation)) {
				ScreenModel popup = ActivationUtils.buildPopupForMode(activation.getMode());
				// Screen id 17 routes the scan result to case 17 of handleAction.
				popup.setScreenId(17);
				popup.setTitle(activation.getTitle());
				popup.addItem(new LabelItem(-1, new TextValue(activation.getBody())));
				screen.show(popup);
			}
			else if (ActivationUtils.isMultiAccount() || ActivationUtils.requiresInput(activation)) {
				AbstractFlowManager.getInstance().startTimeoutWatch();
				showDtfScreen(dtfValues);
			}
			else
				sendWithDtfs(null);
		}
		else {
			reset();
			AbstractFlowManager.getInstance().beginRequest(ActivationUtils.buildRequestFor(activation));
		}
	}

	@Override
	public final void handleCancel() {
		// Nothing happens while the flow manager is ready. On screen 17 or while validation is
		// pending, the state is reset and the last screen reloaded; screen 1 only resets, and
		// other screens use the inherited cancel.
		if (!AbstractFlowManager.getInstance().ready)
			if (screen.getCurrentScreen() != 17 && !validationPending) {
				if (screen.getCurrentScreen() == 1)
					reset();
				else
					super.handleCancel();
			}
			else {
				reset();
				try {
					AbstractFlowManager.getInstance().reloadLastScreen();
				}
				catch (ApiException e) {
					screen.show(ActivationUtils.wrapError(e, false));
				}
			}
	}

	@Override
	public final void handleAction(int action) {
		try {
			switch (screen.getCurrentScreen()) {
			case 6:
				// Action 0 goes back, 9 goes home, and any other action sends the response, with
				// an empty password when biometrics will supply it.
				if (action == 0) {
					if (ActivationUtils.isStartupAction() || ActivationUtils.hasScannedDataFields(activation) || !ActivationUtils.hasPreviousScreen()) {
						reset();
						AbstractFlowManager.getInstance().reloadLastScreen();
					}
					else
						screen.exit();
				}
				else if (action == 9) {
					reset();
					AbstractFlowManager.getInstance().showHome();
				}
				else if (ActivationUtils.isBiometricEnabled())
					sendWithDtfs("");
				else
					sendWithDtfs(screen.getInput(2));
				break;
			case 18:
				// Action 10 submits the response kept under RESPONSE_KEY, which respond stores
				// only when the options are warned. Action 9 goes home, 29 proceeds, and other
				// actions exit or reload the last screen.
				if (action != 10) {
					if (action == 9) {
						reset();
						AbstractFlowManager.getInstance().showHome();
					}
					else if (action == 29) {
						reset();
						AbstractFlowManager.getInstance().proceedOrShow(false);
					}
					else if (ActivationUtils.isReturnEnabled() && ActivationUtils.hasPreviousScreen() && !ActivationUtils.isMultiAccount() && !ActivationUtils.isAutoClose())
						screen.exit();
					else {
						reset();
						AbstractFlowManager.getInstance().reloadLastScreen();
					}
				}
				else {
					String otp = ((LabeledPayloadException) getValues().get("RESPONSE_KEY")).getName();
					submitRequest(otp, (String[]) getValues().get("PENDING_DTFS_KEY"));
				}
				break;
			case 17:
				if (action != 0) {
					String value = screen.getInput(12);
					// Input 12 holds the scanned text, and input 15 must be a decimal version
					// number for parseInt.
					int version = Integer.parseInt(screen.getInput(15));
					byte count = StorageManager.getActiveToken().getPacketEntry(activation.getIndex()).getFieldCount();
					Hashtable<String, String> fields = ActivationUtils.parseQrCode(value, version, activation, count > 1);
					// Maps DTF1 to DTF8 to zero-based keys 0 to 7. For example, scanned DTF1 and
					// DTF3 give keys 0 and 2 and leave index at 3.
					Hashtable<Integer, String> indexed = new Hashtable<Integer, String>();
					// index ends as the position of the last field present
					int index = 0;
					if (fields.containsKey("DTF1")) {
						indexed.put(new Integer(0), fields.get("DTF1"));
						index = 1;
					}
					if (fields.containsKey("DTF2")) {
						indexed.put(new Integer(1), fields.get("DTF2"));
						index = 2;
					}
					if (fields.containsKey("DTF3")) {
						indexed.put(new Integer(2), fields.get("DTF3"));
						index = 3;
					}
					if (fields.containsKey("DTF4")) {
						indexed.put(new Integer(3), fields.get("DTF4"));
						index = 4;
					}
					if (fields.containsKey("DTF5")) {
						indexed.put(new Integer(4), fields.get("DTF5"));
						index = 5;
					}
					if (fields.containsKey("DTF6")) {
						indexed.put(new Integer(5), fields.get("DTF6"));
						index = 6;
					}
					if (fields.containsKey("DTF7")) {
						indexed.put(new Integer(6), fields.get("DTF7"));
						index = 7;
					}
					if (fields.containsKey("DTF8")) {
						indexed.put(new Integer(7), fields.get("DTF8"));
						index = 8;
					}
					PacketEntry packet = StorageManager.getActiveToken().getPacketEntry(activation.getIndex());
					byte code = packet.getFieldCount();
					// More fields than the packet allows makes the image invalid; for example,
					// index 3 against a field count of 2.
					if (index > code)
						throw new ApiException("ImageInvalid", activation.getError("ImageInvalid").getText());
					DataFieldState[] data = activation.getDataFields();
					for (int x = 0; x < code; x++) {
						// A field with minimum length 1 must be present in the scan, and any other
						// field must be absent. Present values must also fit the packet's minimum
						// and maximum lengths.
						if (data[x].getMinLength() == 1 && !indexed.containsKey(new Integer(x)) || data[x].getMinLength() != 1 && indexed.containsKey(new Integer(x)))
							throw new ApiException("ImageInvalid", activation.getError("ImageInvalid").getText());
						if (indexed.containsKey(new Integer(x))) {
							String str = indexed.get(new Integer(x));
							if (str.length() > packet.getMaxLengths()[x] || str.length() < packet.getMinLengths()[x])
								throw new ApiException("ImageInvalid", activation.getError("ImageInvalid").getText());
						}
					}
					// Values are kept by DTF position for count fields, null where a field was
					// absent, under PENDING_DTFS_KEY for sendWithDtfs and case 18.
					String[] fieldValues = new String[count];
					for (int x = 0; x < count; x++)
						fieldValues[x] = fields.get("DTF" + (x + 1));
					getValues().put("PENDING_DTFS_KEY", fieldValues);
					if (ActivationUtils.isMultiAccount() || activation.isDirty() || ActivationUtils.requiresInput(activation)) {
						AbstractFlowManager.getInstance().startTimeoutWatch();
						showDtfScreen(fieldValues);
					}
					else
						sendWithDtfs(null);
				}
				else {
					reset();
					AbstractFlowManager.getInstance().reloadLastScreen();
				}
				break;
			}
		}
		catch (ApiException e) {
			if ("CameraPermissionRequired".equals(e.getErrorCode())) {
				screen.show(ActivationUtils.wrapError(e, true));
			}
			else {
				screen.show(ActivationUtils.wrapError(e, false));
			}
		}
	}

	@Override
	protected final void onSkip() {
		reset();
		AbstractFlowManager.getInstance().reloadLastScreen();
	}

	/**
	 * Builds the data field array, then computes the response either after biometric
	 * authentication, using the password held by the biometric manager, or after validating the
	 * given password. A PlainException leads to handleCancel.
	 */
	private void sendWithDtfs(String password) throws ApiException {
		try {
			byte codeLength = StorageManager.getActiveToken().getPacketEntry(activation.getIndex()).getFieldCount();
			String[] dtfs = null;
			// With no fields, dtfs stays null.
			if (codeLength > 0) {
				dtfs = new String[codeLength];
				if (dtfValues != null) {
					dtfs = dtfValues;
				}
				else {
					String pendingDtfs[] = (String[]) getValues().get("PENDING_DTFS_KEY");
					DataFieldState[] dtfStates = activation.getDataFields();
					for (int x = 0; x < codeLength; x++) {
						String value = null;
						// The source of each field is chosen by its lengths, with minimum checks
						// first. Minimum 1 takes the scanned value, and minimum 0 takes input 100
						// plus x, so field 2 reads input 102. Maximum 0 derives the value from the
						// app version, maximum 2 takes the serial number from its fourth
						// character, maximum 3 takes the sequence number, and maximum 1 gives 1
						// when the cached mode is 2, else 0. Any other case leaves the entry null.
						if (dtfStates[x].getMinLength() == 1)
							value = pendingDtfs[x];
						else if (dtfStates[x].getMinLength() == 0)
							value = screen.getInput(100 + x);
						else if (dtfStates[x].getMaxLength() == 0)
							value = ActivationUtils.replacePlaceholder(AbstractFlowManager.getInstance().getVersion(), ".", "");
						else if (dtfStates[x].getMaxLength() == 2)
							value = StorageManager.getActiveToken().getSerialNumber().substring(3);
						else if (dtfStates[x].getMaxLength() == 3)
							value = "" + StorageManager.getActiveToken().getSequenceNumber();
						else if (dtfStates[x].getMaxLength() == 1)
							value = AbstractFlowManager.getInstance().getCachedMode() != 2 ? "0" : "1";
						else
							continue;
						dtfs[x] = value;
					}
				}
			}
			if (ActivationUtils.isBiometricEnabled()) {
				// Once the sensor recognises the finger, the response is made with the password
				// kept for it.
				final String[] values = dtfs;
				BiometricManager.getInstance().authenticate(screen, activation.getMessage("BiometricDescriptionMessage").getText(),
						activation.getError("BiometricAuthenticationFailed").getText(), new BiometricManager.Continuation() {
					@Override
					public void proceed() throws ApiException {
						respond(BiometricManager.getInstance().getPassword(), values);
					}
				});
			}
			else {
				ActivationChecks.validatePassword(StorageManager.getActiveToken(), password, password, activation);
				respond(password, dtfs);
			}
		}
		catch (PlainException e) {
			handleCancel();
		}
	}

	/**
	 * With options enabled, the response is shown in a popup. When warned, it is also kept with
	 * its fields so that case 18 can submit it later; otherwise it is submitted at once.
	 */
	private void respond(String password, String[] dtfs) throws ApiException {
		LabeledPayloadException response = ActivationUtils.computeSectionCode(activation, activation.getIndex(), password, dtfs, activation.isValid());
		if (activation.getOptions().isEnabled()) {
			if (activation.getOptions().isWarned()) {
				getValues().put("RESPONSE_KEY", response);
				if (dtfs != null && dtfs.length > 0)
					getValues().put("PENDING_DTFS_KEY", dtfs);
			}
			screen.show(ActivationUtils.buildResponsePopup(activation, response));
		}
		else {
			submitRequest(response.getName(), dtfs);
		}
	}

	/**
	 * Fills the request's placeholders: serial number, sequence number, OTP, one placeholder per
	 * data field from Keys.PLACEHOLDERS, the challenge when the token requires one, and the user
	 * identifier when it is not empty.
	 */
	private void submitRequest(String response, String[] dtfs) throws ApiException {
		HttpRequest request = ActivationUtils.buildRequestFor(activation);
		ActivationData token = StorageManager.getActiveToken();
		ActivationUtils.putParameter(request, "%_SerialNumber_%", token.getSerialNumber());
		ActivationUtils.putParameter(request, "%_SequenceNumber_%", Integer.toString(StorageManager.getActiveToken().getSequenceNumber()));
		ActivationUtils.putParameter(request, "%_OTP_%", response);
		if (dtfs != null)
			for (int x = 0; x < dtfs.length; x++)
				ActivationUtils.putParameter(request, Keys.PLACEHOLDERS[x], dtfs[x]);
		// When a challenge is required, dtfs must be non-null because its first entry is sent as
		// the challenge.
		if (ActivationUtils.isChallengeRequired(token, activation.getIndex()))
			ActivationUtils.putParameter(request, "%_Challenge_%", dtfs[0]);
		String identifier = AbstractFlowManager.getInstance().getSelectedCredential().getUserId();
		if (!ActivationUtils.isEmpty(identifier))
			ActivationUtils.putParameter(request, "%_UserIdentifier_%", identifier);
		// Closed options validate the request through a background ResultTask; otherwise the flow
		// manager starts the request and the state is reset.
		if (activation.getOptions().isClosed()) {
			validationPending = true;
			ResultTask task = new ResultTask(screen, activation, request);
			String message = activation.getMessage("InternalValidationWaitMessage").getText();
			task.start(ResultTask.class.getName(), message, "InternalValidationWaitMessage");
		}
		else {
			AbstractFlowManager.getInstance().beginRequest(request);
			reset();
		}
	}

	private void showDtfScreen(String[] dtfs) {
		AbstractFlowManager.getInstance().startTimeoutWatch();
		screen.show(ActivationUtils.buildFieldsPopup(activation, dtfs));
	}

	/**
	 * True only when the packet has fields and neither hasScannedDataFields nor
	 * hasOnlyRuntimeDataFields holds.
	 */
	public final boolean requiresDtfs() {
		return StorageManager.getActiveToken().getPacketEntry(activation.getIndex()).getFieldCount() > 0 && !ActivationUtils.hasScannedDataFields(activation) && !ActivationUtils.hasOnlyRuntimeDataFields(activation);
	}

	/**
	 * Returns the current values of inputs 100 up to 100 plus the field count minus 1, the same
	 * inputs sendWithDtfs reads for fields with minimum length 0.
	 */
	public final String[] getDtfLabels() {
		PacketEntry state = StorageManager.getActiveToken().getPacketEntry(activation.getIndex());
		String[] labels = new String[state.getFieldCount()];
		for (int x = 0; x < state.getFieldCount(); x++)
			labels[x] = screen.getInput(100 + x);
		return labels;
	}
	
	public final int getIndex() {
		return activationIndex;
	}
}
