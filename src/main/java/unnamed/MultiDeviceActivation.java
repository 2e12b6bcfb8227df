/*
 * Pairs one license activation section with one instance activation section, both made in the
 * constructor and without setters, so the same pair is returned for the life of the object.
 */
package unnamed;

public final class MultiDeviceActivation extends ActivationState {
    public MultiDeviceActivation() {
        super("Multi Device Activation");
        licenseActivation = new LicenseActivation();
        instanceActivation = new InstanceActivation();
    }

    public final LicenseActivation getLicenseActivation() {
        return licenseActivation;
    }

    public final InstanceActivation getInstanceActivation() {
        return instanceActivation;
    }

    private LicenseActivation licenseActivation;
    private InstanceActivation instanceActivation;
}
