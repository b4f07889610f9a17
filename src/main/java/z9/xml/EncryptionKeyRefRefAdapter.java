/*
 * Wires EncryptionKeyRefRef's constructor and EncryptionKeyRef's empty constructor into
 * BaseRefAdapter for both writing and reading.
 */
package z9.xml;

import z9.om.cred.encryptionkeys.EncryptionKeyRef;

/**
 * Marshals an EncryptionKeyRef as its EncryptionKeyRefRef.
 */
public class EncryptionKeyRefRefAdapter extends BaseRefAdapter<EncryptionKeyRefRef, EncryptionKeyRef> {
	public EncryptionKeyRefRefAdapter() {
		super(EncryptionKeyRefRef::new, EncryptionKeyRef::new);
	}
}
