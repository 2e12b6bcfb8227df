/*
 * Runs the screen flow for a scanned or typed secure message. The message text comes either from
 * submitInput, which sets inputReceived, or from the screen's input field. processMessage parses
 * it and branches on its type: type 0 starts a transfer, type 2 asks whether to deactivate an
 * account, and type 3 signs a transaction. Button presses come back through dispatch and
 * handleResult, keyed on the current screen id. inputReceived decides whether results leave
 * through ActivationUrlHandler redirects or are shown on screen. A message waiting for a password
 * is kept under "MESSAGE_KEY" in getValues() between showPrompt and dispatch.
 */
package unnamed;

import java.util.List;

public final class TransactionPresenter extends ScreenState {

	/**
	 * Text handed in by submitInput; read in place of screen field 12 only while inputReceived is
	 * true.
	 */
	private String inputValue;
	/**
	 * Set when signing fails on a password error, so dispatch's handler shows the error on screen
	 * instead of redirecting; the handler clears it again.
	 */
	private boolean passwordError;
	/**
	 * The application entry at the previous index of the active table, cast to SecureTransaction;
	 * it supplies error texts, messages, the footer and the confirmed state.
	 */
	private SecureTransaction currentInstance;
	/**
	 * True once submitInput has run; it switches outcomes from screens to ActivationUrlHandler
	 * redirects, and type 3 is then the only message type accepted.
	 */
	private boolean inputReceived;

	public TransactionPresenter(ActivityHost host) {
		super(host);
		currentInstance = (SecureTransaction) FlowManager.getActiveTable().getApplications().getApplications()
				.get(FlowManager.getActiveTable().getApplications().getPreviousIndex());
	}

	@Override
	public final void resume() {
		// The geolocation check runs only when scoring is enabled and the instance is confirmed;
		// otherwise the scan screen is shown directly.
		if (!ActivationUtils.isGeolocationScoringEnabled() || !currentInstance.isConfirmed()) {
			display();
		} else {
			checkGeolocation();
		}
	}

	@Override
	protected final void display() {
		try {
			// Clears any credential chosen earlier, so selectLicense must choose one again for the
			// next message.
			AbstractFlowManager.getInstance().setSelectedCredential(null);
			screen.show(ActivationUtils.buildSecureMessageScanScreen());
		} catch (ApiException e) {
			// A camera permission error is wrapped with true and the state is kept, so scanning
			// can resume; any other error is wrapped with false and the state is reset.
			if ("CameraPermissionRequired".equals(e.getErrorCode())) {
				screen.show(ActivationUtils.wrapError(e, true));
			} else {
				screen.show(ActivationUtils.wrapError(e, false));
				reset();
			}
		}
	}

	public final void submitInput(String qrData) {
		try {
			AbstractFlowManager.getInstance().setSelectedCredential(null);

			inputReceived = true;
			inputValue = qrData;
			// 17 is the same value as the popup's "Yes" button; any phase other than 0 makes
			// processMessage parse the message instead of cancelling.
			processMessage(17);

		} catch (ApiException e) {
			reset();
			ActivationUrlHandler.getInstance().redirectForError(e);
		}
	}

