/*
 * Stores the choices for online license activation as independent fields. No setter reads or
 * checks another field, so a checksummed flag can be set while the authorization code itself is
 * marked unused.
 */
package unnamed;

/**
 * Options of online license activation, as read from the OnlineLicenseActivation attributes. The
 * input type starts at 0, the code type at 2 and all flags false. The HttpRequest has no setter.
 */
public final class PinOptions {
    /**
     * Returns the HttpRequest made in the constructor, which is the only way to change the request
     * settings held here.
     */
    public final HttpRequest getDataSpec() {
        return dataSpec;
    }

    public final int getInputType() {
        return inputType;
    }

    public final void setInputType(int value) {
        inputType = value;
    }

    public final int getCodeType() {
        return codeType;
    }

    /**
     * The code type takes any int; nothing here limits it to the starting value 2 or to any range.
     */
    public final void setCodeType(int value) {
        codeType = value;
    }

    public final boolean isRegistrationIdentifierUsed() {
        return registrationIdentifierUsed;
    }

    public final void setRegistrationIdentifierUsed(boolean value) {
        registrationIdentifierUsed = value;
    }

    public final boolean isAuthorizationCodeUsed() {
        return authorizationCodeUsed;
    }

    public final void setAuthorizationCodeUsed(boolean value) {
        authorizationCodeUsed = value;
    }

    public final boolean isAuthorizationCodeChecksummed() {
        return authorizationCodeChecksummed;
    }

    public final void setAuthorizationCodeChecksummed(boolean value) {
        authorizationCodeChecksummed = value;
    }

    private boolean registrationIdentifierUsed;
    private boolean authorizationCodeUsed;
    private boolean authorizationCodeChecksummed;
    private int inputType;
    private int codeType;
    private HttpRequest dataSpec;

    public PinOptions() {
        registrationIdentifierUsed = false;
        authorizationCodeUsed = false;
        authorizationCodeChecksummed = false;
        inputType = 0;
        codeType = 2;
        dataSpec = new HttpRequest();
    }
}
