package valvadex.io;

/**
 * An I/O failure of DataInputX or DataOutputX, unchecked; getCause() holds the IOException.
 */
public class DataIOException extends RuntimeException {
	public DataIOException(Throwable cause) {
		super(cause);
	}

	public DataIOException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataIOException(String message) {
		super(message);
	}
}
