/*
 * Root of the privilege hierarchy. With SINGLE_TABLE inheritance every subclass shares one table,
 * and the discriminator column says which Java class a row loads as. For example, DoorAccessPriv
 * rows carry "DoorAccessPriv". That column holds at most 64 characters, so a subclass
 * discriminator value must fit within that. Name, tag and account are exposed through Named,
 * Taggable and AccountLinked, so generic code can handle any privilege.
 */
package z9.om.cred.priv;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.BaseEntity;
import z9.om.Named;
import z9.om.Taggable;
import z9.xml.AccountRefAdapter;

/**
 * A privilege, bound to creds and cred holders.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(length = 64)
@XmlType(name = "Priv", namespace = "z9security.com")
public class Priv extends BaseEntity implements Named, Taggable, AccountLinked {
	private String name;
	private String tag;
	/**
	 * Many privileges can share one account, and in XML the account goes out as a reference
	 * through AccountRefAdapter.
	 */
	private Account account;

	@XmlAttribute
	@Override
	public String getName() { return name; }
	@Override
	public void setName(String name) { this.name = name; }

	@XmlAttribute
	@Override
	public String getTag() { return tag; }
	@Override
	public void setTag(String tag) { this.tag = tag; }

	@ManyToOne
	@XmlJavaTypeAdapter(AccountRefAdapter.class)
	@Override
	public Account getAccount() { return account; }
	@Override
	public void setAccount(Account account) { this.account = account; }
}
