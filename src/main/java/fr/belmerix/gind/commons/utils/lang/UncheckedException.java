package fr.belmerix.gind.commons.utils.lang;

/**
 * A checked exception carried as a runtime one, with the same message.
 */
public class UncheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedException(Exception cause) {
		// The message is the cause's own, so it is null when the cause has none.
		super(cause.getMessage(), cause);
	}
}