	@Override
	public final void dispatch(int phase) {
		try {
			// 38 is the screen that processMessage reads field 12 from, 39 holds the password in
			// field 2, and 40 is handled as the last step with its own cancel and redirect paths.
			switch (screen.getScreenId()) {
			case 38:
				processMessage(phase);
				break;
			case 39:
				// Phase 0 cancels: an externally submitted message gets a cancel redirect,
				// otherwise the last screen is reloaded.
				if (phase == 0) {
					reset();
					if (inputReceived) {
						ActivationUrlHandler.getInstance().redirectCancel();
					} else
						AbstractFlowManager.getInstance().reloadLastScreen();
				} else
					try {
						final String password = screen.readInput(2);
						// The message stored by showPrompt is parsed again here to recover the
						// slot and parameters for signing.
						final InstanceActivationMessage message = (InstanceActivationMessage) getValues().get("MESSAGE_KEY");
						final TransactionData params = parseMessage(message);

						// On a protected instance, the password kept for the sensor answers once the
						// prompt recognises the finger.
						BiometricManager.Continuation answer = new BiometricManager.Continuation() {
							@Override
							public void proceed() throws ApiException {
								// When biometrics are enabled, the stored password replaces the
								// typed one. After signing, the OTP goes out by redirect for
								// external input, or the result screen is built.
								LabeledPayloadException output = ActivationUtils.signSecureMessage(ActivationUtils.isBiometricEnabled()
										? BiometricManager.getInstance().getPassword() : password, message, params.getSlot(),
										currentInstance, currentInstance.isConfirmed());
								if (inputReceived) {
									reset();
									String otpCode = output.getName();
									ActivationUrlHandler.getInstance().sendOtpRedirect(otpCode);
								} else {
									screen.show(ActivationUtils.buildResultScreen(params, output, false));
								}
							}
						};
						if (ActivationUtils.isBiometricEnabled()) {
							BiometricManager.getInstance().authenticate(screen, currentInstance.getMessage("BiometricDescriptionMessage").getValue(),
									currentInstance.getError("BiometricAuthenticationFailed").getValue(), answer);
						} else
							answer.proceed();

					} catch (ApiException e) {
						// Only these four password codes set passwordError; the rethrow lets the
						// outer handler show the error on screen so the user can type the password
						// again.
						if ("PasswordEmpty".equals(e.getErrorCode()) || "PasswordCharactersInvalid".equals(e.getErrorCode())
								|| "PasswordTooShort".equals(e.getErrorCode()) || "PasswordWrong".equals(e.getErrorCode())) {
							passwordError = true;
						}

						throw e;

					} catch (PlainException e) {
						// PlainException is handled like a cancel press, through handleCancel.
						handleCancel();
					}
				break;
			case 40:
				// Phase 29 leaves the flow with proceedOrShow(false) and returns at once, skipping
				// the other branches.
				if (phase == 29) {
					reset();
					AbstractFlowManager.getInstance().proceedOrShow(false);
					return;
				} else if (inputReceived) {
					reset();
					if (phase == 0)
						ActivationUrlHandler.getInstance().redirectCancel();
					else
						ActivationUrlHandler.getInstance().sendOtpRedirect("");
				} else if (ActivationUtils.hasPreviousScreen() && ActivationUtils.isSecureChannelLaunchedAtStartup())
					screen.goBack();
				else {
					reset();
					AbstractFlowManager.getInstance().reloadLastScreen();
				}
				break;
			}

		} catch (ApiException e) {
			// Errors go back to the caller only for external input without a password error.
			// Otherwise the flag is cleared and the error is shown on the flow manager's current
			// screen.
			if (inputReceived && !passwordError) {
				reset();
				ActivationUrlHandler.getInstance().redirectForError(e);
			} else {
				passwordError = false;
				AbstractFlowManager.getInstance().getScreen().show(ActivationUtils.wrapError(e, false));
			}
		}
	}

	@Override
	public final void handleCancel() {
		try {
			// Does nothing while the flow manager reports ready.
			if (AbstractFlowManager.getInstance().ready)
				return;

			switch (screen.getScreenId()) {
			case 38:
				screen.show(ActivationUtils.buildSecureMessageScanScreen());
				break;

			case 39:
				// On the password screen, cancelling checks the token of the first stored account.
				// If that token has expired, every stored account is removed and saved before
				// going back.
				ActivationData activeToken = StorageManager.getToken((Account) StorageManager.getInstance().getState().getAccounts().get(0));
				if (activeToken.isExpired()) {
					// Token expired: drop the stored accounts
					StorageManager.getInstance().getState().getAccounts().clear();
					StorageManager.getInstance().save();
					screen.goBack();
				}
				break;
			}
		} catch (ApiException e) {
			screen.show(ActivationUtils.wrapError(e, false));
		}
	}

	@Override
	public final void handleResult(int type) {
		try {
			if (AbstractFlowManager.getInstance().ready)
				return;

			// Results count only on screen 38, where the deactivation popup opened by
			// processMessage case 2 is shown.
			if (screen.getScreenId() == 38) {
				// Type 17 is the popup's "Yes": the account chosen by selectLicense is removed and
				// saved, and the flow retries, or starts the default flow when no accounts remain.
				if (type == 17) {
					StorageManager.getInstance().getState().removeAccount(AbstractFlowManager.getInstance().getSelectedCredential());
					StorageManager.getInstance().save();
					AbstractFlowManager.getInstance().setSelectedCredential(null);

					if (StorageManager.getInstance().getState().getAccounts().size() > 0) {
						reset();
						AbstractFlowManager.getInstance().retry();
					} else {
						reset();
						AbstractFlowManager.getInstance().startDefaultFlow();
					}
				} else {
					reset();
					AbstractFlowManager.getInstance().retry();
				}
			}
		} catch (ApiException e) {
			screen.show(ActivationUtils.wrapError(e, false));
		}
	}

