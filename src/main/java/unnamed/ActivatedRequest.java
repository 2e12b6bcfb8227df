package unnamed;

import java.util.Hashtable;

public final class ActivatedRequest extends ActivationFlow {

	private boolean hasUserId = false;

	public ActivatedRequest(ActivityHost host) {
		super(host);
	}

	/**
	 * Dispatches on the current screen; rid 0 is the back action on the numbered screens. Branches
	 * report failures by throwing ApiException, which is caught at the end and shown as an error
	 * screen.
	 */
	@Override
	protected final void handleAction(int rid) {

		try {

			switch (host.getCurrentScreen()) {

				case 9:

					if (rid == 0) {
						navigateBack();
					}
					else {

						String serialSuffix = host.getInput(9);
						String password = host.getInput(2);
						String passwordConfirmation = host.getInput(14);
						String userId = host.getInput(4);
						String activationCode = host.getInput(3);
						String erc = host.getInput(8);
						String challenge = host.getInput(11);

						// The ERC is uppercased only when present, because toUpperCase on null
						// would throw.
						if (!ActivationUtils.isEmpty(erc)) {
							erc = erc.toUpperCase();
						}

						LicenseInfo licenseInfo = StorageManager.getActiveToken();
						ActivationRoot messages = ((StandardActivation2)currentOption).getData();

						if (ActivationUtils.isEmpty(serialSuffix)) {
							throw new ApiException("SerialNumberSuffixEmpty", messages.lookupMessage("SerialNumberSuffixEmpty").getText());
						}

						// The suffix must be exactly 7 characters. The serial is the first 3
						// characters of the stored serial plus this suffix, so it is always 10
						// long. Screen 16 demands the same 10 characters for SN.
						if (serialSuffix.length() != 7) {
							throw new ApiException("SerialNumberSuffixIncorrectLength", messages.lookupMessage("SerialNumberSuffixIncorrectLength").getText());
						}

						if (licenseInfo.isSerialRequired()) {
							if (ActivationUtils.isEmpty(serialSuffix)) {
								throw new ApiException("SerialNumberSuffixEmpty", messages.lookupMessage("SerialNumberSuffixEmpty").getText());
							}
						}

						// Example: stored "ABC0000000" and suffix "1234567" give "ABC1234567". The
						// stored serial must have at least 3 characters, or substring throws an
						// exception that the ApiException handler does not catch.
						String serial = licenseInfo.getSerialNumber().substring(0, 3) + serialSuffix;

						ActivationChecks.checkSerialNotActivated(serial, messages);

						if (ActivationUtils.isEmpty(activationCode)) {
							throw new ApiException("ActivationCodeEmpty", messages.lookupMessage("ActivationCodeEmpty").getText());
						}

						if (activationCode.length() != ActivationUtils.keyByteLength(licenseInfo)) {
							throw new ApiException("ActivationCodeIncorrectLength", messages.lookupMessage("ActivationCodeIncorrectLength").getText());
						}

						ExtraActivationData extra = ((StandardActivation2)currentOption).getMessages();

						if (ActivationUtils.isUserIdRequired() && ActivationUtils.isEmpty(userId)) {
							throw new ApiException("UserIdentifierEmpty", extra.lookupMessage("UserIdentifierEmpty").getText());
						}

						ActivationChecks.validateChallenge(licenseInfo, challenge);

						// In this mode the entries are parked for screen 28. There the password is
						// entered and activateOffline submits them.
						if (ActivationUtils.isOfflineAllowed() && StorageManager.getActiveToken().isOnlineAllowed()) {

							OfflineParams offlineParams = new OfflineParams(serialSuffix, userId, activationCode, erc, challenge);
							getParams().put("OFFLINE_PARAMS_KEY", offlineParams);

							host.show(ActivationUtils.buildScreen(extra));
						}
						else {

							// cancelled becomes true only when password validation fails.
							// handleCancel then does nothing further on screens 28 and 29.
							cancelled = false;

							try {
								ActivationChecks.validatePassword(licenseInfo, password, passwordConfirmation, extra);
							}
							catch (ApiException e) {
								cancelled = true;
								throw e;
							}

							submitSerialRegistration(serialSuffix, password, passwordConfirmation, userId, activationCode, erc, challenge);
						}
					}

					break;

				case 10:

					if (rid == 0) {
						navigateBack();
					}
					else {

						ActivationRoot messages = ((StandardActivation2)((ActivationFlow)AbstractFlowManager.getInstance().getCurrentFlow()).currentOption).getData();
						String tempRegistrationId = host.getInput(7);
						String tempAuthorizationCode = host.getInput(6);
						String tempActivationPassword = host.getInput(5);
						String tempUserId = host.getInput(4);

						// An empty field falls back to the value kept from screen 11 or
						// activate(). If neither exists, null is passed on.
						if (ActivationUtils.isEmpty(tempRegistrationId)) {
							tempRegistrationId = (String)getParams().get("REGISTRATION_ID_KEY");
						}

						if (ActivationUtils.isEmpty(tempAuthorizationCode)) {
							tempAuthorizationCode = (String)getParams().get("AUTHORIZATION_CODE_KEY");
						}

						if (ActivationUtils.isEmpty(tempActivationPassword)) {
							tempActivationPassword = (String)getParams().get("ACTIVATION_PASSWORD_KEY");
						}

						if (ActivationUtils.isEmpty(tempUserId)) {
							tempUserId = (String)getParams().get("USER_ID_KEY");
						}

						startRegistrationFlow(tempRegistrationId, tempAuthorizationCode, tempActivationPassword);

						RegistrationTask activationTask = new RegistrationTask(host, tempRegistrationId, tempAuthorizationCode, tempActivationPassword, tempUserId);

						String message = messages.getMessage("GetActivationDataWaitMessage").getText();
						activationTask.start(RegistrationTask.class.getName(), message, "GetActivationDataWaitMessage");
					}

					break;

				case 11:

					if (rid == 0) {
						navigateBack();
					}
					else {

						CredentialImage ci;
						ActivationRoot messages = ((StandardActivation2)((ActivationFlow)AbstractFlowManager.getInstance().getCurrentFlow()).currentOption).getData();

						try {
							// A decoding failure becomes a CredentialMessageImageNotValid error
							// screen.
							ci = ActivationUtils.parseCredentialImage(host.getInput(12));
						}
						catch (CodecException e) {
							throw new ApiException("CredentialMessageImageNotValid", messages.lookupMessage("CredentialMessageImageNotValid").getText());
						}

						boolean serialRequired = messages.getRoot().isSelected();
						boolean authCodeRequired = messages.getRoot().isEnabled();
						boolean passwordRequired = messages.isSecure();
						boolean userIdRequired = FlowManager.getInstance().getActiveTable().isSelected();

						// Fields the configuration does not require are forced to null even when
						// the image carries them. They are then neither stored nor passed on.
						String temporaryRegistrationId = serialRequired ? ci.getFirst() : null;
						String authorizationCode = authCodeRequired ? ci.getSecond() : null;
						String activationPassword = passwordRequired ? ci.getThird() : null;
						String userId = userIdRequired ? ci.getFourth() : null;

						boolean serialRequiredError = ActivationUtils.isEmpty(temporaryRegistrationId) && serialRequired;
						boolean authCodeRequiredError = ActivationUtils.isEmpty(authorizationCode) && authCodeRequired;
						boolean passwordRequiredError = ActivationUtils.isEmpty(activationPassword) && passwordRequired;

						// Values are stored even when the error screen follows, so screen 10 can
						// fall back to them once the user fills in the rest.
						if (!ActivationUtils.isEmpty(temporaryRegistrationId)) {
							getParams().put("REGISTRATION_ID_KEY", temporaryRegistrationId);
						}

						if (!ActivationUtils.isEmpty(authorizationCode)) {
							getParams().put("AUTHORIZATION_CODE_KEY", authorizationCode);
						}

						if (!ActivationUtils.isEmpty(activationPassword)) {
							getParams().put("ACTIVATION_PASSWORD_KEY", activationPassword);
						}

						if (!ActivationUtils.isEmpty(userId)) {
							getParams().put("USER_ID_KEY", userId);
						}

						boolean displayError = serialRequiredError || authCodeRequiredError || passwordRequiredError;

						if (displayError) {
							host.show(ActivationUtils.buildScreen(messages, serialRequiredError, authCodeRequiredError, passwordRequiredError, null, null, null));
						}
						else {

							startRegistrationFlow(temporaryRegistrationId, authorizationCode, activationPassword);

							RegistrationTask activationTask = new RegistrationTask(host, temporaryRegistrationId, authorizationCode, activationPassword, userId);

							String message = messages.getMessage("GetActivationDataWaitMessage").getText();
							activationTask.start(RegistrationTask.class.getName(), message, "GetActivationDataWaitMessage");
						}
					}

					break;

				case 12:

					if (rid == 0) {
						navigateBack();
					}
					else {

						ActivationRoot messages = ((StandardActivation2)currentOption).getData();
						ExtraActivationData extra = ((StandardActivation2)currentOption).getMessages();

						try {

							// An unparsable FAD raises CodedException, which the catch below turns
							// into an error screen.
							String fad = (String)getParams().get("REGISTRATION_FAD_KEY");
							LicenseInfo currentCredential = new LicenseInfo(fad);

							// Both the credential's online flag and the global offline switch are
							// needed for the intermediate screen. Otherwise the activation is
							// submitted directly.
							if (currentCredential.isOnlineAllowed() && ActivationUtils.isOfflineAllowed()) {

								String userId = host.getInput(4);
								boolean userIdRequired = ActivationUtils.isUserIdRequired();

								if (ActivationUtils.isEmpty(userId) && userIdRequired) {
									throw new ApiException("UserIdentifierEmpty", extra.lookupMessage("UserIdentifierEmpty").getText());
								}

								OnlineParams onlineParams = new OnlineParams(userId);
								getParams().put("ONLINE_PARAMS_KEY", onlineParams);

								host.show(ActivationUtils.buildScreen(extra, userId, currentCredential.isOnlineAllowed(), currentCredential.getChallenge()));
							}
							else {
								submitOnline();
							}
						}
						catch (CodedException e) {
							throw new ApiException(ActivationUtils.buildErrorMessage(messages, new PayloadException(e.code), 0), e);
						}
					}

					break;

				case 15:

					if (rid == 0) {
						navigateBack();
					}
					else {

						if (ActivationUtils.isOfflineAllowed() && StorageManager.getActiveToken().isOnlineAllowed()) {

							String serial = host.getInput(9);
							String userId = host.getInput(4);
							String activationCode = host.getInput(3);
							String erc = host.getInput(8);
							String challenge = host.getInput(11);
							String activationPassword = host.getInput(5);

							if (!ActivationUtils.isEmpty(erc)) {
								erc = erc.toUpperCase();
							}

							ExtraActivationData extra = ((StandardActivation2)currentOption).getMessages();
							boolean userIdRequired = ActivationUtils.isUserIdRequired();

							if (ActivationUtils.isEmpty(userId) && userIdRequired) {
								throw new ApiException("UserIdentifierEmpty", extra.lookupMessage("UserIdentifierEmpty").getText());
							}

							// This relies on screen 16 having stored the table. Only non-empty
							// entries overwrite its values; empty fields keep what the QR code
							// held.
							Hashtable qrContents = (Hashtable)getParams().get("QRCODE_PARAMS_KEY");

							if (!ActivationUtils.isEmpty(serial)) {
								qrContents.put("SN", serial);
							}

							if (!ActivationUtils.isEmpty(userId)) {
								qrContents.put("USERID", userId);
							}

							if (!ActivationUtils.isEmpty(activationCode)) {
								qrContents.put("AC", activationCode);
							}

							if (!ActivationUtils.isEmpty(erc)) {
								qrContents.put("ERC", erc);
							}

							if (!ActivationUtils.isEmpty(challenge)) {
								qrContents.put("CHALLENGE", challenge);
							}

							if (!ActivationUtils.isEmpty(activationPassword)) {
								qrContents.put("ACTIVATION_PASSWORD", activationPassword);
							}

							host.show(ActivationUtils.buildQrScreen((StandardActivation2)currentOption));
						}
						else {
							submitQrCode();
						}
					}

					break;

				case 16:

					if (rid == 0) {
						navigateBack();
					}
					else {

						ActivationRoot messages = ((StandardActivation2)currentOption).getData();
						// Input 15 must hold a decimal integer. A NumberFormatException from
						// parseInt is not turned into an error screen by the handler below.
						Hashtable qrContents = ActivationUtils.parseQrCode(host.getInput(12), Integer.parseInt(host.getInput(15)), messages, true);
						ActivationRoot root = ((StandardActivation2)currentOption).getData();

						// SN and AC must both be present, and SN must be exactly 10 characters,
						// the same length screen 9 builds from prefix plus suffix.
						if (!qrContents.containsKey("SN") || !qrContents.containsKey("AC") || ((String)qrContents.get("SN")).length() != 10) {
							throw new ApiException("ImageInvalid", root.lookupMessage("ImageInvalid").getText());
						}

						// This is kept in a field because screen 30 reads it on its back action,
						// after this call has returned.
						hasUserId = qrContents.containsKey("USERID");

						LicenseInfo licenseInfo = StorageManager.getActiveToken();

						// Ensure serial is available

						ActivationChecks.checkSerialNotActivated((String)qrContents.get("SN"), root);

						// Check activation code

						String activationCode = (String)qrContents.get("AC");

						// The character class depends on the token: hex digits when QR is enabled,
						// decimal digits otherwise.
						if (licenseInfo.isQrEnabled() && !ActivationUtils.isHex(activationCode)) {
							throw new ApiException("ImageInvalid", root.lookupMessage("ImageInvalid").getText());
						}

						if (!licenseInfo.isQrEnabled() && !ActivationUtils.isNumeric(activationCode)) {
							throw new ApiException("ImageInvalid", root.lookupMessage("ImageInvalid").getText());
						}

						int byteLength = ActivationUtils.keyByteLength(licenseInfo);

						// Only an upper bound is enforced here. Screen 9 demands the exact key
						// length for a typed code.
						if (activationCode.length() > byteLength) {
							throw new ApiException("ImageInvalid", root.lookupMessage("ImageInvalid").getText());
						}

						// The table is stored only after every check above has passed, so screens
						// 15 and 30 and submitQrCode never see a rejected code.
						getParams().put("QRCODE_PARAMS_KEY", qrContents);

						LicenseInfo licenseInfo2 = StorageManager.getActiveToken();

						// There are three outcomes. When online is allowed, a QR confirmation
						// screen is shown. When offline, the code is submitted at once. Both need
						// no password and a user id that is present or not required. Any other
						// case shows a form prefilled from the QR values.
						if (licenseInfo2.isOnlineAllowed() && FlowManager.getInstance().getActiveTable().isEnabled() && !messages.isSecure() && (qrContents.containsKey("USERID") || !ActivationUtils.isUserIdRequired()) && !messages.getSettings().isSecure()) {

							host.show(ActivationUtils.buildQrScreen((StandardActivation2)currentOption));
						}
						else if (!licenseInfo2.isOnlineAllowed() && !messages.isSecure() && (qrContents.containsKey("USERID") || !ActivationUtils.isUserIdRequired()) && !messages.getSettings().isSecure()) {

							submitQrCode();
						}
						else {

							host.show(ActivationUtils.buildScreen((StandardActivation2)currentOption, qrContents, !ActivationUtils.isEmpty((String)qrContents.get("USERID"))));
						}
					}

					break;

				case 21:
					handleSerialStep(rid);
					break;

				case 28:
					activateOffline(rid);
					break;

				case 29: {

					ActivationRoot messages = ((StandardActivation2)currentOption).getData();

					try {

						String fad = (String)getParams().get("REGISTRATION_FAD_KEY");
						LicenseInfo currentCredential = new LicenseInfo(fad);
						String userId = null;

						if (getParams().containsKey("USER_ID_KEY")) {
							userId = (String)getParams().get("USER_ID_KEY");
						}

						if (userId == null) {
							OnlineParams ap = (OnlineParams)getParams().get("ONLINE_PARAMS_KEY");
							userId = ap == null ? null : ap.getUserId();
						}

						if (rid == 0) {

							// Going back reopens the user id screen only when a user id is
							// required and the manual-input marker was set.
							boolean userIdRequired = ActivationUtils.isUserIdRequired() && !ActivationUtils.isEmpty((String)getParams().get("REGISTRATION_USER_ID_NEED_MANUAL_INPUT_KEY"));

							if (userIdRequired) {
								host.show(ActivationUtils.buildScreen(((StandardActivation2)currentOption), userId, currentCredential.isOnlineAllowed(), currentCredential.getChallenge(), userIdRequired));
							}
							else {
								navigateBack();
							}
						}
						else {
							submitOnline();
						}
					}
					catch (CodedException e) {
						throw new ApiException(ActivationUtils.buildErrorMessage(messages, new PayloadException(e.code), 0), e);
					}

					break;
				}

				case 30: {

					Hashtable qrContents = (Hashtable)getParams().get("QRCODE_PARAMS_KEY");

					if (rid == 0) {

						ActivationTable global = FlowManager.getInstance().getActiveTable();
						ActivationRoot flow = ((StandardActivation2)((ActivationFlow)AbstractFlowManager.getInstance().getCurrentFlow()).currentOption).getData();
						// && binds tighter than ||, so this reads as flow.isSecure() ||
						// (global.isSelected() && !hasUserId) || settings.isSecure(). A user id
						// taken from the QR code only lifts the second condition.
						boolean initialConfirmation = flow.isSecure() || global.isSelected() && !hasUserId || flow.getSettings().isSecure();

						if (initialConfirmation) {
							host.show(ActivationUtils.buildScreen(((StandardActivation2)currentOption), qrContents, hasUserId));
						}
						else {
							navigateBack();
						}
					}
					else {
						submitQrCode();
					}

					break;
				}

				case 41:
					navigateBack();
					break;

				default:
					break;
			}
		}
		catch (ApiException ae) {

			if (ae.getErrorCode() == "CameraPermissionRequired") {
				host.show(ActivationUtils.wrapError(ae, true));
			}
			else {
				host.show(ActivationUtils.wrapError(ae, false));
			}
		}
	}

