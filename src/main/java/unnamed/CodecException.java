package unnamed;

public final class CodecException extends Exception {
	
	private Throwable cause;
	
	public CodecException(int error, Throwable cause) {
		this.cause = cause;
	}
	
	public CodecException(int error) {
		this(error, null);
	}
	
	@Override
	public final Throwable getCause() {
		return cause;
	}

}