	private void processMessage(int phase) throws ApiException {
		// Phase 0 (the "No" button or a cancel) abandons the message and reloads the previous
		// screen.
		if (phase == 0) {
			reset();
			AbstractFlowManager.getInstance().reloadLastScreen();
			return;
		}

		// Message comes from the submitted input or from the screen's input field
		String messageData = inputReceived ? inputValue : screen.readInput(12);
		ParseResult messageDetails = TicketContext.parseTicket(messageData);

		// Any non-zero ticket parse code becomes an ApiException whose text comes from
		// describeError for the current instance.
		if (messageDetails.getErrorCode() != 0) {
			throw new ApiException(ActivationUtils.describeError(currentInstance, messageDetails.getErrorCode(),
					(byte) 3));
		}

		InstanceActivationMessage message = messageDetails.getResource();

		// Externally submitted input must be a transaction message (type 3); any other type is
		// rejected before the switch.
		if (inputReceived && message.type != 3) {
			throw new ApiException("TransactionMessageNotValid",
					currentInstance.getError("TransactionMessageNotValid").getValue());
		}

		switch (message.type) {
		case 0:
			// A transfer needs the instance footer. It is refused if any activation entry with the
			// same name, compared case-insensitively, has an online license activation.
			if (currentInstance.getFooter() == null) {
				throw new ApiException("TransactionMessageNotValid",
						currentInstance.getError("TransactionMessageNotValid").getValue());
			}

			List<ActivationState> listLicense = FlowManager.getActiveTable().getActivationList().getActivationEntries();
			for (ActivationState licenseState : listLicense) {
				if (licenseState.getName().toLowerCase().equals(currentInstance.getFooter().toLowerCase())
						&& ((MultiDeviceActivation) licenseState).getLicenseActivation().isOnline()) {
					throw new ApiException("TransactionMessageImageNotValid",
							currentInstance.getError("TransactionMessageImageNotValid").getValue());
				}
			}

			AbstractFlowManager.getInstance().startTransfer(message, currentInstance.getFooter(), screen);
			break;

		case 2:
			// Type 2 deactivates an account: the license must match a stored account, and the
			// message's sequence number must equal the active token's.
			selectLicense(message.licenseId, (byte) 2);

			int messageId;
			String messageText = getMessageText(message);
			messageId = parseIndex(messageText);

			if (messageId != StorageManager.getActiveToken().getSequenceNumber())
				throw new ApiException("DeactivateMessageInstanceIncorrect",
						currentInstance.getError("DeactivateMessageInstanceIncorrect").getValue());

			SecureTransaction instance = (SecureTransaction) FlowManager.getActiveTable().getApplications().getApplications()
					.get(FlowManager.getActiveTable().getApplications().getPreviousIndex());
			TextValue deleteInstance = instance.getMessage("DeleteInstanceConfirmationMessage");

			String prompt = ActivationUtils.replacePlaceholder(deleteInstance.getValue(),
					"%_InstanceName_%", AbstractFlowManager.getInstance().getSelectedCredential().getName());

			// "Yes" returns 17 and "No" returns 0 through handleResult and processMessage, which
			// finish or abandon the deactivation.
			PopupMessage popup = new PopupMessage("popup_deactivation", prompt);
			popup.addButton(instance.getButton("Yes").getValue(), 17);
			popup.addButton(instance.getButton("No").getValue(), 0);

			screen.show(popup);
			break;

		case 3:
			// selectLicense also sets the selected credential, which makes its token the active
			// one read on the next line.
			selectLicense(message.licenseId, (byte) 3);

			TransactionData params = parseMessage(message);
			PacketEntry entry = StorageManager.getActiveToken().getPacketEntry(params.getSlot());

			// The slot must pass SlotChecks; on a confirmed instance it must also be sealed.
			if (!SlotChecks.isValid(entry) || currentInstance.isConfirmed() && !entry.isSealed()) {
				throw new ApiException("TransactionMessageCryptoApplicationIndexIncorrect",
						currentInstance.getError("TransactionMessageCryptoApplicationIndexIncorrect").getValue());
			}

			// A message that is not extended shows its result without signing. When confirmation
			// is required, or the message is biometric and offline, the password prompt is shown.
			// Every other case signs through authenticateWithBiometrics.
			if (!params.isExtended())
				showResult(params, null);
			else if (ActivationUtils.requiresConfirmation()) {
				showPrompt(message, params);
			} else if (params.isBiometric()) {
				if (params.isOffline())
					showPrompt(message, params);
				else
					authenticateWithBiometrics(message, params);
			} else {
				authenticateWithBiometrics(message, params);
			}

			break;
		default:
			throw new ApiException("TransactionMessageNotValid",
					currentInstance.getError("TransactionMessageNotValid").getValue());
		}
	}

