/*
 * Checked exception that carries a numeric error code and an optional underlying cause, read back
 * through getError and getCause.
 */
package unnamed;

public final class CodecException extends Exception {
	
	private Throwable cause;
	private int error;
	
	public CodecException(int error, Throwable cause) {
		this.error = error;
		this.cause = cause;
	}
	
	public CodecException(int error) {
		this(error, null);
	}
	
	public final int getError() {
		return error;
	}
	
	@Override
	public final Throwable getCause() {
		return cause;
	}

}
