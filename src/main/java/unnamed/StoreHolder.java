/*
 * Holds one instance of each configuration section, each created with the holder and returned
 * unchanged by its getter. getMessages and getConfiguration are further names for the status
 * store, so all three return the same ActivationPage object.
 */
package unnamed;

public final class StoreHolder {

  private RootDetectionPage rootDetection = new RootDetectionPage();
  private EulaPage eula = new EulaPage();
  private SelectTokenPage selectToken =
      new SelectTokenPage();
  private ActivationRoot activationList =
      new ActivationRoot();
  private ApplicationsSection applications = new ApplicationsSection();
  private SettingsPage settings = new SettingsPage();
  private ActivationPage statusStore = new ActivationPage();
  private BackwardCompatibilitySection backwardCompatibility = new BackwardCompatibilitySection();

  public final RootDetectionPage getRootDetection() {
    return rootDetection;
  }

  public final EulaPage getEula() {
    return eula;
  }

  public final SelectTokenPage getSelectToken() {
    return selectToken;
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
    return backwardCompatibility;
  }

  // Other names callers use for the same sections.

  /** The texts of the General section, where every section's look-up ends. */
  public final ActivationPage getMessages() {
    return getStatusStore();
  }

  /**
   * This returns the same object as getStatusStore and getMessages, so a change made through any
   * of the three is visible through the others.
   */
  public final ActivationPage getConfiguration() {
    return getStatusStore();
  }
}
