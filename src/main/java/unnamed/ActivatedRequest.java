/*
 * Runs an activation flow across several numbered screens. handleAction switches on the current
 * screen and the pressed button id: it checks the typed or scanned values, keeps them in the
 * shared getValues() map under string keys, and then shows the next screen or submits. Each submit
 * path calls an ActivationHandler or RegistrationActivator method and then sendActivation, which
 * draws on computeCodes and createRequest. A step must store its values before a later step reads
 * them: screen 9 fills OFFLINE_PARAMS_KEY for screen 28, and screen 16 fills QRCODE_PARAMS_KEY for
 * screens 15 and 30. handleCancel handles the cancel path for the same screens.
 */
package unnamed;

import java.util.Hashtable;

public final class ActivatedRequest extends ActivationFlow {

	/**
	 * Set on screen 16 from whether the parsed QR contents hold a USERID entry; screen 30 reads it
	 * to decide what its back button shows.
	 */
	private boolean hasUserId = false;

	public ActivatedRequest(ActivityHost host) {
		super(host);
	}

	/**
	 * A rid of 0 acts as the back button on most screens, and any other value goes forward. Screen
	 * 21 passes rid to selectOption, and screen 28 passes it to activateOffline. Every
	 * ApiException thrown in the switch is caught at the end and shown as an error screen, so a
	 * failed check stops the step and leaves the stored values as they were.
	 */
	@Override
	protected final void handleAction(int rid) {

		try {

			switch (screen.getCurrentScreen()) {

				case 9:

					if (rid == 0) {
						navigateBack();
					}
					else {

						String serialSuffix = screen.getInput(9);
						String password = screen.getInput(2);
						String passwordConfirmation = screen.getInput(14);
						String userId = screen.getInput(4);
						String activationCode = screen.getInput(3);
						String erc = screen.getInput(8);
						String challenge = screen.getInput(11);

						// The erc is upper-cased only when it is non-empty, so a null input is
						// never dereferenced.
						if (!ActivationUtils.isEmpty(erc)) {
							erc = erc.toUpperCase();
						}

						ActivationData licenseInfo = StorageManager.getActiveToken();
						StandardActivation messages = ((StandardActivationMode)currentOption).getData();

						// The suffix must be non-empty and exactly 7 characters long: "1234567"
						// passes, while "123456" fails with the length error.
						if (ActivationUtils.isEmpty(serialSuffix)) {
							throw new ApiException("SerialNumberSuffixEmpty", messages.getError("SerialNumberSuffixEmpty").getText());
						}

						if (serialSuffix.length() != 7) {
							throw new ApiException("SerialNumberSuffixIncorrectLength", messages.getError("SerialNumberSuffixIncorrectLength").getText());
						}

						if (licenseInfo.isSerialRequired()) {
							if (ActivationUtils.isEmpty(serialSuffix)) {
								throw new ApiException("SerialNumberSuffixEmpty", messages.getError("SerialNumberSuffixEmpty").getText());
							}
						}

						// The full serial is the first three characters of the stored token's
						// serial plus the 7-character suffix. A stored "ABC0000000" with the
						// suffix "1234567" gives "ABC1234567", 10 characters, the same length
						// screen 16 requires of SN.
						String serial = licenseInfo.getSerialNumber().substring(0, 3) + serialSuffix;

						// The full serial is checked before the activation code is looked at, so a
						// failure here stops the step before any code check runs.
						ActivationChecks.checkSerialNotActivated(serial, messages);

						if (ActivationUtils.isEmpty(activationCode)) {
							throw new ApiException("ActivationCodeEmpty", messages.getError("ActivationCodeEmpty").getText());
						}

						// Here the code must match activationCodeLength(licenseInfo) exactly;
						// screen 16 rejects only codes that are longer.
						if (activationCode.length() != ActivationUtils.activationCodeLength(licenseInfo)) {
							throw new ApiException("ActivationCodeIncorrectLength", messages.getError("ActivationCodeIncorrectLength").getText());
						}

						ExtraActivationData extra = ((StandardActivationMode)currentOption).getSettings();

						// The user id error text comes from the extra settings, not from messages.
						if (ActivationUtils.isUserIdRequired() && ActivationUtils.isEmpty(userId)) {
							throw new ApiException("UserIdentifierEmpty", extra.getError("UserIdentifierEmpty").getText());
						}

						ActivationChecks.validateChallenge(licenseInfo, challenge);

						// With split password input and an online-allowed token, the values are
						// kept as OfflineParams and another screen is shown. activateOffline,
						// reached from screen 28, reads them back and asks for the passwords
						// there.
						if (ActivationUtils.isPasswordInputSplit() && StorageManager.getActiveToken().isOnlineAllowed()) {

							OfflineParams offlineParams = new OfflineParams(serialSuffix, userId, activationCode, erc, challenge);
							getValues().put("OFFLINE_PARAMS_KEY", offlineParams);

							screen.show(ActivationUtils.buildScreen(extra));
						}
						else {

							// cancelled is cleared before validation and set only when password
							// validation fails, then the error is rethrown. handleCancel on
							// screens 28 and 29 does nothing while cancelled is true.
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

						// Unlike screen 9, the messages are taken from the manager's current flow
						// rather than this flow's currentOption.
						StandardActivation messages = ((StandardActivationMode)((ActivationFlow)AbstractFlowManager.getInstance().getCurrentFlow()).currentOption).getData();
						String tempRegistrationId = screen.getInput(7);
						String tempAuthorizationCode = screen.getInput(6);
						String tempActivationPassword = screen.getInput(5);
						String tempUserId = screen.getInput(4);

						// Empty fields fall back to values stored earlier under the same keys by
						// activate or by screen 11. This lets a retry on this screen reuse what
						// was already supplied.
						if (ActivationUtils.isEmpty(tempRegistrationId)) {
							tempRegistrationId = (String)getValues().get("REGISTRATION_ID_KEY");
						}

						if (ActivationUtils.isEmpty(tempAuthorizationCode)) {
							tempAuthorizationCode = (String)getValues().get("AUTHORIZATION_CODE_KEY");
						}

						if (ActivationUtils.isEmpty(tempActivationPassword)) {
							tempActivationPassword = (String)getValues().get("ACTIVATION_PASSWORD_KEY");
						}

						if (ActivationUtils.isEmpty(tempUserId)) {
							tempUserId = (String)getValues().get("USER_ID_KEY");
						}

						// Checks the merged values before the registration task is built from
						// them.
						validateInputs(tempRegistrationId, tempAuthorizationCode, tempActivationPassword);

						RegistrationTask activationTask = new RegistrationTask(screen, tempRegistrationId, tempAuthorizationCode, tempActivationPassword, tempUserId);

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
						// The messages come from the manager's current flow, as on screen 10.
						StandardActivation messages = ((StandardActivationMode)((ActivationFlow)AbstractFlowManager.getInstance().getCurrentFlow()).currentOption).getData();

						try {
							// The image is parsed from input 12. A CodecException becomes
							// CredentialMessageImageNotValid, so a bad image shows an error
							// instead of failing.
							ci = ActivationUtils.parseCredentialImage(screen.getInput(12));
						}
						catch (CodecException e) {
							throw new ApiException("CredentialMessageImageNotValid", messages.getError("CredentialMessageImageNotValid").getText());
						}

						// Which fields count is decided by messages; whether the user id counts
						// comes from the active table's activation list selection.
						boolean serialRequired = messages.getMessages().isRegistrationIdentifierUsed();
						boolean authCodeRequired = messages.getMessages().isAuthorizationCodeUsed();
						boolean passwordRequired = messages.isActivationPasswordUsed();
						boolean userIdRequired = FlowManager.getInstance().getActiveTable().getActivationList().isSelected();

						// A field that is not required is nulled even if the image carries it, so
						// it is neither stored nor sent.
						String temporaryRegistrationId = serialRequired ? ci.getRegistrationId() : null;
						String authorizationCode = authCodeRequired ? ci.getAuthorizationCode() : null;
						String activationPassword = passwordRequired ? ci.getActivationPassword() : null;
						String userId = userIdRequired ? ci.getUserId() : null;

						// An error flag is true only for a field that is both required and empty.
						boolean serialRequiredError = ActivationUtils.isEmpty(temporaryRegistrationId) && serialRequired;
						boolean authCodeRequiredError = ActivationUtils.isEmpty(authorizationCode) && authCodeRequired;
						boolean passwordRequiredError = ActivationUtils.isEmpty(activationPassword) && passwordRequired;

						// Non-empty values are stored even when another field is missing, so
						// screen 10 can fill its empty inputs from them on the next attempt.
						if (!ActivationUtils.isEmpty(temporaryRegistrationId)) {
							getValues().put("REGISTRATION_ID_KEY", temporaryRegistrationId);
						}

						if (!ActivationUtils.isEmpty(authorizationCode)) {
							getValues().put("AUTHORIZATION_CODE_KEY", authorizationCode);
						}

						if (!ActivationUtils.isEmpty(activationPassword)) {
							getValues().put("ACTIVATION_PASSWORD_KEY", activationPassword);
						}

						if (!ActivationUtils.isEmpty(userId)) {
							getValues().put("USER_ID_KEY", userId);
						}

						boolean displayError = serialRequiredError || authCodeRequiredError || passwordRequiredError;

						// Any missing required field shows an entry screen flagged for the gaps.
						// For example, a required registration id absent from the image sets only
						// serialRequiredError. Otherwise the values are checked and the task
						// starts.
						if (displayError) {
							screen.show(ActivationUtils.buildScreen(messages, serialRequiredError, authCodeRequiredError, passwordRequiredError, null, null, null));
						}
						else {

							validateInputs(temporaryRegistrationId, authorizationCode, activationPassword);

							RegistrationTask activationTask = new RegistrationTask(screen, temporaryRegistrationId, authorizationCode, activationPassword, userId);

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

						StandardActivation messages = ((StandardActivationMode)currentOption).getData();
						ExtraActivationData extra = ((StandardActivationMode)currentOption).getSettings();

						try {

							// The stored registration FAD is parsed into ActivationData. A
							// CodedException raised anywhere in this try, here or in submitOnline,
							// is turned at the catch into an ApiException built from its code.
							String fad = (String)getValues().get("REGISTRATION_FAD_KEY");
							ActivationData currentCredential = new ActivationData(fad);

							// With an online-allowed credential and split password input, the user
							// id is checked, kept as OnlineParams and another screen is shown with
							// the credential's challenge length. Otherwise submitOnline runs at
							// once.
							if (currentCredential.isOnlineAllowed() && ActivationUtils.isPasswordInputSplit()) {

								String userId = screen.getInput(4);
								boolean userIdRequired = ActivationUtils.isUserIdRequired();

								if (ActivationUtils.isEmpty(userId) && userIdRequired) {
									throw new ApiException("UserIdentifierEmpty", extra.getError("UserIdentifierEmpty").getText());
								}

								OnlineParams onlineParams = new OnlineParams(userId);
								getValues().put("ONLINE_PARAMS_KEY", onlineParams);

								screen.show(ActivationUtils.buildScreen(extra, userId, currentCredential.isOnlineAllowed(), currentCredential.getChallengeLength()));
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

						// Uses the same split-input and online-allowed test as screen 9.
						if (ActivationUtils.isPasswordInputSplit() && StorageManager.getActiveToken().isOnlineAllowed()) {

							String serial = screen.getInput(9);
							String userId = screen.getInput(4);
							String activationCode = screen.getInput(3);
							String erc = screen.getInput(8);
							String challenge = screen.getInput(11);
							String activationPassword = screen.getInput(5);

							if (!ActivationUtils.isEmpty(erc)) {
								erc = erc.toUpperCase();
							}

							ExtraActivationData extra = ((StandardActivationMode)currentOption).getSettings();
							boolean userIdRequired = ActivationUtils.isUserIdRequired();

							if (ActivationUtils.isEmpty(userId) && userIdRequired) {
								throw new ApiException("UserIdentifierEmpty", extra.getError("UserIdentifierEmpty").getText());
							}

							// Non-empty inputs overwrite entries in the map stored by screen 16.
							// The map is changed in place, so the updates stay for submitQrCode
							// and screen 30.
							Hashtable qrContents = (Hashtable)getValues().get("QRCODE_PARAMS_KEY");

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

							screen.show(ActivationUtils.buildQrScreen((StandardActivationMode)currentOption));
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

						StandardActivation messages = ((StandardActivationMode)currentOption).getData();
						// Decodes input 12, passing input 15 parsed as an int, into a key/value
						// table.
						Hashtable qrContents = ActivationUtils.parseQrCode(screen.getInput(12), Integer.parseInt(screen.getInput(15)), messages, true);
						StandardActivation root = ((StandardActivationMode)currentOption).getData();

						// SN and AC must both be present and SN must be exactly 10 characters;
						// otherwise the image is rejected as ImageInvalid.
						if (!qrContents.containsKey("SN") || !qrContents.containsKey("AC") || ((String)qrContents.get("SN")).length() != 10) {
							throw new ApiException("ImageInvalid", root.getError("ImageInvalid").getText());
						}

						hasUserId = qrContents.containsKey("USERID");

						ActivationData licenseInfo = StorageManager.getActiveToken();

						// Ensure serial is available

						ActivationChecks.checkSerialNotActivated((String)qrContents.get("SN"), root);

						// Check activation code

						String activationCode = (String)qrContents.get("AC");

						// The activation code must be hex when the token uses hex codes and
						// numeric otherwise. It may be shorter than activationCodeLength but not
						// longer: with a length of 8, "1234" passes and "123456789" fails.
						if (licenseInfo.usesHexCodes() && !ActivationUtils.isHex(activationCode)) {
							throw new ApiException("ImageInvalid", root.getError("ImageInvalid").getText());
						}

						if (!licenseInfo.usesHexCodes() && !ActivationUtils.isNumeric(activationCode)) {
							throw new ApiException("ImageInvalid", root.getError("ImageInvalid").getText());
						}

						int codeLength = ActivationUtils.activationCodeLength(licenseInfo);

						if (activationCode.length() > codeLength) {
							throw new ApiException("ImageInvalid", root.getError("ImageInvalid").getText());
						}

						// The contents are stored only after every check has passed; screens 15
						// and 30 and submitQrCode read them from this key.
						getValues().put("QRCODE_PARAMS_KEY", qrContents);

						ActivationData token = StorageManager.getActiveToken();

						// The first branch that matches decides the next screen. If the token
						// allows online use, the activation list is visible, no activation
						// password is used, the user id is present or not required, and settings
						// are not compact, the QR screen is shown. The offline case with the same
						// password, user id and compact conditions submits at once. Anything else
						// shows an entry screen filled from the QR contents.
						if (token.isOnlineAllowed() && FlowManager.getInstance().getActiveTable().getActivationList().isVisible() && !messages.isActivationPasswordUsed() && (qrContents.containsKey("USERID") || !ActivationUtils.isUserIdRequired()) && !messages.getSettings().isCompact()) {

							screen.show(ActivationUtils.buildQrScreen((StandardActivationMode)currentOption));
						}
						else if (!token.isOnlineAllowed() && !messages.isActivationPasswordUsed() && (qrContents.containsKey("USERID") || !ActivationUtils.isUserIdRequired()) && !messages.getSettings().isCompact()) {

							submitQrCode();
						}
						else {

							screen.show(ActivationUtils.buildScreen((StandardActivationMode)currentOption, qrContents, !ActivationUtils.isEmpty((String)qrContents.get("USERID"))));
						}
					}

					break;

				case 21:
					selectOption(rid);
					break;

				case 28:
					activateOffline(rid);
					break;

				case 29: {

					StandardActivation messages = ((StandardActivationMode)currentOption).getData();

					try {

						// The user id is taken from USER_ID_KEY first, then from the OnlineParams
						// stored by screen 12, and stays null if neither is present.
						String fad = (String)getValues().get("REGISTRATION_FAD_KEY");
						ActivationData currentCredential = new ActivationData(fad);
						String userId = null;

						if (getValues().containsKey("USER_ID_KEY")) {
							userId = (String)getValues().get("USER_ID_KEY");
						}

						if (userId == null) {
							OnlineParams ap = (OnlineParams)getValues().get("ONLINE_PARAMS_KEY");
							userId = ap == null ? null : ap.getUserId();
						}

						if (rid == 0) {

							// Back shows the user id screen again only when a user id is required
							// and REGISTRATION_USER_ID_NEED_MANUAL_INPUT_KEY holds a non-empty
							// value; otherwise it calls navigateBack. Any other rid submits.
							boolean userIdRequired = ActivationUtils.isUserIdRequired() && !ActivationUtils.isEmpty((String)getValues().get("REGISTRATION_USER_ID_NEED_MANUAL_INPUT_KEY"));

							if (userIdRequired) {
								screen.show(ActivationUtils.buildScreen(((StandardActivationMode)currentOption), userId, currentCredential.isOnlineAllowed(), currentCredential.getChallengeLength(), userIdRequired));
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

					// The QR contents were stored by screen 16 and may have been updated by screen
					// 15.
					Hashtable qrContents = (Hashtable)getValues().get("QRCODE_PARAMS_KEY");

					if (rid == 0) {

						ActivationRoot global = FlowManager.getInstance().getActiveTable().getActivationList();
						StandardActivation flow = ((StandardActivationMode)((ActivationFlow)AbstractFlowManager.getInstance().getCurrentFlow()).currentOption).getData();
						// && binds tighter than ||, so this reads as flow.isActivationPasswordUsed() ||
						// (global.isSelected() && !hasUserId) || settings.isCompact(). A user id
						// taken from the QR code only lifts the second condition.
						boolean initialConfirmation = flow.isActivationPasswordUsed() || global.isSelected() && !hasUserId || flow.getSettings().isCompact();

						if (initialConfirmation) {
							screen.show(ActivationUtils.buildScreen(((StandardActivationMode)currentOption), qrContents, hasUserId));
						}
						else {
							navigateBack();
						}
					}
					else {
						// Any rid other than 0 submits with the stored QR contents.
						submitQrCode();
					}

					break;
				}

				case 41:
					navigateBack();
					break;

				// The restart screen navigateBack shows once the session has ended: Exit leaves.
				case 31:
					screen.exit();
					break;

				default:
					break;
			}
		}
		catch (ApiException ae) {

			// Only the CameraPermissionRequired code passes true to wrapError; every other error
			// passes false.
			if ("CameraPermissionRequired".equals(ae.getErrorCode())) {
				screen.show(ActivationUtils.wrapError(ae, true));
			}
			else {
				screen.show(ActivationUtils.wrapError(ae, false));
			}
		}
	}

	/**
	 * The branches are tested in order and the first match wins. While processing and not waiting
	 * on the server, cancel finishes the activation instead of abandoning it. Several screen
	 * branches also require that no server reply is pending.
	 */
	@Override
	public final void handleCancel() {

		try {

			// messages is assigned only in the screen 29 branch.
			StandardActivation messages = null;
			// This local variable shadows the field, so the cast is done once for every branch.
			StandardActivationMode currentOption = (StandardActivationMode)this.currentOption;

			if (processing && !serverWaiting) {

				// The selected credential is marked non-default and linked and storage is saved
				// before the activation is sent.
				AbstractFlowManager.getInstance().getSelectedCredential().setDefault(false);
				AbstractFlowManager.getInstance().getSelectedCredential().setLinked(true);
				StorageManager.getInstance().save();

				sendActivation();
			}
			else if (finished) {
				// After a finished flow, the screen is attached again and the manager retries;
				// finished is cleared so the next cancel does not repeat this.
				AbstractFlowManager.getInstance().attachScreen(screen);
				AbstractFlowManager.getInstance().retry();
				finished = false;
			}
			else if (screen.getCurrentScreen() == 11) {
				// Cancelling the credential image screen drops every stored value and opens the
				// scanner afresh.
				getValues().clear();
				screen.show(ActivationUtils.buildCredentialImageScreen(currentOption));
			}
			else if (screen.getCurrentScreen() == 29 && !serverWaiting) {

				// On screen 29 the stored FAD is parsed first, so a corrupt value shows an error
				// instead of a screen.
				messages = currentOption.getData();

				ActivationData currentCredential = null;

				try {
					String fad = (String)getValues().get("REGISTRATION_FAD_KEY");
					currentCredential = new ActivationData(fad);
				}
				catch (CodedException e) {
					throw new ApiException(ActivationUtils.buildErrorMessage(messages, new PayloadException(e.code), 0), e);
				}

				// Unless a password check has just failed, cancel goes to the user id screen when
				// manual input is needed, otherwise to the credential screen when credentials are
				// asked, and otherwise back.
				if (!cancelled) {

					OnlineParams ap = (OnlineParams)getValues().get("ONLINE_PARAMS_KEY");
					String userId = ap == null ? null : ap.getUserId();
					boolean userIdRequired = ActivationUtils.isUserIdRequired() && !ActivationUtils.isEmpty((String)getValues().get("REGISTRATION_USER_ID_NEED_MANUAL_INPUT_KEY"));

					if (userIdRequired) {
						screen.show(ActivationUtils.buildScreen(currentOption, userId, currentCredential.isOnlineAllowed(), currentCredential.getChallengeLength(), true));
					}
					else if (ActivationUtils.requiresCredentialInput(true)) {
						screen.show(ActivationUtils.buildCredentialScreen(messages));
					}
					else {
						navigateBack();
					}
				}
			}
			else if (screen.getCurrentScreen() == 28 && !serverWaiting) {

				if (!cancelled) {
					// Cancel on screen 28 shows the offline details again through the rid 0 path,
					// unless a password check has failed.
					activateOffline(0);
				}
			}
			else if (screen.getCurrentScreen() == 16 && !serverWaiting) {

				// Cancel on the QR entry screen drops every stored value and reopens the code
				// scanner.
				getValues().clear();
				screen.show(ActivationUtils.buildActivationCodeScanScreen(currentOption));
			}
			else if (processing && !AbstractFlowManager.getInstance().ready) {

				// When a registration identifier is used and the selected credential is not
				// active, it is saved as an account, unselected and the flow ends. Otherwise the
				// flow resets and the manager retries.
				boolean serialRequired = currentOption.getData().getMessages().isRegistrationIdentifierUsed();
				boolean isActiveCredential = AbstractFlowManager.getInstance().getSelectedCredential().isActive();

				if (serialRequired && !isActiveCredential) {

					StorageManager.getInstance().getState().addAccount(AbstractFlowManager.getInstance().getSelectedCredential());
					StorageManager.getInstance().save();
					AbstractFlowManager.getInstance().setSelectedCredential(null);

					completeFlow();
				}
				else {

					reset();
					AbstractFlowManager.getInstance().retry();
				}
			}
			else {

				// saveInstance is used only off screens 9 and 15, when no credentials are asked, an
				// open session and the manager not ready. Every other case goes to the base class.
				if (screen.getCurrentScreen() != 9 && screen.getCurrentScreen() != 15 && !ActivationUtils.requiresCredentialInput(true) && !ActivationUtils.isSessionEnded() && !AbstractFlowManager.getInstance().ready) {
					saveInstance();
				}
				else {
					super.handleCancel();
				}
			}
		}
		catch (ApiException ae) {
			// Errors on cancel always pass false to wrapError, with no camera-permission case.
			screen.show(ActivationUtils.wrapError(ae, false));
		}
	}

	/**
	 * Offline activation. User completes activation with details.
	 *
	 * @throws ApiException
	 */
	private void activateOffline(int rid) throws ApiException {

		// Needs the OfflineParams stored by screen 9. Here the activation code is upper-cased;
		// screen 9 upper-cases only the erc.
		OfflineParams p = (OfflineParams)getValues().get("OFFLINE_PARAMS_KEY");
		String serial = p.getSerial();
		String userId = p.getUserId();
		String erc = p.getErc();
		String activationCode = p.getActivationCode();
		String challenge = p.getChallenge();

		if (!ActivationUtils.isEmpty(activationCode)) {
			activationCode = activationCode.toUpperCase();
		}

		// A rid of 0 shows the stored details again; any other rid reads the passwords and
		// submits.
		if (rid == 0) {
			screen.show(ActivationUtils.buildScreen((StandardActivationMode)currentOption, serial, activationCode, erc, userId, challenge));
		}
		else {

			String password = screen.getInput(2);
			String passwordConfirmation = screen.getInput(14);

			ActivationData licenseInfo = StorageManager.getActiveToken();

			ExtraActivationData extra = ((StandardActivationMode)currentOption).getSettings();

			// Same cancelled pattern as screen 9: it is set only when password validation fails,
			// and handleCancel reads it.
			cancelled = false;

			try {
				ActivationChecks.validatePassword(licenseInfo, password, passwordConfirmation, extra);
			}
			catch (ApiException e) {
				cancelled = true;
				throw e;
			}

			submitSerialRegistration(serial, password, passwordConfirmation, userId, activationCode, erc, challenge);
		}
	}

	/**
	 * Hands the serial, password, user id, activation code and erc to
	 * ActivationHandler.activateSimple, then sendActivation sends the request.
	 */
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

		Hashtable qrContents;

		// When the manager reports support, the QR map stored by screen 16 is the starting point;
		// otherwise a new empty map is built from the screen inputs alone.
		if (AbstractFlowManager.getInstance().isSupported()) {
			qrContents = (Hashtable)getValues().get("QRCODE_PARAMS_KEY");
		}
		else {
			qrContents = new Hashtable();
		}

		String tmpSerial = screen.getInput(9);

		// Only a null input is skipped, so an empty string still replaces the stored SN; the same
		// holds for AC and ERC.
		if (tmpSerial != null) {
			qrContents.put("SN", tmpSerial);
		}

		String tmpActivationCode = screen.getInput(3);

		if (tmpActivationCode != null) {
			qrContents.put("AC", tmpActivationCode);
		}

		String tmpErc = screen.getInput(8);

		if (tmpErc != null) {
			qrContents.put("ERC", tmpErc.toUpperCase());
		}

		String tmpUserId = screen.getInput(4);

		// The user id and the activation password fall back to the QR entries only when the input
		// is null.
		if (tmpUserId == null) {
			tmpUserId = (String)qrContents.get("USERID");
		}

		String tmpCredentialPassword = screen.getInput(5);

		if (tmpCredentialPassword == null) {
			tmpCredentialPassword = (String)qrContents.get("ACTIVATION_PASSWORD");
		}

		String password = screen.getInput(2);
		String passwordConfirmation = screen.getInput(14);

		ActivationHandler.activateFromResponse(qrContents, password, passwordConfirmation, tmpUserId, tmpCredentialPassword);

		// Keep the challenge for the code computation

		if (qrContents.containsKey("CHALLENGE")) {

			String newChallenge = (String)qrContents.get("CHALLENGE");

			// computeCodes reads this key when input 11 is null, before it tries CHALLENGE_KEY.
			getValues().put("REGISTRATION_CHALLENGE_KEY", newChallenge);
		}

		sendActivation();
	}

	/**
	 * Completes the online activation with the registration data and the entered passwords.
	 *
	 * @throws ApiException
	 */
	public final void submitOnline() throws ApiException {

		// The user id is looked up in order: input 4, then the OnlineParams user id, then
		// REGISTRATION_USER_ID_KEY. An empty input with OnlineParams holding "u1" gives "u1".
		String userId = screen.getInput(4);

		if (ActivationUtils.isEmpty(userId)) {

			OnlineParams ap = (OnlineParams)getValues().get("ONLINE_PARAMS_KEY");
			userId = ap == null ? null : ap.getUserId();

			if (ActivationUtils.isEmpty(userId)) {
				userId = (String)getValues().get("REGISTRATION_USER_ID_KEY");
			}
		}

		final String fad = (String)getValues().get("REGISTRATION_FAD_KEY");
		final String erc = (String)getValues().get("REGISTRATION_ERC_KEY");

		// Nonce mode activates the device with the FAD and erc. The other path also sends the
		// stored one-time password and client nonce.
		if (ActivationUtils.isNonceMode()) {

			RegistrationActivator.activateDevice(screen.getInput(2), screen.getInput(14), userId, fad, erc);
		}
		else {

			final String otp = (String)getValues().get("REGISTRATION_ACTIVATION_PASSWORD_KEY");
			final String clientNonce = (String)getValues().get("REGISTRATION_CLIENT_NONCE_KEY");

			ActivationHandler.activateWithOtp(screen.getInput(2), screen.getInput(14), userId, fad, erc, otp, clientNonce);
		}

		// Runs only after the activation call returns without throwing.
		sendActivation();
	}

	/**
	 * Stores the given activation data and requests the activation data,
	 * or asks the user for the missing values.
	 */
	@Override
	public final void activate(String registrationId, String authorizationCode, String activationPassword, String userId) {

		// prepareInstance runs before any value is read or stored.
		prepareInstance();

		final StandardActivation root = ((StandardActivationMode)currentOption).getData();
		final boolean serialRequired = root.getMessages().isRegistrationIdentifierUsed();
		final boolean authCodeRequired = root.getMessages().isAuthorizationCodeUsed();
		final boolean password = root.isActivationPasswordUsed();
		final boolean serialRequiredEmpty = ActivationUtils.isEmpty(registrationId);
		final boolean authCodeRequiredEmpty = ActivationUtils.isEmpty(authorizationCode);
		final boolean passwordEmpty = ActivationUtils.isEmpty(activationPassword);
		final boolean userIdEmpty = ActivationUtils.isEmpty(userId);
		// Uses the same rules as screen 11: an error only for a required field that is empty, and
		// every non-empty value stored. Unlike screen 11, the error screen is filled with the
		// given values.
		final boolean serialRequiredError = serialRequiredEmpty && serialRequired;
		final boolean authCodeRequiredError = authCodeRequiredEmpty && authCodeRequired;
		final boolean passwordRequiredError = passwordEmpty && password;

		if (!serialRequiredEmpty) {
			getValues().put("REGISTRATION_ID_KEY", registrationId);
		}

		if (!authCodeRequiredEmpty) {
			getValues().put("AUTHORIZATION_CODE_KEY", authorizationCode);
		}

		if (!passwordEmpty) {
			getValues().put("ACTIVATION_PASSWORD_KEY", activationPassword);
		}

		if (!userIdEmpty) {
			getValues().put("USER_ID_KEY", userId);
		}

		final boolean displayError = serialRequiredError || authCodeRequiredError || passwordRequiredError;

		if (displayError) {
			screen.show(ActivationUtils.buildScreen(root, serialRequiredError, authCodeRequiredError, passwordRequiredError, registrationId, authorizationCode, activationPassword));
		}
		else {

			// The user id is passed even when empty, since it is never checked for presence here.
			RegistrationTask activationTask = new RegistrationTask(screen, registrationId, authorizationCode, activationPassword, userId);

			String message = root.getMessage("GetActivationDataWaitMessage").getText();
			activationTask.start(RegistrationTask.class.getName(), message, "GetActivationDataWaitMessage");
		}
	}

	/**
	 * Shows the activation screen for the given values.
	 */
	public final void startOnlineActivation(String serial, String activationCode, String erc, String userId, String challenge) {

		// prepareInstance runs before the screen is built from the given values.
		prepareInstance();

		screen.show(ActivationUtils.buildScreen(((StandardActivationMode)currentOption), serial, activationCode, erc, userId, challenge));
	}

	@Override
	protected final void onStart() {

		// updateStatus runs before the screen choice is made.
		updateStatus();

		StandardActivation messages;
		StandardActivationMode option = (StandardActivationMode)currentOption;

		messages = option.getData();

		// When the activation asks for credentials, mode 1 shows the credential image scanner
		// and any other mode the credential screen. Otherwise a registration task starts with
		// no values.
		if (messages.isOnline()) {

			boolean credentialInputRequired = ActivationUtils.requiresCredentialInput(true);

			if (credentialInputRequired) {

				if (messages.getMessages().getInputType() == 1) {
					screen.show(ActivationUtils.buildCredentialImageScreen(option));
				}
				else {
					screen.show(ActivationUtils.buildCredentialScreen(messages));
				}
			}
			else {
				RegistrationTask activationTask = new RegistrationTask(screen, null, null, null, null);

				String message = messages.getMessage("GetActivationDataWaitMessage").getText();
				activationTask.start(RegistrationTask.class.getName(), message, "GetActivationDataWaitMessage");
			}
		}
		else {

			// For an offline activation, a settings count of 0 shows manual entry. Otherwise the
			// code scanner opens when supported, or else the entry screen opens with no QR
			// contents.
			if (messages.getSettings().getCount() == 0) {
				screen.show(ActivationUtils.buildActivationEntryScreen(option));
			}
			else {

				if (AbstractFlowManager.getInstance().isSupported()) {
					screen.show(ActivationUtils.buildActivationCodeScanScreen(option));
				}
				else {
					screen.show(ActivationUtils.buildScreen(option, null, false));
				}
			}
		}
	}

	@Override
	protected final String[] computeCodes() throws ApiException {

		// With challenges enabled, the plain code is built from the password and a challenge taken
		// from input 11, then REGISTRATION_CHALLENGE_KEY, then CHALLENGE_KEY. The second code is
		// always null here. Otherwise the base class computes the codes.
		if (ActivationUtils.isChallengeEnabled()) {

			String password = screen.getInput(2);
			String challengeParam = screen.getInput(11);

			// Reuse current challenge

			if (challengeParam == null) {
				challengeParam = (String)getValues().get("REGISTRATION_CHALLENGE_KEY");
			}

			if (challengeParam == null) {
				challengeParam = (String)getValues().get("CHALLENGE_KEY");
			}

			String codePlain = ActivationUtils.buildChallengeCode(password, challengeParam);

			return new String[] {codePlain, null};
		}

		return super.computeCodes();
	}

	@Override
	protected final HttpRequest createRequest(String codePlain, String codeDb) {
		// Combines the codes with the stored client initial vector, the encrypted server nonce and
		// the selected credential's token.
		return ActivationHandler.buildRequest(codePlain, codeDb, (String)getValues().get("REGISTRATION_CLIENT_INITIAL_VECTOR_KEY"), (String)getValues().get("REGISTRATION_ENCRYPTED_SERVER_NONCE_KEY"), AbstractFlowManager.getInstance().getSelectedCredential().getToken());
	}

	/**
	 * An empty override: showProgress on this flow does nothing.
	 */
	@Override
	public final void showProgress() {
	}

	/**
	 * Ends the flow once the activated credential is stored, back on the home menu.
	 */
	private void completeFlow() {
		// The flow is reset before the home screen is shown.
		reset();
		AbstractFlowManager.getInstance().showHome();
	}

	/**
	 * Leaves the current step: shows the logout screen when the session has ended,
	 * otherwise returns home or saves the instance.
	 */
	private void navigateBack() {

		// The token is read before the session check but used only when the session is still open.
		ActivationData licenseInfo = StorageManager.getActiveToken();

		if (ActivationUtils.isSessionEnded()) {

			// With the session ended, the stored values are cleared before the logout screen is
			// shown.
			getValues().clear();
			screen.show(ActivationUtils.buildLogoutScreen());
		}
		else {

			// A missing or unsupported token saves the instance; otherwise the flow resets and
			// goes home.
			if (licenseInfo == null || !licenseInfo.isSupported()) {
				saveInstance();
			}
			else {

				reset();

				AbstractFlowManager.getInstance().showHome();
			}
		}
	}
}