	/**
	 * Branches are tested in order and the first match wins. A processing, non-waiting flow is
	 * therefore submitted before any screen-specific handling.
	 */
	@Override
	public final void handleCancel() {

		try {

			ActivationRoot messages = null;
			StandardActivation2 currentOption = (StandardActivation2)this.currentOption;

			if (processing && !serverWaiting) {

				// The credential flags are changed and saved before the activation request is
				// sent.
				AbstractFlowManager.getInstance().getSelectedCredential().setPrimary(false);
				AbstractFlowManager.getInstance().getSelectedCredential().setLinked(true);
				StorageManager.getInstance().save();

				sendActivation();
			}
			else if (finished) {
				AbstractFlowManager.getInstance().handleNavigation(host);
				AbstractFlowManager.getInstance().retry();
				// The flag is cleared after navigating, so a second cancel takes a later branch.
				finished = false;
			}
			else if (host.getCurrentScreen() == 11) {
				// Cancelling the credential image screen drops every stored value before returning
				// to the main menu.
				getParams().clear();
				host.show(ActivationUtils.buildMainMenu(currentOption));
			}
			else if (host.getCurrentScreen() == 29 && !serverWaiting) {

				messages = currentOption.getData();

				LicenseInfo currentCredential = null;

				try {
					String fad = (String)getParams().get("REGISTRATION_FAD_KEY");
					currentCredential = new LicenseInfo(fad);
				}
				catch (CodedException e) {
					throw new ApiException(ActivationUtils.buildErrorMessage(messages, new PayloadException(e.code), 0), e);
				}

				if (!cancelled) {

					OnlineParams ap = (OnlineParams)getParams().get("ONLINE_PARAMS_KEY");
					String userId = ap == null ? null : ap.getUserId();
					boolean userIdRequired = ActivationUtils.isUserIdRequired() && !ActivationUtils.isEmpty((String)getParams().get("REGISTRATION_USER_ID_NEED_MANUAL_INPUT_KEY"));

					if (userIdRequired) {
						host.show(ActivationUtils.buildScreen(currentOption, userId, currentCredential.isOnlineAllowed(), currentCredential.getChallenge(), true));
					}
					else if (ActivationUtils.checkActiveState(true)) {
						host.show(ActivationUtils.buildActionScreen(messages));
					}
					else {
						navigateBack();
					}
				}
			}
			else if (host.getCurrentScreen() == 28 && !serverWaiting) {

				if (!cancelled) {
					activateOffline(0);
				}
			}
			else if (host.getCurrentScreen() == 16 && !serverWaiting) {

				getParams().clear();
				host.show(ActivationUtils.buildSerialScreen(currentOption));
			}
			else if (processing && !AbstractFlowManager.getInstance().ready) {

				boolean serialRequired = currentOption.getConfiguration().getRoot().isSelected();
				boolean isActiveCredential = AbstractFlowManager.getInstance().getSelectedCredential().isActive();

				// For a required serial on a credential that is not active, its state is written
				// and saved and the selection is cleared before the flow completes. Otherwise the
				// flow is reset and retried.
				if (serialRequired && !isActiveCredential) {

					StorageManager.getInstance().getState().writeState(AbstractFlowManager.getInstance().getSelectedCredential());
					StorageManager.getInstance().save();
					AbstractFlowManager.getInstance().setSelectedCredential(null);

					completeFlow();
				}
				else {

					resetFlow();
					AbstractFlowManager.getInstance().retry();
				}
			}
			else {

				// saveInstance is used only off screens 9 and 15, with no active credential, an
				// open session and the manager not ready. Every other case goes to the base class.
				if (host.getCurrentScreen() != 9 && host.getCurrentScreen() != 15 && !ActivationUtils.checkActiveState(true) && !ActivationUtils.isSessionEnded() && !AbstractFlowManager.getInstance().ready) {
					saveInstance();
				}
				else {
					super.handleCancel();
				}
			}
		}
		catch (ApiException ae) {
			host.show(ActivationUtils.wrapError(ae, false));
		}
	}

