/*
 * Drives activation for a multi-device option, first of the license and then of the device
 * instance. onStart, handleAction and activate collect the license credentials, either typed in or
 * scanned, and start a ValidationTask. A license message goes through validateNewInstance, which
 * may ask for replacement with a popup answered in handleResult. It then reaches
 * requestInstanceActivation, which either starts an ActivationTask or shows a device code. Values
 * gathered on one screen are kept in the inherited Hashtable under string keys and read back on
 * later screens. Each abandon path removes the selected account, saves, clears the selection, and
 * then retries, goes home, restarts or exits.
 */
package unnamed;

import java.util.List;

public final class LicenseActivationState extends ActivationFlow
{
	/**
	 * Set false in the constructor and only read by the screen-37 cancel branch, which acts only
	 * while it is false.
	 */
	private boolean notified;

	public LicenseActivationState(ActivityHost screen)
	{
		super(screen);
		notified = false;
	}

	/**
	 * The new account is created, flagged new, selected, added and saved before validation. This
	 * way the removal paths in handleResult, handleCancel and returnToStart have a stored account
	 * to drop if activation does not finish.
	 */
	public final void activateInstance(InstanceActivationMessage message)
	{
		try
		{
			Account account = new Account();
			account.setNew(true);
			AbstractFlowManager.getInstance().setSelectedCredential(account);
			StorageManager.getInstance().getState().addAccount(account);
			StorageManager.getInstance().save();
			validateNewInstance(message);
		}
		catch (ApiException ex)
		{
			screen.show(ActivationUtils.wrapError(ex, false));
		}
	}

	/**
	 * Outside the prompted state, only screens 38, 34 and 33 react. Result 17 matches the Yes
	 * button that validateNewInstance puts on its replace popup, and any other result, such as the
	 * No button's 0, abandons the selected account.
	 */
	@Override
	public final void handleResult(int result)
	{
		try
		{
			if (prompted)
			{
				super.handleResult(result);
			}
			else if (screen.getScreenId() == 38 || screen.getScreenId() == 34 || screen.getScreenId() == 33)
			{
				if (result == 17)
				{
					// The message was stored under this key by validateNewInstance just before the
					// popup was shown.
					requestInstanceActivation((InstanceActivationMessage) getValues().get("LICENSE_ACTIVATION_MESSAGE_KEY"));
				}
				else if (ActivationUtils.hasRemainingInstances())
				{
					// The account is removed and saved before the selection is cleared and the
					// flow is reset, so that retry starts from the persisted list without the
					// abandoned account.
					StorageManager.getInstance().getState().removeAccount(AbstractFlowManager.getInstance().getSelectedCredential());
					StorageManager.getInstance().save();
					AbstractFlowManager.getInstance().setSelectedCredential(null);
					reset();
					AbstractFlowManager.getInstance().retry();
				}
				else
				{
					returnToStart();
				}
			}
		}
		catch (ApiException ex)
		{
			screen.show(ActivationUtils.wrapError(ex, false));
		}
	}

