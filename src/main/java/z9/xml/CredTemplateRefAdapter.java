/*
 * Wires CredTemplateRef's constructor and CredTemplate's empty constructor into BaseRefAdapter for
 * both directions.
 */
package z9.xml;

import z9.om.cred.CredTemplate;

/**
 * Marshals a CredTemplate as its CredTemplateRef.
 */
public class CredTemplateRefAdapter extends BaseRefAdapter<CredTemplateRef, CredTemplate> {
	public CredTemplateRefAdapter() {
		super(CredTemplateRef::new, CredTemplate::new);
	}
}