	/**
	 * Offline activation. User completes activation with details.
	 *
	 * @throws ApiException
	 */
	private void activateOffline(int rid) throws ApiException {

		// This requires OFFLINE_PARAMS_KEY, which screen 9 stores. rid 0 redisplays the stored
		// values instead of submitting.
		OfflineParams p = (OfflineParams)getParams().get("OFFLINE_PARAMS_KEY");
		String serial = p.getSerial();
		String authCode = p.getAuthCode();
		String erc = p.getErc();
		String activationCode = p.getActivationCode();
		String challenge = p.getPassword();

		// The activation code is uppercased before both the redisplay and the submission.
		if (!ActivationUtils.isEmpty(activationCode)) {
			activationCode = activationCode.toUpperCase();
		}

		if (rid == 0) {
			host.show(ActivationUtils.buildScreen((StandardActivation2)currentOption, serial, erc, activationCode, authCode, challenge));
		}
		else {

			String password = host.getInput(2);
			String passwordConfirmation = host.getInput(14);

			LicenseInfo licenseInfo = StorageManager.getActiveToken();

			ExtraActivationData extra = ((StandardActivation2)currentOption).getMessages();

			cancelled = false;

			try {
				ActivationChecks.validatePassword(licenseInfo, password, passwordConfirmation, extra);
			}
			catch (ApiException e) {
				cancelled = true;
				throw e;
			}

			submitSerialRegistration(serial, password, passwordConfirmation, authCode, erc, activationCode, challenge);
		}
	}