	/**
	 * Checks three tiers in order: a finished flow is reattached and retried, then a prompted flow
	 * is marked for removal and sent, and only otherwise is the cancel handled by screen id. Each
	 * tier clears its own flag so the next cancel falls through to the following tier.
	 */
	@Override
	public final void handleCancel()
	{
		try
		{
			StorageManager storage = StorageManager.getInstance();
			AbstractFlowManager flowManager = AbstractFlowManager.getInstance();
			Account account = flowManager.getSelectedCredential();
			InstanceList instances = storage.getState();
			if (finished)
			{
				AbstractFlowManager.getInstance().attachScreen(screen);
				AbstractFlowManager.getInstance().retry();
				finished = false;
			}
			else if (prompted)
			{
				prompted = false;
				// The account is flagged as pending removal and saved before sendActivation, so
				// the flag is persisted even if sending fails.
				account.setPostAct(false);
				account.setPendingRemoval(true);
				storage.save();
				sendActivation();
			}
			else
			{
				switch (screen.getScreenId())
				{
					case 33:
						// On screens 33 and 34, cancel does not leave the flow: it shows the
						// matching scan screen again.
						screen.show(ActivationUtils.buildLicenseCredentialScanScreen(((MultiDeviceActivation) currentOption).getLicenseActivation()));
						break;
					case 34:
						screen.show(ActivationUtils.buildLicenseMessageScanScreen(((MultiDeviceActivation) currentOption).getLicenseActivation()));
						break;
					case 36:
						instances.removeAccount(account);
						storage.save();
						flowManager.setSelectedCredential(null);
						// If other instances remain, the flow retries with them. Otherwise a fresh
						// account is created so the user can start over with a new activation.
						if (ActivationUtils.hasRemainingInstances())
						{
							reset();
							flowManager.retry();
						}
						else
						{
							Account newAccount = new Account();
							instances.addAccount(newAccount);
							storage.save();
							flowManager.setSelectedCredential(newAccount);
							// Clearing the values drops any keys stored during the abandoned
							// attempt, so they cannot fill in fields of the next one.
							getValues().clear();
							if (ActivationUtils.offersActivationChoice())
							{
								screen.show(ActivationUtils.buildStartScreen());
							}
							else
							{
								screen.show(ActivationUtils.buildLicenseMessageScanScreen(((MultiDeviceActivation) currentOption).getLicenseActivation()));
							}
						}
						break;
					case 37:
						// Expects at least one stored account and checks the token of the first
						// one; if that token is blocked, all accounts are cleared, saved and the
						// screen exits.
						if (StorageManager.getToken((Account) instances.getAccounts().get(0)).isBlocked())
						{
							instances.getAccounts().clear();
							storage.save();
							screen.exit();
						}
						else if (!notified)
						{
							PostActivation postActivation = ((MultiDeviceActivation) currentOption).getResponse();
							boolean hidden = AbstractFlowManager.getInstance().getSelectedCredential().isDefault();
							// When the scan state reports scanned and the selected credential is
							// not the default one, the selected account is dropped. Otherwise
							// showProgress removes another account that shares the active serial
							// number.
							boolean allowed = postActivation.getScanState().isScanned();
							// The current flow must be a LicenseActivationState here; any other
							// type makes this cast throw ClassCastException.
							LicenseActivationState currentFlow = (LicenseActivationState) flowManager.getCurrentFlow();
							if (allowed && !hidden)
							{
								instances.removeAccount(flowManager.getSelectedCredential());
								storage.save();
								flowManager.setSelectedCredential(null);
							}
							else
							{
								currentFlow.showProgress();
							}
							// A new account is created only when no instances remain and the
							// current flow holds no pending instance; in every other case the flow
							// resets and retries.
							if (!ActivationUtils.hasRemainingInstances() && currentFlow.pendingInstance == null)
							{
								Account newAccount = new Account();
								instances.addAccount(newAccount);
								storage.save();
								flowManager.setSelectedCredential(newAccount);
								getValues().clear();
								if (ActivationUtils.offersActivationChoice())
								{
									screen.show(ActivationUtils.buildStartScreen());
								}
								else
								{
									screen.show(ActivationUtils.buildLicenseMessageScanScreen(((MultiDeviceActivation) currentOption).getLicenseActivation()));
								}
							}
							else
							{
								reset();
								flowManager.retry();
							}
						}
						break;
					case 38:
						instances.removeAccount(account);
						storage.save();
						flowManager.setSelectedCredential(null);
						reset();
						// After the account is discarded, control passes to a TransactionPresenter
						// on the same screen, which becomes the current flow before its scan
						// screen is shown.
						AbstractFlowManager.getInstance().setCurrentFlow(new TransactionPresenter(screen));
						screen.show(ActivationUtils.buildSecureMessageScanScreen());
						break;
					default:
						// Any other screen id uses the parent flow's cancel handling.
						super.handleCancel();
						break;
				}
			}
		}
		catch (ApiException ex)
		{
			screen.show(ActivationUtils.wrapError(ex, false));
		}
	}

