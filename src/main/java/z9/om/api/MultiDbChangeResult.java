/*
 * Returns what a MultiDbChange inserted, one list per class, with nothing for updates or deletes.
 */
package z9.om.api;

import java.util.List;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;

/**
 * What a MultiDbChange inserted, per class, in the order given.
 */
@XmlType(name = "MultiDbChangeResult", namespace = "z9security.com")
public class MultiDbChangeResult {
	/**
	 * Both lists are null until set, as in MultiDbChange.
	 */
	private List<CredHolder> credHolderInsert;
	private List<Cred> credInsert;

	public List<CredHolder> getCredHolderInsert() { return credHolderInsert; }
	public void setCredHolderInsert(List<CredHolder> credHolderInsert) { this.credHolderInsert = credHolderInsert; }

	public List<Cred> getCredInsert() { return credInsert; }
	public void setCredInsert(List<Cred> credInsert) { this.credInsert = credInsert; }
}