	private void submitSerialRegistration(String serial, String password, String passwordConfirmation, String userId, String activationCode, String erc, String challenge) throws ApiException {
		ActivationHandler.activateSimple(serial, password, userId, activationCode, erc);
		sendActivation();
	}

	/**
	 * Create activation request for QR code based activation.
	 *
	 * @throws ApiException
	 */
	private void submitQrCode() throws ApiException {

		((StandardActivation2)currentOption).getData();
		Hashtable qrContents;

		// When supported, the stored table is reused and changed in place. Otherwise only the
		// current inputs are sent.
		if (AbstractFlowManager.getInstance().isSupported()) {
			qrContents = (Hashtable)getParams().get("QRCODE_PARAMS_KEY");
		}
		else {
			qrContents = new Hashtable();
		}

		String tmpSerial = host.getInput(9);

		// Checks here are != null rather than isEmpty, so an empty input still overwrites the
		// value from the QR code.
		if (tmpSerial != null) {
			qrContents.put("SN", tmpSerial);
		}

		String tmpActivationCode = host.getInput(3);

		if (tmpActivationCode != null) {
			qrContents.put("AC", tmpActivationCode);
		}

		String tmpErc = host.getInput(8);

		if (tmpErc != null) {
			qrContents.put("ERC", tmpErc.toUpperCase());
		}

		String tmpUserId = host.getInput(4);

		if (tmpUserId == null) {
			tmpUserId = (String)qrContents.get("USERID");
		}

		String tmpCredentialPassword = host.getInput(5);

		if (tmpCredentialPassword == null) {
			tmpCredentialPassword = (String)qrContents.get("ACTIVATION_PASSWORD");
		}

		String password = host.getInput(2);
		String passwordConfirmation = host.getInput(14);

		ActivationHandler.activateFromResponse(qrContents, password, passwordConfirmation, tmpUserId, tmpCredentialPassword);

		// Keep the challenge for the code computation

		if (qrContents.containsKey("CHALLENGE")) {

			String newChallenge = (String)qrContents.get("CHALLENGE");

			getParams().put("REGISTRATION_CHALLENGE_KEY", newChallenge);
		}

		sendActivation();
	}