	private String getMessageText(InstanceActivationMessage message) throws ApiException {
		String messageText = message.text;
		// Encrypted messages are resolved through the current instance before use; plain ones use
		// their text as is.
		if (message.encrypted)
			messageText = ActivationUtils.resolveMessageText(message, currentInstance);
		return messageText;
	}

	private TransactionData parseMessage(InstanceActivationMessage message) throws ApiException {
		TransactionData params;
		String messageText = getMessageText(message);

		try {
			params = new TransactionData();
			// Any CodecException thrown below is caught at the end and turned into
			// TransactionMessageNotValid, so callers see only ApiException.
			if (ActivationUtils.isEmpty(messageText)) {
				throw new CodecException(-4842);
			}
			if (ActivationUtils.isHex(messageText) == false) {
				throw new CodecException(-4843);
			}
			if ((messageText.length() % 2) != 0) {
				throw new CodecException(-4844);
			}
			if (messageText.length() < 6) {
				throw new CodecException(-4845);
			}
			// The first six hex digits carry version, flags and mode
			int parameters = Integer.parseInt(messageText.substring(0, 6), 16);

			// Example: header "0200A1" gives 0x0200A1. The version is 1 + ((0x0200A1 >> 16) & 7) =
			// 3. The low byte 0xA1 is 10100001, so flagA (bit 7) and flagC (bit 5) are true, while
			// flagB (bit 6) and flagD (bit 3) are false.
			params.setVersion((byte) (1 + ((parameters >> 16) & 7)));
			params.setFlagA((byte) ((parameters & 0x80) >> 7) == 1);
			params.setFlagB((byte) ((parameters & 0x40) >> 6) == 1);
			params.setFlagC((byte) ((parameters & 0x20) >> 5) == 1);
			params.setFlagD((byte) ((parameters & 8) >> 3) == 1);

			// The low two bits give the mode; 0xA1 & 3 = 1 is accepted, while 2 or 3 are rejected.
			byte mode = (byte) (parameters & 3);
			if (mode != 0 && mode != 1) {
				throw new CodecException(-4821);
			}
			params.setMode(mode);
			messageText = messageText.substring(6);
			int encoding = params.getEncoding();
			// The rest after the six header digits is base-40 decoded and trimmed before it is
			// split on '&'.
			messageText = QueryCodec.decodeBase40(messageText).trim();
			String[] parts = QueryCodec.split(messageText, "&");
			// One part gives kind 2 with a single value. With several parts, the first is the
			// header, and the text after the first '&' is either one value (kind 1, when it has no
			// '=') or name=value pairs (kind 0).
			if (parts.length == 1) {
				params.setKind(2);
				params.setValue(FormatSpec.parse(parts[0], encoding));
			} else if (parts.length > 1) {
				params.setHeaderValue(FormatSpec.parse(parts[0], encoding));
				int firstAmpersand = messageText.indexOf('&');
				messageText = messageText.substring(firstAmpersand + 1);
				if (messageText.indexOf("=") == -1) {
					params.setKind(1);
					params.setValue(FormatSpec.parse(messageText, encoding));
				} else {
					int equalSplitCount;
					String[] equalSplit = QueryCodec.split(messageText, "=");
					equalSplitCount = equalSplit.length - 1;
					if (equalSplitCount < 0) {
						if ("=".equals(messageText) == false) {
							throw new CodecException(-4841);
						}
						equalSplitCount = 0;
					}
					// kv has one slot per part after the header; j moves with i, so each part
					// fills its own slot, and a pair without a value gets an empty FormatSpec.
					Pair[] kv = new Pair[parts.length - 1];
					if (equalSplitCount != 0) {
						params.setKind(0);
						for (int i = 1, j = 0; i < parts.length; ++i, ++j) {
							String[] pair = QueryCodec.split(parts[i], "=");
							if (pair.length == 0) {
								continue;
							}
							FormatSpec name = FormatSpec.parse(pair[0], encoding);
							FormatSpec value = new FormatSpec();
							if (pair.length == 2) {
								value = FormatSpec.parse(pair[1], encoding);
							}
							kv[j] = new Pair(name, value);
						}
						params.setPairs(kv);
					}
				}

			}
			return params;

		} catch (CodecException e) {
			throw new ApiException("TransactionMessageNotValid",
					currentInstance.getError("TransactionMessageNotValid").getValue());
		}
	}