	@Override
	protected final void handleAction(int result)
	{
		try
		{
			switch (screen.getScreenId())
			{
				case 21:
					// On screen 21, the result is passed straight to selectOption.
					selectOption(result);
					break;
				case 32:
					// On every screen that checks it, result 0 abandons the attempt through
					// returnToStart.
					if (result == 0)
					{
						returnToStart();
					}
					else
					{
						LicenseActivation licenseActivation = ((MultiDeviceActivation) currentOption).getLicenseActivation();
						String registrationId = screen.getField(7);
						String authorizationCode = screen.getField(6);
						String activationPassword = screen.getField(5);
						// An empty field falls back to the value stored under its key by an
						// earlier scan or by activate. The credential screen may show only the
						// missing items, yet all three values still reach validation; for example,
						// a scanned registration id plus a typed password both get through.
						if (ActivationUtils.isEmpty(registrationId))
						{
							registrationId = (String) getValues().get("REGISTRATION_ID_KEY");
						}
						if (ActivationUtils.isEmpty(authorizationCode))
						{
							authorizationCode = (String) getValues().get("AUTHORIZATION_CODE_KEY");
						}
						if (ActivationUtils.isEmpty(activationPassword))
						{
							activationPassword = (String) getValues().get("ACTIVATION_PASSWORD_KEY");
						}
						// Input is checked before the background task is built, and the task
						// starts only if validateInputs returns normally.
						validateInputs(registrationId, authorizationCode, activationPassword);
						ValidationTask task = new ValidationTask(screen, registrationId, authorizationCode, activationPassword);
						String waitMessage = licenseActivation.getMessage("GetLicenseActivationWaitMessage").getText();
						task.start(ValidationTask.class.getName(), waitMessage, "GetLicenseActivationWaitMessage");
					}
					break;
				case 33:
					if (result == 0)
					{
						returnToStart();
					}
					else
					{
						// Here the license activation comes from the flow manager's current flow,
						// not from this object's currentOption. The current flow must therefore be
						// an ActivationFlow.
						LicenseActivation licenseActivation = ((MultiDeviceActivation) ((ActivationFlow) AbstractFlowManager.getInstance().getCurrentFlow()).currentOption).getLicenseActivation();
						CredentialImage image;
						try
						{
							if (false)
							{
								throw (CodecException) null;
							}
							image = ActivationUtils.parseActivationXml(screen.getField(12));
						}
						catch (CodecException ex)
						{
							// A codec failure while parsing field 12 as activation XML is turned
							// into an ApiException, which the outer catch then shows as an error.
							throw new ApiException("CredentialMessageImageNotValid", licenseActivation.getError("CredentialMessageImageNotValid").getText());
						}
						boolean registrationIdRequired = licenseActivation.getPinOptions().isRegistrationIdentifierUsed();
						boolean authorizationCodeRequired = licenseActivation.getPinOptions().isAuthorizationCodeUsed();
						boolean passwordRequired = licenseActivation.isActivationPasswordUsed();
						boolean userIdRequested = FlowManager.getActiveTable().getActivationList().isSelected();
						String registrationId = null;
						String authorizationCode = null;
						String activationPassword = null;
						String userId = null;
						// Only items the PIN options or the license require are read from the
						// image, and the rest stay null. For example, if only the password is
						// required but the image has none, passwordMissing is true while the other
						// two are false.
						if (registrationIdRequired)
						{
							registrationId = image.getRegistrationId();
						}
						if (authorizationCodeRequired)
						{
							authorizationCode = image.getAuthorizationCode();
						}
						if (passwordRequired)
						{
							activationPassword = image.getActivationPassword();
						}
						if (userIdRequested)
						{
							userId = image.getUserId();
						}
						boolean registrationIdEmpty = ActivationUtils.isEmpty(registrationId);
						boolean authorizationCodeEmpty = ActivationUtils.isEmpty(authorizationCode);
						boolean passwordEmpty = ActivationUtils.isEmpty(activationPassword);
						boolean userIdEmpty = ActivationUtils.isEmpty(userId);
						boolean registrationIdMissing = registrationIdEmpty && registrationIdRequired;
						boolean authorizationCodeMissing = authorizationCodeEmpty && authorizationCodeRequired;
						boolean passwordMissing = passwordEmpty && passwordRequired;
						// Non-empty values are stored even when some other item is missing, so
						// that the credential screen shown next can submit them through the
						// screen-32 fallbacks.
						if (!registrationIdEmpty)
						{
							getValues().put("REGISTRATION_ID_KEY", registrationId);
						}
						if (!authorizationCodeEmpty)
						{
							getValues().put("AUTHORIZATION_CODE_KEY", authorizationCode);
						}
						if (!passwordEmpty)
						{
							getValues().put("ACTIVATION_PASSWORD_KEY", activationPassword);
						}
						if (!userIdEmpty)
						{
							getValues().put("USER_ID_KEY", userId);
						}
						// If any required item is missing, the credential screen asks only for
						// those items; otherwise validation starts at once.
						if (registrationIdMissing || authorizationCodeMissing || passwordMissing)
						{
							screen.show(ActivationUtils.buildLicenseCredentialScreen(licenseActivation, registrationIdMissing, authorizationCodeMissing, passwordMissing));
						}
						else
						{
							validateInputs(registrationId, authorizationCode, activationPassword);
							ValidationTask task = new ValidationTask(screen, registrationId, authorizationCode, activationPassword);
							String waitMessage = licenseActivation.getMessage("GetLicenseActivationWaitMessage").getText();
							task.start(ValidationTask.class.getName(), waitMessage, "GetLicenseActivationWaitMessage");
						}
					}
					break;
				case 34:
					if (result == 0)
					{
						returnToStart();
					}
					else
					{
						ParseResult ticket = TicketContext.parseTicket(screen.getField(12));
						if (ticket.getErrorCode() != 0)
						{
							LicenseActivation licenseActivation = ((MultiDeviceActivation) currentOption).getLicenseActivation();
							// A non-zero parse error code becomes an ApiException built from the
							// license activation with flag 0. The instance ticket on screen 36
							// uses the instance activation with flag 1.
							throw new ApiException(ActivationUtils.buildErrorMessage(licenseActivation, ticket.getErrorCode(), (byte) 0));
						}
						// A successful ticket's resource is used as the instance activation
						// message and goes through the serial check and replace prompt in
						// validateNewInstance.
						validateNewInstance(ticket.getResource());
					}
					break;
				case 35:
					if (result == 0)
					{
						returnToStart();
					}
					else
					{
						screen.show(ActivationUtils.buildInstanceMessageScanScreen(((MultiDeviceActivation) currentOption).getInstanceActivation()));
					}
					break;
				case 36:
					if (result == 0)
					{
						returnToStart();
					}
					else
					{
						ParseResult ticket = TicketContext.parseTicket(screen.getField(12));
						if (ticket.getErrorCode() != 0)
						{
							InstanceActivation instanceActivation = ((MultiDeviceActivation) currentOption).getInstanceActivation();
							throw new ApiException(ActivationUtils.buildErrorMessage(instanceActivation, ticket.getErrorCode(), (byte) 1));
						}
						// The identifier is passed as null, so startInstance counts it as missing
						// whenever an identifier is required.
						startInstance(ticket.getResource(), null);
					}
					break;
				case 37:
					if (result == 0)
					{
						returnToStart();
					}
					else
					{
						String code = screen.getField(2);
						String challenge = screen.getField(11);
						String userId = screen.getField(4);
						// A PIN is used only when the status store is enabled. It is read from
						// field 14 unless direct entry is on, in which case the code in field 2
						// also serves as the PIN.
						String pin = FlowManager.getActiveTable().getStatusStore().isEnabled() ? (!ActivationUtils.isDirectEntry() ? screen.getField(14) : code) : null;
						// Only a null field falls back to the stored value; an empty string is
						// kept as entered.
						if (challenge == null && getValues().containsKey("CHALLENGE_KEY"))
						{
							challenge = (String) getValues().get("CHALLENGE_KEY");
						}
						if (userId == null && getValues().containsKey("USER_ID_KEY"))
						{
							userId = (String) getValues().get("USER_ID_KEY");
						}
						ExtraActivationData extraData = ((MultiDeviceActivation) currentOption).getSettings();
						PostActivation postActivation = ((MultiDeviceActivation) currentOption).getResponse();
						if (ActivationUtils.isUserIdRequired() && ActivationUtils.isEmpty(userId))
						{
							throw new ApiException("UserIdentifierEmpty", extraData.getError("UserIdentifierEmpty").getText());
						}
						ActivationRoot root = FlowManager.getActiveTable().getActivationList();
						// The online input screen is needed only when all four hold: the active
						// token supports online activation, no code was entered, local-only mode
						// is off, and the activation list is visible.
						boolean onlineRequired = (ActivationHandler.supportsOnlineActivation(StorageManager.getActiveToken()) && code == null && !ActivationUtils.isLocalOnly()) && root.isVisible();
						if (onlineRequired)
						{
							if (!ActivationUtils.isEmpty(challenge))
							{
								getValues().put("CHALLENGE_KEY", challenge);
							}
							if (!ActivationUtils.isEmpty(userId))
							{
								getValues().put("USER_ID_KEY", userId);
							}
							// The challenge and user id are stored first so that the next submit
							// of this screen can fill its null fields from them.
							screen.show(ActivationUtils.buildInstanceActivationInputScreen(extraData, postActivation, true, false, false));
						}
						else
						{
							try
							{
								if (false)
								{
									throw (PlainException) null;
								}
								InstanceActivationMessage message = (InstanceActivationMessage) getValues().get("INSTANCE_ACTIVATION_MESSAGE_KEY");
								// This path uses the instance message that startInstance stored. A
								// PlainException is handled through handleCancel, which on this
								// screen runs the screen-37 cleanup.
								ActivationHandler.activateWithBiometry((MultiDeviceActivation) currentOption, message, code, pin, userId);
								sendActivation();
							}
							catch (PlainException ex)
							{
								handleCancel();
							}
						}
					}
					break;
				case 41:
					returnToStart();
					break;
				default:
					break;
			}
		}
		catch (ApiException ex)
		{
			// Only the camera-permission error passes true to wrapError; every other error passes
			// false.
			if ("CameraPermissionRequired".equals(ex.getErrorCode()))
			{
				screen.show(ActivationUtils.wrapError(ex, true));
			}
			else
			{
				screen.show(ActivationUtils.wrapError(ex, false));
			}
		}
	}

