/*
 * Describes a batch of inserts, updates and deletes for cred holders and creds, as lists and
 * delete-all flags a caller fills before the batch is applied. The fields follow the order of
 * CLASSES and one naming pattern: the class prefix, then Insert, Update, Delete or DeleteAll.
 */
package z9.om.api;

import java.util.List;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;

/**
 * Inserts, updates and deletes of several classes, made in one transaction. For each class of
 * CLASSES (in this order: a cred holder is saved before the cred that refers to it) it holds the
 * objects to insert, to update and to delete, and whether to delete all of the class.
 */
@XmlType(name = "MultiDbChange", namespace = "z9security.com")
public class MultiDbChange {

	/**
	 * Immutable, as List.of rejects changes and null elements; each class listed here has four
	 * matching fields below, named by its prefix.
	 */
	public static final List<Class<?>> CLASSES = List.of(CredHolder.class, Cred.class);

	/**
	 * Every list and flag starts null, so an unset field is told apart from an empty list.
	 */
	private List<CredHolder> credHolderInsert;
	private List<CredHolder> credHolderUpdate;
	private List<CredHolder> credHolderDelete;
	/**
	 * Boxed, so besides true or false it may be null when not given.
	 */
	private Boolean credHolderDeleteAll;
	private List<Cred> credInsert;
	private List<Cred> credUpdate;
	private List<Cred> credDelete;
	private Boolean credDeleteAll;

	public List<CredHolder> getCredHolderInsert() { return credHolderInsert; }
	public void setCredHolderInsert(List<CredHolder> credHolderInsert) { this.credHolderInsert = credHolderInsert; }

	public List<CredHolder> getCredHolderUpdate() { return credHolderUpdate; }
	public void setCredHolderUpdate(List<CredHolder> credHolderUpdate) { this.credHolderUpdate = credHolderUpdate; }

	public List<CredHolder> getCredHolderDelete() { return credHolderDelete; }
	public void setCredHolderDelete(List<CredHolder> credHolderDelete) { this.credHolderDelete = credHolderDelete; }

	public Boolean getCredHolderDeleteAll() { return credHolderDeleteAll; }
	public void setCredHolderDeleteAll(Boolean credHolderDeleteAll) { this.credHolderDeleteAll = credHolderDeleteAll; }

	public List<Cred> getCredInsert() { return credInsert; }
	public void setCredInsert(List<Cred> credInsert) { this.credInsert = credInsert; }

	public List<Cred> getCredUpdate() { return credUpdate; }
	public void setCredUpdate(List<Cred> credUpdate) { this.credUpdate = credUpdate; }

	public List<Cred> getCredDelete() { return credDelete; }
	public void setCredDelete(List<Cred> credDelete) { this.credDelete = credDelete; }

	public Boolean getCredDeleteAll() { return credDeleteAll; }
	public void setCredDeleteAll(Boolean credDeleteAll) { this.credDeleteAll = credDeleteAll; }
}
