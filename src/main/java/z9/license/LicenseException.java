/*
 * Checked exception whose message is the refusal text given to its only constructor.
 */
package z9.license;

/**
 * A licence check refused: no licence is loaded, or the loaded licence does not grant what was
 * asked for.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