	/**
	 * If the serial is already activated, replacement must be enabled. The message is then stored
	 * and a Yes (17) / No (0) popup is shown, whose answer arrives through handleResult. Otherwise
	 * a single-account setup refuses a second account. activateInstance stores its new account
	 * before calling here, so on that path a count of 2 already means one other account exists.
	 */
	public final void validateNewInstance(InstanceActivationMessage message) throws ApiException
	{
		LicenseActivation licenseActivation = ((MultiDeviceActivation) currentOption).getLicenseActivation();
		if (ActivationChecks.isSerialActivated(message.serialNumber))
		{
			if (!FlowManager.getActiveTable().getActivationList().isEnabled())
			{
				throw new ApiException("ReplaceInstanceNotPermitted", licenseActivation.getError("ReplaceInstanceNotPermitted").getText());
			}
			getValues().put("LICENSE_ACTIVATION_MESSAGE_KEY", message);
			ActivityHost context = screen;
			PopupMessage popup = new PopupMessage("popup_replaceInstance", licenseActivation.getMessage("ReplaceInstanceConfirmationMessage").getText());
			popup.addButton(licenseActivation.getButton("Yes").getText(), 17);
			popup.addButton(licenseActivation.getButton("No").getText(), 0);
			context.show(popup);
		}
		else
		{
			if (!ActivationUtils.isMultiAccount() && ActivationUtils.getAccountCount() > 1)
			{
				throw new ApiException("MultiInstanceNotPermitted", licenseActivation.getError("MultiInstanceNotPermitted").getText());
			}
			requestInstanceActivation(message);
		}
	}

