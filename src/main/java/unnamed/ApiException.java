/*
 * Unchecked exception that carries an optional error code beside the message and cause, with every
 * constructor passing into the four-argument one.
 */
package unnamed;

/**
 * An error that the flows show to the user: an error code (a key of the configuration's
 * error texts) and the message to show.
 */
public class ApiException extends RuntimeException {
	/**
	 * Null when the exception was built by a constructor that takes no code, so callers of
	 * getErrorCode must allow null.
	 */
	private final String errorCode;

	public ApiException(String message) {
		this(null, message, null);
	}

	public ApiException(String errorCode, String message) {
		this(errorCode, message, null);
	}

	public ApiException(String message, Throwable cause) {
		this(null, message, cause);
	}

	public ApiException(String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