	/**
	 * Completes the online activation with the registration data and the entered passwords.
	 *
	 * @throws ApiException
	 */
	public final void submitOnline() throws ApiException {

		// The user id comes from input 4 first, then the stored OnlineParams, then
		// REGISTRATION_USER_ID_KEY.
		String userId = host.getInput(4);

		if (ActivationUtils.isEmpty(userId)) {

			OnlineParams ap = (OnlineParams)getParams().get("ONLINE_PARAMS_KEY");
			userId = ap == null ? null : ap.getUserId();

			if (ActivationUtils.isEmpty(userId)) {
				userId = (String)getParams().get("REGISTRATION_USER_ID_KEY");
			}
		}

		final String fad = (String)getParams().get("REGISTRATION_FAD_KEY");
		final String erc = (String)getParams().get("REGISTRATION_ERC_KEY");

		// In nonce mode the device is activated directly. Otherwise the stored activation password
		// and client nonce go along.
		if (ActivationUtils.isNonceMode()) {

			getParams().get("REGISTRATION_ENCRYPTED_SERVER_NONCE_KEY");
			getParams().get("REGISTRATION_CLIENT_INITIAL_VECTOR_KEY");

			RegistrationActivator.activateDevice(host.getInput(2), host.getInput(14), userId, fad, erc);
		}
		else {

			final String otp = (String)getParams().get("REGISTRATION_ACTIVATION_PASSWORD_KEY");
			final String clientNonce = (String)getParams().get("REGISTRATION_CLIENT_NONCE_KEY");

			ActivationHandler.activateWithOtp(host.getInput(2), host.getInput(14), userId, fad, erc, otp, clientNonce);
		}

		sendActivation();
	}