	/**
	 * The message is always stored before the flags decide anything. With nothing missing and
	 * offline, activation runs directly. With nothing missing and online, the input screen is
	 * shown with online set. With something missing, the outer else handles the case where online
	 * and visible are both true, showing the screen with online false; every other combination
	 * shows it with the computed online value.
	 */
	public final void startInstance(InstanceActivationMessage message, String identifier) throws ApiException
	{
		boolean identifierMissing = ActivationUtils.isIdentifierRequired() && ActivationUtils.isEmpty(identifier);
		boolean online = ActivationHandler.supportsOnlineActivation(StorageManager.getActiveToken()) && !ActivationUtils.isLocalOnly();
		boolean userIdMissing = !getValues().containsKey("USER_ID_KEY") && FlowManager.getActiveTable().getActivationList().isSelected();
		boolean visible = FlowManager.getActiveTable().getActivationList().isVisible();
		getValues().put("INSTANCE_ACTIVATION_MESSAGE_KEY", message);
		ExtraActivationData extraData = ((MultiDeviceActivation) currentOption).getSettings();
		PostActivation postActivation = ((MultiDeviceActivation) currentOption).getResponse();
		if (!identifierMissing && !userIdMissing || !online || !visible)
		{
			if (!identifierMissing && !userIdMissing && !online)
			{
				try
				{
					if (false)
					{
						throw (PlainException) null;
					}
					// Code, PIN and user id are all null on this direct path. A PlainException
					// goes to handleCancel, as it does on screen 37.
					ActivationHandler.activateWithBiometry((MultiDeviceActivation) currentOption, message, null, null, null);
					sendActivation();
				}
				catch (PlainException ex)
				{
					handleCancel();
				}
			}
			else
			{
				screen.show(ActivationUtils.buildInstanceActivationInputScreen(extraData, postActivation, online, identifierMissing, userIdMissing));
			}
		}
		else
		{
			screen.show(ActivationUtils.buildInstanceActivationInputScreen(extraData, postActivation, false, identifierMissing, userIdMissing));
		}
	}

