/*
 * Lists what a licence can grant; each constant's countable flag says whether it is counted
 * against a maximum or simply granted.
 */
package z9.license;

import jakarta.xml.bind.annotation.XmlType;

/**
 * What a licence grants: a feature (not countable) or a number of objects (countable).
 */
@XmlType(name = "Quantifiable", namespace = "z9security.com")
public enum Quantifiable {
	MULTI_ACCOUNT(false),
	LEDGER(false),
	DOOR(true),
	DOOR_MERCURY(true),
	DOOR_ASSA_APERIO(true),
	IO_CONTROLLER(true),
	IO_CONTROLLER_ASSA_APERIO(true),
	IO_CONTROLLER_MERCURY_APERIO_HUB(true),
	IO_CONTROLLER_SECONDARY(true),
	CAMERA(true),
	VMS(true),
	CRED(true),
	CRED_HOLDER(true),
	MOBILE_APP_CLIENT(true);

	/**
	 * Fixed per constant; verify(Quantifiable, boolean) gives a count only when this is true.
	 */
	public final boolean countable;

	Quantifiable(boolean countable) {
		this.countable = countable;
	}
}
