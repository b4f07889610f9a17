/*
 * Persists a credential as a JPA entity tied to an account, a template and a holder, with card and
 * PIN data, allowed privilege types, an optional username with a hashed password, and owned
 * privilege bindings. hashPassword turns a plain password into the stored string, which
 * checkPassword later splits and recomputes. setPassword stores whatever it is given, so only a
 * hashPassword result lets checkPassword succeed.
 */
package z9.om.cred;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import z9.meta.annotations.SerializationTransient;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ChangeTrackedEntity;
import z9.om.Named;
import z9.om.Taggable;
import z9.om.cred.priv.CredPrivBinding;
import z9.om.cred.priv.PrivTypes;
import z9.om.credholder.CredHolder;
import z9.xml.AccountRefAdapter;
import z9.xml.CredHolderRefAdapter;
import z9.xml.CredTemplateRefAdapter;

/**
 * A credential: card/PIN, or username and password of an app user.
 */
@Entity
@XmlType(name = "Cred", namespace = "z9security.com")
public class Cred extends ChangeTrackedEntity implements Named, Taggable, AccountLinked {
	private String name;
	private String tag;
	private Account account;
	private CredTemplate credTemplate;
	private CredHolder credHolder;
	/**
	 * Starts true, so a new Cred is enabled unless disabled explicitly.
	 */
	private Boolean enabled = true;
	private CredDisabledReason disabledReason;
	private Date expires;
	private CredLifecycle lifecycle;
	private String idNum;
	/**
	 * Embedded objects start non-null, so callers can set their fields without creating them
	 * first.
	 */
	private CardPin cardPin = new CardPin();
	private PrivTypes allowedPrivTypes = new PrivTypes();
	private String username;
	private String password;
	private List<CredPrivBinding> privBindings = new ArrayList<>();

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

	/**
	 * Marshalled through AccountRefAdapter instead of as a nested Account.
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(AccountRefAdapter.class)
	@Override
	public Account getAccount() { return account; }
	@Override
	public void setAccount(Account account) { this.account = account; }

	@ManyToOne
	@XmlJavaTypeAdapter(CredTemplateRefAdapter.class)
	public CredTemplate getCredTemplate() { return credTemplate; }
	public void setCredTemplate(CredTemplate credTemplate) { this.credTemplate = credTemplate; }

	@ManyToOne
	@XmlJavaTypeAdapter(CredHolderRefAdapter.class)
	public CredHolder getCredHolder() { return credHolder; }
	public void setCredHolder(CredHolder credHolder) { this.credHolder = credHolder; }

	@XmlAttribute
	public Boolean getEnabled() { return enabled; }
	public void setEnabled(Boolean enabled) { this.enabled = enabled; }

	/**
	 * Stored by constant name, so renaming a constant breaks stored rows while reordering
	 * constants does not.
	 */
	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public CredDisabledReason getDisabledReason() { return disabledReason; }
	public void setDisabledReason(CredDisabledReason disabledReason) { this.disabledReason = disabledReason; }

	@XmlAttribute
	public Date getExpires() { return expires; }
	public void setExpires(Date expires) { this.expires = expires; }

	@Enumerated(EnumType.STRING)
	@XmlAttribute
	public CredLifecycle getLifecycle() { return lifecycle; }
	public void setLifecycle(CredLifecycle lifecycle) { this.lifecycle = lifecycle; }

	@XmlAttribute
	public String getIdNum() { return idNum; }
	public void setIdNum(String idNum) { this.idNum = idNum; }

	@Embedded
	@XmlElement
	public CardPin getCardPin() { return cardPin; }
	public void setCardPin(CardPin cardPin) { this.cardPin = cardPin; }

	@Embedded
	@XmlElement
	public PrivTypes getAllowedPrivTypes() { return allowedPrivTypes; }
	public void setAllowedPrivTypes(PrivTypes allowedPrivTypes) { this.allowedPrivTypes = allowedPrivTypes; }

	@XmlAttribute
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }

	/**
	 * The password as hashPassword stored it.
	 */
	@XmlTransient
	@SerializationTransient
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	/**
	 * Written into every hash, so changing it later leaves old hashes checkable with their own
	 * count.
	 */
	private static final int PASSWORD_HASH_ITERATIONS = 10000;

	/**
	 * The form a password is stored in: "PBKDF2$iterations$salt$hash", PBKDF2 with HMAC-SHA256
	 * over a random 16-byte salt, salt and hash in Base64.
	 */
	public static String hashPassword(String password) {
		// A fresh random salt each call, so hashing the same password twice gives different
		// strings that both pass checkPassword.
		final byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		// Standard Base64 never uses '$', so splitting on it recovers four parts: e.g.
		// "PBKDF2$10000$", 24 characters of salt, "$", then 44 characters of the 32-byte hash.
		return "PBKDF2$" + PASSWORD_HASH_ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
				+ Base64.getEncoder().encodeToString(pbkdf2(password, salt, PASSWORD_HASH_ITERATIONS));
	}

	/**
	 * Whether the password matches the stored one; false where none is stored.
	 */
	public boolean checkPassword(String password) {
		// A null stored or given password yields an empty array, which the check below turns into
		// false rather than a NullPointerException.
		final String[] parts = (this.password == null || password == null) ? new String[0] : this.password.split("\\$");
		// Rejects anything not in the four-part PBKDF2 form, e.g. a value with no '$' splits into
		// a single part.
		if ((parts.length != 4) || !"PBKDF2".equals(parts[0])) {
			return false;
		}
		// Malformed Base64 or a non-numeric iteration count throws here instead of returning
		// false.
		final byte[] expected = Base64.getDecoder().decode(parts[3]);
		// MessageDigest.isEqual compares all bytes regardless of where the first difference is,
		// and gives false when the lengths differ.
		return MessageDigest.isEqual(expected, pbkdf2(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1])));
	}

	private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
		try {
			// 256 is the derived key length in bits, giving the 32-byte hash that hashPassword
			// stores.
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
		} catch (GeneralSecurityException e) {
			// Reached only if the platform lacks PBKDF2WithHmacSHA256 or rejects the spec; wrapped
			// unchecked so callers need not declare it.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * mappedBy makes each CredPrivBinding's cred field own the link; cascade ALL saves and deletes
	 * bindings with this Cred, and orphanRemoval deletes a binding once it leaves this list.
	 */
	@OneToMany(mappedBy = "cred", cascade = CascadeType.ALL, orphanRemoval = true)
	@XmlElement
	public List<CredPrivBinding> getPrivBindings() { return privBindings; }
	public void setPrivBindings(List<CredPrivBinding> privBindings) { this.privBindings = privBindings; }
}
