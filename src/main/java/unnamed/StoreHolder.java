package unnamed;

/**
 * Holds one instance of each page, created with the holder. Each getter returns that same
 * instance, so changes made through it persist.
 */
public final class StoreHolder {

  private RootDetectionPage dataStore = new RootDetectionPage();
  private EulaPage cryptoStore = new EulaPage();
  private SelectTokenPage networkStore =
      new SelectTokenPage();
  private ActivationRoot activationList =
      new ActivationRoot();
  private ApplicationsSection applications = new ApplicationsSection();
  private SettingsPage settings = new SettingsPage();
  private ActivationPage statusStore = new ActivationPage();
  private BackwardCompatibilitySection messageStore = new BackwardCompatibilitySection();

  public final RootDetectionPage getRootDetection() {
    return dataStore;
  }

  public final EulaPage getEula() {
    return cryptoStore;
  }

  public final SelectTokenPage getSelectToken() {
    return networkStore;
  }

  public final ActivationRoot getActivationList() {
    return activationList;
  }

  public final ApplicationsSection getApplications() {
    return applications;
  }

  public final SettingsPage getSettings() {
    return settings;
  }

  public final ActivationPage getStatusStore() {
    return statusStore;
  }

  public final BackwardCompatibilitySection getBackwardCompatibility() {
    return messageStore;
  }

  // Other names callers use for the same sections.

  /** The texts of the General section, where every section's look-up ends. */
  public final ActivationPage getMessages() {
    return getStatusStore();
  }

  public final ActivationPage getConfiguration() {
    return getStatusStore();
  }

  public final BackwardCompatibilitySection getFieldNames() {
    return getBackwardCompatibility();
  }
}
