/*
 * Drives activation of an account instance as a screen state: display prepares and saves the
 * selected credential, then shows a start screen or calls the subclass's onStart. dispatch handles
 * screen 23 itself and passes every other screen to handleAction, while a popup result reaches
 * handleResult, which may run a biometric check before sendActivation. sendActivation shows the
 * biometric popup at most once, computes codes from the current option's post-activation data and
 * sends or shows them, or resets and retries. currentOption, the flags and the credential selected
 * in AbstractFlowManager are the state these calls share; validateInputs reads currentOption from
 * whichever flow is current.
 */
package unnamed;

@SuppressWarnings("serial")
public abstract class ActivationFlow extends ScreenState {
	/**
	 * Activation entry being worked on. It starts as entry 0 of the active table's activation list
	 * and is replaced by selectOption for indexes 1000 to 1999. updateStatus, computeCodes and
	 * sendActivation all read its response.
	 */
	public ActivationState currentOption;
	/**
	 * When true, prepareInstance keeps the selected credential even if it is null or not valid.
	 */
	public boolean reuseInstance;
	public boolean finished;
	/**
	 * Starts null; saveInstance passes it as is to startWithCredential.
	 */
	public Account pendingInstance;
	protected boolean processing;
	public boolean cancelled;
	/**
	 * Set once the biometric popup is shown, so sendActivation offers it only once and
	 * handleResult treats result 17 as coming from that popup.
	 */
	protected boolean prompted;
	/**
	 * Set when sendActivation takes the post-activation path.
	 */
	protected boolean serverWaiting;

	public ActivationFlow(ActivityHost parent) {
		super(parent);
		this.processing = false;
		this.prompted = false;
		this.serverWaiting = false;
		this.reuseInstance = false;
		this.pendingInstance = null;
		this.finished = false;
		this.cancelled = false;
		// Expects the activation list to hold at least one entry, and entry 0 must be an
		// ActivationState or the cast fails.
		this.currentOption = (ActivationState) FlowManager.getActiveTable().getActivationList().getActivationEntries().get(0);
	}

	@Override
	protected final void display() {
		try {
			// Runs first so that a selected credential exists and is stored before any screen is
			// shown.
			prepareInstance();
			// Clears values from an earlier run, such as the challenge keys that computeCodes and
			// sendActivation fall back to.
			getValues().clear();
			if (ActivationUtils.offersActivationChoice())
				screen.show(ActivationUtils.buildStartScreen());
			else
				onStart();
		}
		catch (ApiException e) {
			screen.show(ActivationUtils.wrapError(e, false));
			reset();
		}
	}

	@Override
	public final void dispatch(int action) {
		try {
			switch (screen.getCurrentScreen()) {
			// Screen 23 is handled here for every subclass: the state is reset, then the flow
			// retries or reloads the last screen, depending on returnsToMainMenu.
			case 23:
				reset();
				if (ActivationUtils.returnsToMainMenu())
					AbstractFlowManager.getInstance().retry();
				else
					AbstractFlowManager.getInstance().reloadLastScreen();
				break;
			default:
				handleAction(action);
			}
		}
		catch (ApiException e) {
			screen.show(ActivationUtils.wrapError(e, false));
		}
	}

	@Override
	public void handleResult(int result) {
		try {
			// After the biometric popup, result 17 picks the section that matches the current
			// screen for the sensor's texts. Once the sensor recognises the finger, the instance is
			// protected with the password entered and sendActivation goes on.
			if (result == 17 && prompted) {
				ActivationSection section;
				switch (screen.getCurrentScreen()) {
				case 9:
				case 10:
				case 12:
				case 15:
				case 28:
				case 29:
				case 30:
					// On these screens currentOption must be a StandardActivationMode, and on 34 to
					// 37 a MultiDeviceActivation, or the cast throws.
					section = ((StandardActivationMode) currentOption).getData();
					break;
				case 34:
					section = ((MultiDeviceActivation) currentOption).getLicenseActivation();
					break;
				case 35:
				case 36:
				case 37:
					section = ((MultiDeviceActivation) currentOption).getInstanceActivation();
					break;
				default:
					throw new ApiException("An internal error occured");
				}
				// Read before authenticate so the continuation can use it; a null input is
				// protected as an empty string.
				final String password = screen.getInput(2);
				BiometricManager.getInstance().authenticate(screen, section.getMessage("BiometricDescriptionMessage").getText(),
						section.getError("BiometricAuthenticationFailed").getText(), new BiometricManager.Continuation() {
					@Override
					public void proceed() throws ApiException {
						BiometricManager.getInstance().protect(AbstractFlowManager.getInstance().getSelectedCredential(), password == null ? "" : password);
						sendActivation();
					}
				});
				// Without this return sendActivation would also run at once, before the sensor has
				// checked the finger.
				return;
			}
			// Any other result, or 17 before the biometric popup was shown, goes straight to
			// sendActivation.
			sendActivation();
		}
		catch (ApiException e) {
			screen.show(ActivationUtils.wrapError(e, false));
		}
	}