	/**
	 * Stores the given activation data and requests the activation data,
	 * or asks the user for the missing values.
	 */
	@Override
	public final void activate(String registrationId, String authorizationCode, String activationPassword, String userId) {

		// prepareInstance runs before any stored value is read or written.
		prepareInstance();

		final ActivationRoot root = ((StandardActivation2)currentOption).getData();
		final boolean serialRequired = root.getRoot().isSelected();
		final boolean authCodeRequired = root.getRoot().isEnabled();
		final boolean password = root.isSecure();
		final boolean serialRequiredEmpty = ActivationUtils.isEmpty(registrationId);
		final boolean authCodeRequiredEmpty = ActivationUtils.isEmpty(authorizationCode);
		final boolean passwordEmpty = ActivationUtils.isEmpty(activationPassword);
		final boolean userIdEmpty = ActivationUtils.isEmpty(userId);
		final boolean serialRequiredError = serialRequiredEmpty && serialRequired;
		final boolean authCodeRequiredError = authCodeRequiredEmpty && authCodeRequired;
		final boolean passwordRequiredError = passwordEmpty && password;

		if (!serialRequiredEmpty) {
			getParams().put("REGISTRATION_ID_KEY", registrationId);
		}

		if (!authCodeRequiredEmpty) {
			getParams().put("AUTHORIZATION_CODE_KEY", authorizationCode);
		}

		if (!passwordEmpty) {
			getParams().put("ACTIVATION_PASSWORD_KEY", activationPassword);
		}

		if (!userIdEmpty) {
			getParams().put("USER_ID_KEY", userId);
		}

		final boolean displayError = serialRequiredError || authCodeRequiredError || passwordRequiredError;

		// Unlike screen 11, this error screen is prefilled with the values that were supplied. A
		// missing user id never counts as an error here.
		if (displayError) {
			host.show(ActivationUtils.buildScreen(root, serialRequiredError, authCodeRequiredError, passwordRequiredError, registrationId, authorizationCode, activationPassword));
		}
		else {

			RegistrationTask activationTask = new RegistrationTask(host, registrationId, authorizationCode, activationPassword, userId);

			String message = root.getMessage("GetActivationDataWaitMessage").getText();
			activationTask.start(RegistrationTask.class.getName(), message, "GetActivationDataWaitMessage");
		}
	}