	/**
	 * The activation data produced from the license and message is either sent online or shown to
	 * the user as a device code. Online, the registration id comes from the selected credential,
	 * and the nonce and initial vector come from values; any key not stored gives null.
	 */
	private void requestInstanceActivation(InstanceActivationMessage message) throws ApiException
	{
		String activationData = ActivationHandler.activateWithToken(((MultiDeviceActivation) currentOption).getLicenseActivation(), message);
		InstanceActivation instanceActivation = ((MultiDeviceActivation) currentOption).getInstanceActivation();
		if (instanceActivation.isOnline())
		{
			String registrationId = AbstractFlowManager.getInstance().getSelectedCredential().getRegistrationId();
			String serverNonce = (String) getValues().get("REGISTRATION_ENCRYPTED_SERVER_NONCE_KEY");
			String initialVector = (String) getValues().get("REGISTRATION_CLIENT_INITIAL_VECTOR_KEY");
			ActivationTask task = new ActivationTask(screen, message.serialNumber, activationData, registrationId, serverNonce, initialVector);
			String waitMessage = instanceActivation.getMessage("GetInstanceActivationWaitMessage").getText();
			task.start(ActivationTask.class.getName(), waitMessage, "GetInstanceActivationWaitMessage");
		}
		else
		{
			screen.show(ActivationUtils.buildDeviceCodeScreen(instanceActivation, activationData));
		}
	}

	/**
	 * prepareInstance runs first, and then the same missing and store logic as the scanned-image
	 * path decides between the credential screen and validation. For example, a required password
	 * given as "" shows the credential screen with only the password flag set.
	 */
	@Override
	public final void activate(String registrationId, String authorizationCode, String activationPassword, String userId) throws ApiException
	{
		prepareInstance();
		LicenseActivation licenseActivation = ((MultiDeviceActivation) currentOption).getLicenseActivation();
		boolean registrationIdRequired = licenseActivation.getPinOptions().isRegistrationIdentifierUsed();
		boolean authorizationCodeRequired = licenseActivation.getPinOptions().isAuthorizationCodeUsed();
		boolean passwordRequired = licenseActivation.isActivationPasswordUsed();
		boolean registrationIdEmpty = ActivationUtils.isEmpty(registrationId);
		boolean authorizationCodeEmpty = ActivationUtils.isEmpty(authorizationCode);
		boolean passwordEmpty = ActivationUtils.isEmpty(activationPassword);
		boolean userIdEmpty = ActivationUtils.isEmpty(userId);
		boolean registrationIdMissing = registrationIdEmpty && registrationIdRequired;
		boolean authorizationCodeMissing = authorizationCodeEmpty && authorizationCodeRequired;
		boolean passwordMissing = passwordEmpty && passwordRequired;
		if (!registrationIdEmpty)
		{
			getValues().put("REGISTRATION_ID_KEY", registrationId);
		}
		if (!authorizationCodeEmpty)
		{
			getValues().put("AUTHORIZATION_CODE_KEY", authorizationCode);
		}
		if (!passwordEmpty)
		{
			getValues().put("ACTIVATION_PASSWORD_KEY", activationPassword);
		}
		if (!userIdEmpty)
		{
			getValues().put("USER_ID_KEY", userId);
		}
		if (registrationIdMissing || authorizationCodeMissing || passwordMissing)
		{
			screen.show(ActivationUtils.buildLicenseCredentialScreen(licenseActivation, registrationIdMissing, authorizationCodeMissing, passwordMissing));
		}
		else
		{
			validateInputs(registrationId, authorizationCode, activationPassword);
			ValidationTask task = new ValidationTask(screen, registrationId, authorizationCode, activationPassword);
			String waitMessage = licenseActivation.getMessage("GetLicenseActivationWaitMessage").getText();
			task.start(ValidationTask.class.getName(), waitMessage, "GetLicenseActivationWaitMessage");
		}
	}

