/*
 * Subclass of LicenseException, so code catching LicenseException also catches a remote
 * suspension.
 */
package z9.license.exceptions;

import z9.license.LicenseException;

/**
 * The licence is suspended remotely; the message says why.
 */
public class RemoteSuspensionException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public RemoteSuspensionException(String message) {
		super(message);
	}
}