	/**
	 * Shows the activation screen for the given values.
	 */
	public final void startOnlineActivation(String serial, String activationCode, String erc, String userId, String challenge) {

		prepareInstance();

		host.show(ActivationUtils.buildScreen(((StandardActivation2)currentOption), serial, activationCode, erc, userId, challenge));
	}

	// Overrides ---------------------------------------------------------------

	@Override
	protected final void onStart() {

		updateStatus();

		ActivationRoot messages = null;
		StandardActivation2 option = (StandardActivation2)currentOption;

		messages = option.getData();

		// A standard configuration with an active credential shows the menu for mode 1, or the
		// action screen otherwise. Without an active credential, a registration task starts with
		// no values.
		if (messages.isStandard()) {

			boolean isActiveCredential = ActivationUtils.checkActiveState(true);

			if (isActiveCredential) {

				if (messages.getRoot().getMode() == 1) {
					host.show(ActivationUtils.buildMainMenu(option));
				}
				else {
					host.show(ActivationUtils.buildActionScreen(messages));
				}
			}
			else {
				RegistrationTask activationTask = new RegistrationTask(host, null, null, null, null);

				String message = messages.getMessage("GetActivationDataWaitMessage").getText();
				activationTask.start(RegistrationTask.class.getName(), message, "GetActivationDataWaitMessage");
			}
		}
		else {

			// With a settings count of 0 the selection screen comes first.
			if (messages.getSettings().getCount() == 0) {
				host.show(ActivationUtils.buildSelectionScreen(option));
			}
			else {

				if (AbstractFlowManager.getInstance().isSupported()) {
					host.show(ActivationUtils.buildSerialScreen(option));
				}
				else {
					host.show(ActivationUtils.buildScreen(option, null, false));
				}
			}
		}
	}