	private int parseIndex(String messageText) throws ApiException {
		try {
			// A sequence number that cannot be decoded is reported as DeactivateMessageNotValid.
			return ActivationUtils.parseSequenceNumber(messageText).getValue();
		} catch (CodecException e) {
			throw new ApiException("DeactivateMessageNotValid",
					currentInstance.getError("DeactivateMessageNotValid").getValue());
		}
	}

	private void showPrompt(InstanceActivationMessage message, TransactionData params) {
		// Stores the message for dispatch case 39 and starts the timeout watch before the password
		// screen is shown.
		getValues().put("MESSAGE_KEY", message);
		AbstractFlowManager.getInstance().startTimeoutWatch();
		screen.show(ActivationUtils.buildInputScreen(params));
	}

	private void authenticateWithBiometrics(final InstanceActivationMessage message, final TransactionData params)
			throws ApiException {

		try {
			// On a protected instance, the password kept for the sensor answers once the prompt
			// recognises the finger.
			BiometricManager.Continuation answer = new BiometricManager.Continuation() {
				@Override
				public void proceed() throws ApiException {
					// Signs without a typed password; when biometrics are enabled, the stored
					// password is used after the finger is recognised.
					LabeledPayloadException output = ActivationUtils.signSecureMessage(ActivationUtils.isBiometricEnabled()
							? BiometricManager.getInstance().getPassword() : "", message, params.getSlot(), currentInstance,
							currentInstance.isConfirmed());
					if (inputReceived) {
						ActivationUrlHandler.getInstance().sendOtpRedirect(output.getName());
					} else {
						showResult(params, output);
					}
				}
			};
			if (ActivationUtils.isBiometricEnabled()) {
				BiometricManager.getInstance().authenticate(screen, currentInstance.getMessage("BiometricDescriptionMessage").getValue(),
						currentInstance.getError("BiometricAuthenticationFailed").getValue(), answer);
			} else {
				answer.proceed();
			}
		} catch (PlainException e) {
			handleCancel();
		}
	}

	private void showResult(TransactionData params, LabeledPayloadException output) {
		// Passes inputReceived so the result screen is built differently for external input.
		screen.show(ActivationUtils.buildResultScreen(params, output, inputReceived));
	}

	private void selectLicense(String licenseId, byte messageType) throws ApiException {
		ActivationData token;
		Account selectedAccount = null;
		List<Account> accounts = StorageManager.getInstance().getState().getAccounts();
		// Scans the accounts in order and stops at the first one whose token's license id equals
		// licenseId; accounts without a token are skipped.
		for (int i = 0; i < accounts.size() && selectedAccount == null; i++) {
			Account account = accounts.get(i);
			token = StorageManager.getToken(account);
			if (token != null) {
				if (licenseId.compareTo(token.getLicenseId()) == 0) {
					selectedAccount = account;
				}
			}
		}
		if (selectedAccount == null) {
			// The message type only chooses which error is raised: type 3 gets
			// TransactionMessageLicenseIncorrect, and any other type gets
			// DeactivateMessageLicenseIncorrect.
			if (messageType == 3) {
				throw new ApiException("TransactionMessageLicenseIncorrect",
						currentInstance.getError("TransactionMessageLicenseIncorrect").getValue());
			}
			throw new ApiException("DeactivateMessageLicenseIncorrect",
					currentInstance.getError("DeactivateMessageLicenseIncorrect").getValue());
		}
		AbstractFlowManager.getInstance().setSelectedCredential(selectedAccount);
	}
}