	@Override
	public void handleCancel() {
		// Cancel exits only on screen 0 and does nothing on other screens.
		if (screen.getCurrentScreen() == 0)
			screen.exit();
	}

	/**
	 * Maps a selection index to an action by range: 0 starts with pendingInstance, 1000 to 1999
	 * picks an activation entry, 2000 to 2999 begins a scan activation's request, and 3000 to 3999
	 * shows an online activation page as screen 41. For example, 1003 makes entry 3 current and
	 * calls onStart, and 2001 begins the request of scan page 1. Any other index does nothing.
	 */
	protected final void selectOption(int index) throws ApiException {
		ActivationRoot root = FlowManager.getActiveTable().getActivationList();
		if (index == 0) {
			saveInstance();
		}
		else if (index >= 1000 && index < 2000) {
			currentOption = (ActivationState) root.getActivationEntries().get(index - 1000);
			onStart();
		}
		else if (index >= 2000 && index < 3000) {
			HelpPage page = (HelpPage) root.getScanActivations().get(index - 2000);
			AbstractFlowManager.getInstance().beginRequest(page.getRequest());
		}
		else if (index >= 3000 && index < 4000) {
			EmptyPage page = (EmptyPage) root.getOnlineActivations().get(index - 3000);
			screen.show(ActivationUtils.buildPageScreen(page, 41));
		}
	}

	/**
	 * Unless reuseInstance is set, a null or invalid credential is replaced by a new Account and
	 * selected. The instance is added to the stored state and saved on every call, then
	 * updateStatus sets its auto-submit flag.
	 */
	protected final void prepareInstance() {
		Account instance = AbstractFlowManager.getInstance().getSelectedCredential();
		if (!reuseInstance && (instance == null || !instance.isValid())) {
			instance = new Account();
			AbstractFlowManager.getInstance().setSelectedCredential(instance);
		}
		StorageManager.getInstance().getState().addAccount(instance);
		StorageManager.getInstance().save();
		updateStatus();
	}

	/**
	 * Has three outcomes: the biometric popup, whose result returns through handleResult; the
	 * post-activation step; or a reset and retry when there is no post-activation step. When no
	 * transaction-signing action exists, the credential's tds is set to NEVER and saved first.
	 */
	protected final void sendActivation() throws ApiException {
		processing = true;
		if (ActivationUtils.lacksTransactionSigningAction()) {
			AbstractFlowManager.getInstance().getSelectedCredential().setTds("NEVER");
			StorageManager.getInstance().save();
		}
		// Offered only while prompted is false, for a credential that is not yet activated and
		// when password input is not split.
		if (ActivationUtils.shouldOfferBiometrics() && !AbstractFlowManager.getInstance().getSelectedCredential().isActivated() && !ActivationUtils.isPasswordInputSplit() && !prompted) {
			screen.show(ActivationUtils.createBiometricPopup());
			prompted = true;
		}
		else if (ActivationUtils.hasPostActivation()) {
			serverWaiting = true;
			// A submitted response sends the first code and the challenge in a background
			// ActivationResultTask; otherwise both codes are shown in a result popup.
			if (currentOption.getResponse().isSubmitted()) {
				processing = true;
				PostActivation post = currentOption.getResponse();
				String[] codes = computeCodes();
				// The challenge comes from input 11, then from the stored registration challenge,
				// then from the plain challenge key.
				String challenge = screen.getInput(11);
				if (challenge == null)
					challenge = (String) getValues().get("REGISTRATION_CHALLENGE_KEY");
				if (challenge == null)
					challenge = (String) getValues().get("CHALLENGE_KEY");
				HttpRequest request = createRequest(codes[0], challenge);
				String message = post.getMessage("OnlineServerActivationWaitMessage").getText();
				ActivationResultTask task = new ActivationResultTask(screen, request);
				task.start(ActivationResultTask.class.getName(), message, "OnlineServerActivationWaitMessage");
			}
			else {
				showProgress();
				String[] codes = computeCodes();
				screen.show(ActivationUtils.buildResultPopup(currentOption.getResponse(), codes[0], codes[1]));
			}
		}
		else {
			showProgress();
			reset();
			AbstractFlowManager.getInstance().retry();
		}
	}

