/*
 * JPA entity for a client application belonging to one account, with name, enabled flag and client
 * type serialized as XML attributes.
 */
package z9.om;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import z9.om.api.ApiClientType;
import z9.xml.AccountRefAdapter;

/**
 * A client application (e.g. a mobile app) of an account.
 */
@Entity
@XmlType(name = "AppClient", namespace = "z9security.com")
public class AppClient extends BaseEntity implements Named, AccountLinked {
	private String name;
	/**
	 * Boxed, so null is possible and distinct from false.
	 */
	private Boolean enabled;
	private ApiClientType apiClientType;
	private Account account;

	@XmlAttribute
	@Override
	public String getName() { return name; }
	@Override
	public void setName(String name) { this.name = name; }

	@XmlAttribute
	public Boolean getEnabled() { return enabled; }
	public void setEnabled(Boolean enabled) { this.enabled = enabled; }

	/**
	 * Persisted by enum constant name, so renaming a constant breaks stored rows, while reordering
	 * constants does not.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public ApiClientType getApiClientType() { return apiClientType; }
	public void setApiClientType(ApiClientType apiClientType) { this.apiClientType = apiClientType; }

	/**
	 * Plain many-to-one without cascade, so PropertyMeta treats account as a REF; in XML it goes
	 * through AccountRefAdapter.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(AccountRefAdapter.class)
	@Override
	public Account getAccount() { return account; }
	@Override
	public void setAccount(Account account) { this.account = account; }
}
