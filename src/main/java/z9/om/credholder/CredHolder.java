/*
 * Persists a credential holder: its name fields, contact details, the privilege kinds it may hold,
 * its enabled state with reason and expiry, and the privileges bound to it. Change tracking comes
 * from ChangeTrackedEntity, and Named, Taggable and AccountLinked let generic code read the name,
 * tag and account. PrivTypes is embedded in this entity's table, while each CredHolderPrivBinding
 * is a separate row that the holder owns through cascade and orphan removal. Account and holder
 * type go out in XML as references through their adapters, while bindings are written as nested
 * elements.
 */
package z9.om.credholder;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ChangeTrackedEntity;
import z9.om.Named;
import z9.om.Taggable;
import z9.om.cred.CredHolderDisabledReason;
import z9.om.cred.priv.PrivTypes;
import z9.xml.AccountRefAdapter;
import z9.xml.CredHolderTypeRefAdapter;

/**
 * A person (or thing) holding creds.
 */
@Entity
@XmlType(name = "CredHolder", namespace = "z9security.com")
public class CredHolder extends ChangeTrackedEntity implements Named, Taggable, AccountLinked {
	/**
	 * Validated as NotNull on the getter, so a holder without a name fails Bean Validation; first
	 * and last carry no such check.
	 */
	private String name;
	private String tag;
	private Account account;
	private CredHolderType credHolderType;
	private String first;
	private String last;
	/**
	 * Stored as a flag only; nothing in this class builds name from first and last.
	 */
	private Boolean autoSetName;
	private String language;
	private String email;
	private String mobilePhone;
	/**
	 * Starts non-null so getAllowedPrivTypes works on a new holder, with both flags null.
	 */
	private PrivTypes allowedPrivTypes = new PrivTypes();
	/**
	 * New holders start enabled, while disabledReason and expires start null.
	 */
	private Boolean enabled = true;
	private CredHolderDisabledReason disabledReason;
	private Date expires;
	/**
	 * Bindings own the foreign key (mappedBy = "credHolder"), so each binding added here must also
	 * have setCredHolder pointing back. Otherwise its row is saved with no holder. Removing a
	 * binding from the list deletes its row, and persisting or removing the holder does the same
	 * to every binding.
	 */
	private List<CredHolderPrivBinding> privBindings = new ArrayList<>();

	@NotNull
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

	@ManyToOne
	@XmlJavaTypeAdapter(CredHolderTypeRefAdapter.class)
	public CredHolderType getCredHolderType() { return credHolderType; }
	public void setCredHolderType(CredHolderType credHolderType) { this.credHolderType = credHolderType; }

	@XmlAttribute
	public String getFirst() { return first; }
	public void setFirst(String first) { this.first = first; }

	@XmlAttribute
	public String getLast() { return last; }
	public void setLast(String last) { this.last = last; }

	@XmlAttribute
	public Boolean getAutoSetName() { return autoSetName; }
	public void setAutoSetName(Boolean autoSetName) { this.autoSetName = autoSetName; }

	@XmlAttribute
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }

	/** Where mail to the holder goes (e.g. a shared cred). */
	@XmlAttribute
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }

	/** Where SMS to the holder go (e.g. a shared cred). */
	@XmlAttribute
	public String getMobilePhone() { return mobilePhone; }
	public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }

	@Embedded
	@XmlElement
	public PrivTypes getAllowedPrivTypes() { return allowedPrivTypes; }
	public void setAllowedPrivTypes(PrivTypes allowedPrivTypes) { this.allowedPrivTypes = allowedPrivTypes; }

	@XmlAttribute
	public Boolean getEnabled() { return enabled; }
	public void setEnabled(Boolean enabled) { this.enabled = enabled; }

	/**
	 * Stored by constant name, so reordering CredHolderDisabledReason is harmless but renaming a
	 * constant orphans stored values.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public CredHolderDisabledReason getDisabledReason() { return disabledReason; }
	public void setDisabledReason(CredHolderDisabledReason disabledReason) { this.disabledReason = disabledReason; }

	/**
	 * Only stored; nothing here disables the holder when this date passes.
	 */
	@XmlAttribute
	public Date getExpires() { return expires; }
	public void setExpires(Date expires) { this.expires = expires; }

	@OneToMany(mappedBy = "credHolder", cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public List<CredHolderPrivBinding> getPrivBindings() { return privBindings; }
	public void setPrivBindings(List<CredHolderPrivBinding> privBindings) { this.privBindings = privBindings; }
}