	protected final void saveInstance() {
		AbstractFlowManager.getInstance().startWithCredential(pendingInstance, screen);
	}

	protected final void updateStatus() {
		AbstractFlowManager.getInstance().getSelectedCredential().setAutoSubmit(false);
		PostActivation response = currentOption.getResponse();
		// isMultiDevice forces required to true. Otherwise currentOption must be a
		// StandardActivationMode.
		boolean required = ActivationUtils.isMultiDevice() ? true : ((StandardActivationMode) currentOption).isPrimary();
		boolean submitted = response.isSubmitted();
		boolean locked = response.getScanState().isScanned();
		// Auto-submit stays false only when the option is required, submitted and scanned. For
		// example, required and submitted but not scanned gives true, while required, submitted
		// and scanned gives false.
		if (!required || !submitted || submitted && !locked)
			AbstractFlowManager.getInstance().getSelectedCredential().setAutoSubmit(true);
	}

	/**
	 * Computes the section code for the response's step with the password from input 2. The
	 * challenge input depends on the token: none, the real challenge (using the same fallback
	 * order as sendActivation and also written to ChallengeStore), or a single empty string.
	 * Returns the name and alias, which sendActivation reads as codes[0] and codes[1].
	 */
	protected String[] computeCodes() throws ApiException {
		PostActivation data = currentOption.getResponse();
		ActivationData token = StorageManager.getActiveToken();
		int index = data.getStep();
		String secret = screen.getInput(2);
		LabeledPayloadException response;
		if (ActivationUtils.isNoChallenge(token, index))
			response = ActivationUtils.computeSectionCode(data, index, secret, null, false);
		else if (ActivationUtils.isChallengeRequired(token, index)) {
			String challenge = screen.getInput(11);
			if (challenge == null)
				challenge = (String) getValues().get("REGISTRATION_CHALLENGE_KEY");
			if (challenge == null)
				challenge = (String) getValues().get("CHALLENGE_KEY");
			ChallengeStore.store(token, challenge);
			response = ActivationUtils.computeSectionCode(data, index, secret, new String[] { challenge }, false);
		}
		else
			response = ActivationUtils.computeSectionCode(data, index, secret, new String[] { "" }, false);
		return new String[] { response.getName(), response.getAlias() };
	}

	/**
	 * Called by display when no activation choice is offered, and by selectOption after a new
	 * entry is picked.
	 */
	protected abstract void onStart();

	/**
	 * Receives every action that dispatch does not handle itself, which is any screen but 23.
	 */
	protected abstract void handleAction(int action);

	/**
	 * Builds the post-activation request from the first code and the challenge for sendActivation.
	 */
	protected abstract HttpRequest createRequest(String identifier, String challenge);

	/**
	 * Called by sendActivation before it shows the result codes or retries.
	 */
	public abstract void showProgress();

	public abstract void activate(final String otp, final String identifier, final String password, final String customFields) throws ApiException;

