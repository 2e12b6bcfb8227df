/*
 * Checked exception that carries an integer status code, read back through getCode.
 */
package unnamed;

public final class StatusException extends Exception {
	private int code;
	
	public StatusException(int statusCode) {
		super();
		this.code = statusCode;
	}

	public int getCode() {
		return code;
	}	
}