	/**
	 * prepareInstance must run before the license message scan screen is shown.
	 */
	public final void showAccountInfo()
	{
		prepareInstance();
		screen.show(ActivationUtils.buildLicenseMessageScanScreen(((MultiDeviceActivation) currentOption).getLicenseActivation()));
	}

	/** The name ActivationUrlHandler uses for showAccountInfo. */
	public final void proceed()
	{
		showAccountInfo();
	}

	/**
	 * updateStatus runs first. For an online license, input type 1 shows the credential scan
	 * screen, and required credential input shows the entry screen for every required item.
	 * Otherwise validation starts with all three values null. An offline license goes straight to
	 * the license message scan screen.
	 */
	@Override
	protected final void onStart()
	{
		updateStatus();
		LicenseActivation licenseActivation = ((MultiDeviceActivation) currentOption).getLicenseActivation();
		if (licenseActivation.isOnline())
		{
			if (licenseActivation.getPinOptions().getInputType() == 1)
			{
				screen.show(ActivationUtils.buildLicenseCredentialScanScreen(licenseActivation));
			}
			else if (ActivationUtils.requiresCredentialInput(false))
			{
				boolean registrationIdRequired = licenseActivation.getPinOptions().isRegistrationIdentifierUsed();
				boolean authorizationCodeRequired = licenseActivation.getPinOptions().isAuthorizationCodeUsed();
				boolean passwordRequired = licenseActivation.isActivationPasswordUsed();
				screen.show(ActivationUtils.buildLicenseCredentialScreen(licenseActivation, registrationIdRequired, authorizationCodeRequired, passwordRequired));
			}
			else
			{
				ValidationTask task = new ValidationTask(screen, null, null, null);
				String waitMessage = licenseActivation.getMessage("GetLicenseActivationWaitMessage").getText();
				task.start(ValidationTask.class.getName(), waitMessage, "GetLicenseActivationWaitMessage");
			}
		}
		else
		{
			screen.show(ActivationUtils.buildLicenseMessageScanScreen(licenseActivation));
		}
	}

	/**
	 * When the token's packet entry for the post-activation step is supported, two codes are
	 * derived from the code in field 2 and the stored instance message. They are returned as name
	 * then alias, and all other steps use the parent computation.
	 */
	@Override
	protected final String[] computeCodes() throws ApiException
	{
		PostActivation postActivation = currentOption.getResponse();
		ActivationData token = StorageManager.getActiveToken();
		int step = postActivation.getStep();
		String[] codes;
		if (SlotChecks.isSupported(token.getPacketEntry(step)))
		{
			String code = screen.getField(2);
			InstanceActivationMessage message = (InstanceActivationMessage) getValues().get("INSTANCE_ACTIVATION_MESSAGE_KEY");
			LabeledPayloadException secret = ActivationUtils.computePostActivationCode(code, message, step, postActivation, false);
			codes = new String[] {secret.getName(), secret.getAlias()};
		}
		else
		{
			codes = super.computeCodes();
		}
		return codes;
	}