	/**
	 * Checks the identifier, authorization code and password against the current option's rules.
	 * The rules come from the standard activation data when the table has one, and from the
	 * multi-device license section otherwise. Each required value must be non-empty, at most 40
	 * characters long and of the allowed characters, and the first failure throws an ApiException
	 * carrying the section's matching error text.
	 */
	public static void validateInputs(String identifier, String authCode, String password) throws ApiException {
		ActivationRoot root = FlowManager.getActiveTable().getActivationList();
		ActivationFlow flow = (ActivationFlow) AbstractFlowManager.getInstance().getCurrentFlow();
		boolean requireIdentifier, requireAuthCode, checkAuthChecksum, requirePassword, checkPasswordChecksum;
		ActivationSection section;
		if (root.hasStandardActivation()) {
			StandardActivation standard = ((StandardActivationMode) flow.currentOption).getData();
			section = standard;
			requireIdentifier = standard.getMessages().isRegistrationIdentifierUsed();
			requireAuthCode = standard.getMessages().isAuthorizationCodeUsed();
			checkAuthChecksum = standard.getMessages().isAuthorizationCodeChecksummed();
			requirePassword = standard.isActivationPasswordUsed();
			checkPasswordChecksum = standard.isActivationPasswordChecksummed();
		}
		else {
			MultiDeviceActivation multi = (MultiDeviceActivation) flow.currentOption;
			LicenseActivation license = multi.getLicenseActivation();
			section = license;
			requireIdentifier = license.getPinOptions().isRegistrationIdentifierUsed();
			requireAuthCode = license.getPinOptions().isAuthorizationCodeUsed();
			checkAuthChecksum = license.getPinOptions().isAuthorizationCodeChecksummed();
			requirePassword = license.isActivationPasswordUsed();
			checkPasswordChecksum = license.isActivationPasswordChecksummed();
		}
		if (requireIdentifier) {
			if (ActivationUtils.isEmpty(identifier))
				throw new ApiException("IdentifierEmpty", section.getError("IdentifierEmpty").getText());
			if (!ActivationUtils.isAlphanumeric(identifier))
				throw new ApiException("IdentifierInvalid", section.getError("IdentifierInvalid").getText());
			// For example, a 41-character identifier fails even when it is alphanumeric.
			if (identifier.length() > 40)
				throw new ApiException("IdentifierInvalid", section.getError("IdentifierInvalid").getText());
		}
		if (requireAuthCode) {
			if (ActivationUtils.isEmpty(authCode))
				throw new ApiException("AuthorizationCodeEmpty", section.getError("AuthorizationCodeEmpty").getText());
			// The authorization code may hold any printable ASCII character, whereas the
			// identifier and password must be alphanumeric.
			if (!isPrintable(authCode))
				throw new ApiException("AuthorizationCodeInvalid", section.getError("AuthorizationCodeInvalid").getText());
			if (authCode.length() > 40)
				throw new ApiException("AuthorizationCodeInvalid", section.getError("AuthorizationCodeInvalid").getText());
			// The checksum is tested last, and only when the section asks for it.
			if (checkAuthChecksum && !ActivationUtils.validateChecksum(authCode))
				throw new ApiException("AuthorizationCodeInvalid", section.getError("AuthorizationCodeInvalid").getText());
		}
		if (requirePassword) {
			if (ActivationUtils.isEmpty(password))
				throw new ApiException("ActivationPasswordEmpty", section.getError("ActivationPasswordEmpty").getText());
			if (!ActivationUtils.isAlphanumeric(password))
				throw new ApiException("ActivationPasswordInvalid", section.getError("ActivationPasswordInvalid").getText());
			if (password.length() > 40)
				throw new ApiException("ActivationPasswordInvalid", section.getError("ActivationPasswordInvalid").getText());
			if (checkPasswordChecksum && !ActivationUtils.validateChecksum(password))
				throw new ApiException("ActivationPasswordInvalid", section.getError("ActivationPasswordInvalid").getText());
		}
	}

	/**
	 * Returns true only if every character lies between space and tilde inclusive. An empty string
	 * gives true, and null throws on length().
	 */
	public static boolean isPrintable(String value) {
		boolean valid = false;
		for (int x = 0; x < value.length(); x++) {
			char c = value.charAt(x);
			if (c < ' ' || c > '~')
				return valid;
		}
		valid = true;
		return valid;
	}
}
