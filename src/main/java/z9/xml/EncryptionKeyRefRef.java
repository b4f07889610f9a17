/*
 * Copies an EncryptionKeyRef's unid and any uuid, name and tag through BaseRef. Its toString drops
 * one "Ref", showing EncryptionKeyRef[...].
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.cred.encryptionkeys.EncryptionKeyRef;

/**
 * Reference to an EncryptionKeyRef.
 */
@XmlType(name = "EncryptionKeyRefRef", namespace = "z9security.com")
public class EncryptionKeyRefRef extends BaseRef {
	public EncryptionKeyRefRef() {
	}

	public EncryptionKeyRefRef(@NonNull EncryptionKeyRef o) {
		super(o);
	}
}