	@Override
	protected final String[] computeCodes() throws ApiException {

		if (ActivationUtils.isChallengeEnabled()) {

			String password = host.getInput(2);
			String challengeParam = host.getInput(11);

			// Reuse current challenge

			if (challengeParam == null) {
				// Fallback order is input 11, then the challenge kept from a QR code, then
				// CHALLENGE_KEY. Only the plain code is returned; the second slot is null.
				challengeParam = (String)getParams().get("REGISTRATION_CHALLENGE_KEY");
			}

			if (challengeParam == null) {
				challengeParam = (String)getParams().get("CHALLENGE_KEY");
			}

			String codePlain = ActivationUtils.buildChallengeCode(password, challengeParam);

			return new String[] {codePlain, null};
		}

		return super.computeCodes();
	}

	@Override
	protected final HttpRequest createRequest(String codePlain, String codeDb) {
		// The initial vector and encrypted server nonce come from params and are null when
		// registration never stored them.
		return ActivationHandler.buildRequest(codePlain, codeDb, (String)getParams().get("REGISTRATION_CLIENT_INITIAL_VECTOR_KEY"), (String)getParams().get("REGISTRATION_ENCRYPTED_SERVER_NONCE_KEY"), AbstractFlowManager.getInstance().getSelectedCredential().getToken());
	}

	/**
	 * Left empty: this flow shows no progress of its own.
	 */
	@Override
	public final void showProgress() {
	}

	/**
	 * Leaves the current step: shows the logout screen when the session has ended,
	 * otherwise returns home or saves the instance.
	 */
	private void navigateBack() {

		LicenseInfo licenseInfo = StorageManager.getActiveToken();

		// The session check comes first, and it clears all stored values before logging out.
		if (ActivationUtils.isSessionEnded()) {

			getParams().clear();
			host.show(ActivationUtils.buildLogoutScreen());
		}
		else {

			// A missing token is treated like one that is not supported.
			if (licenseInfo == null || !licenseInfo.isSupported()) {
				saveInstance();
			}
			else {

				resetFlow();

				AbstractFlowManager.getInstance().showHome();
			}
		}
	}
}