	/**
	 * The registration id, serial number, challenge and sequence number placeholders are filled on
	 * every request. The user id is set only when non-empty, and OTP and CryptoAppIndex only when
	 * the template has those placeholders; a null or empty challenge becomes "".
	 */
	@Override
	protected final HttpRequest createRequest(String otp, String challenge)
	{
		PostActivation postActivation = currentOption.getResponse();
		HttpRequest request = postActivation.getScanState().getDataSpec().copy();
		ActivationUtils.putParameter(request, "%_RegistrationIdentifier_%", AbstractFlowManager.getInstance().getSelectedCredential().getRegistrationId());
		ActivationUtils.putParameter(request, "%_SerialNumber_%", StorageManager.getActiveToken().getSerialNumber());
		String userIdentifier = AbstractFlowManager.getInstance().getSelectedCredential().getUserId();
		if (!ActivationUtils.isEmpty(userIdentifier))
		{
			ActivationUtils.putParameter(request, "%_UserIdentifier_%", userIdentifier);
		}
		if (ActivationUtils.hasPlaceholder(request, "%_OTP_%"))
		{
			ActivationUtils.putParameter(request, "%_OTP_%", otp);
		}
		if (ActivationUtils.hasPlaceholder(request, "%_CryptoAppIndex_%"))
		{
			ActivationUtils.putParameter(request, "%_CryptoAppIndex_%", Integer.toString(postActivation.getStep()));
		}
		if (ActivationUtils.isEmpty(challenge))
		{
			ActivationUtils.putParameter(request, "%_Challenge_%", "");
		}
		else
		{
			ActivationUtils.putParameter(request, "%_Challenge_%", challenge);
		}
		ActivationUtils.putParameter(request, "%_SequenceNumber_%", Integer.toString(StorageManager.getActiveToken().getSequenceNumber()));
		return request;
	}

	// Removes another stored instance that shares the active token's serial number
	@Override
	public final void showProgress()
	{
		String serialNumber = StorageManager.getActiveToken().getSerialNumber();
		List accounts = StorageManager.getInstance().getState().getAccounts();
		int selectedIndex = accounts.indexOf(AbstractFlowManager.getInstance().getSelectedCredential());
		Account duplicate = null;
		int index = 0;
		// The selected account's own index is skipped. The loop stops as soon as a duplicate is
		// found, so at most one account is removed and saved per call.
		while (index < accounts.size() && duplicate == null)
		{
			if (index != selectedIndex && StorageManager.getToken((Account) accounts.get(index)).getSerialNumber().compareTo(serialNumber) == 0)
			{
				duplicate = (Account) accounts.get(index);
			}
			if (duplicate != null)
			{
				StorageManager.getInstance().getState().removeAccount(duplicate);
				StorageManager.getInstance().save();
			}
			index++;
		}
	}

	/**
	 * The selected account is always removed and saved first. If setup is offered and no accounts
	 * remain or one is pending, a new account is created and the start screen shown. Otherwise a
	 * pending instance goes home, remaining instances retry, and stored accounts without remaining
	 * instances show a message. If none of these apply, for example setup is not offered and the
	 * count is 0, the screen exits.
	 */
	private void returnToStart()
	{
		StorageManager.getInstance().getState().removeAccount(AbstractFlowManager.getInstance().getSelectedCredential());
		StorageManager.getInstance().save();
		AbstractFlowManager.getInstance().setSelectedCredential(null);
		boolean setupNeeded = ActivationUtils.offersActivationChoice();
		boolean noInstances = ActivationUtils.getAccountCount() == 0;
		if (setupNeeded && (noInstances || pendingInstance != null))
		{
			pendingInstance = null;
			Account account = new Account();
			account.setNew(true);
			AbstractFlowManager.getInstance().setSelectedCredential(account);
			StorageManager.getInstance().getState().addAccount(account);
			StorageManager.getInstance().save();
			getValues().clear();
			screen.show(ActivationUtils.buildStartScreen());
		}
		else if (pendingInstance != null)
		{
			reset();
			AbstractFlowManager.getInstance().showHome();
		}
		else if (ActivationUtils.hasRemainingInstances() && ActivationUtils.getAccountCount() > 0)
		{
			reset();
			AbstractFlowManager.getInstance().retry();
		}
		else if (!ActivationUtils.hasRemainingInstances() && ActivationUtils.getAccountCount() > 0)
		{
			reset();
			AbstractFlowManager.getInstance().showMessage();
		}
		else
		{
			screen.exit();
		}
	}
}
