/*
 * Builds the entry for OSDP's default secure channel base key. Only a display name and a key
 * identifier are set here, and no key material.
 */
package z9.db.commondata;

import z9.om.cred.encryptionkeys.EncryptionKey;

/**
 * The encryption keys of a new installation.
 */
public final class CommonEncryptionKeys {

	private CommonEncryptionKeys() {
	}

	/**
	 * OSDP's default secure channel base key (SCBK-D).
	 */
	public static EncryptionKey OSDP_DEFAULT_SCBKD() {
		final EncryptionKey result = new EncryptionKey();
		result.setName("OSDP Default SCBK-D");
		result.setKeyIdentifier("OSDP_DEFAULT_SCBKD");
		return result;
	}
}
