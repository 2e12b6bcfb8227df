/*
 * Passes an integer error code straight to the ErrorDetail constructor and adds nothing else.
 */
package unnamed;

/**
 * An error code handed to the error-message builders.
 */
public class PayloadException extends ErrorDetail {
    public PayloadException(int code) {
        super(code);
    }
}
