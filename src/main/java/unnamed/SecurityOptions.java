/*
 * Stores the choices for online standard activation: a biometric flag, the registration identifier
 * and authorization code flags, the input and code types, and a request object. The fields are
 * independent, and no setter checks a value or reads another field.
 */
package unnamed;

/**
 * Options of online standard activation, as read from the OnlineActivationData attributes. The
 * input type starts at 0, the code type at 2 and all flags false. The HttpRequest is fixed at
 * construction and changed only through the returned object.
 */
public final class SecurityOptions {
    public final boolean isBiometric() {
        return biometric;
    }

    /**
     * Biometric is the only field here that PinOptions lacks; the other fields match those of
     * PinOptions one for one.
     */
    public final void setBiometric(boolean value) {
        biometric = value;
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
     * Accepts any int; 2 is only the starting value.
     */
    public final void setCodeType(int value) {
        codeType = value;
    }

    /**
     * The returned HttpRequest is the one this object owns, so edits to it stay with this object.
     */
    public final HttpRequest getDataSpec() {
        return dataSpec;
    }

    private boolean biometric;
    private boolean registrationIdentifierUsed;
    private boolean authorizationCodeUsed;
    private boolean authorizationCodeChecksummed;
    private int inputType;
    private int codeType;
    private HttpRequest dataSpec;
    
    public SecurityOptions() {
        biometric = false;
        registrationIdentifierUsed = false;
        authorizationCodeUsed = false;
        authorizationCodeChecksummed = false;
        inputType = 0;
        codeType = 2;
        dataSpec = new HttpRequest();
    }
}
