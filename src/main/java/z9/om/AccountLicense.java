/*
 * Persistent, cached, XML-bound entity that records what one account is licensed for: bundles,
 * counted quantities keyed by Quantifiable, boolean Quantifiables, development platforms and a
 * trial expiry date. It is a plain bean whose mapping is read from annotations on its getters. The
 * ID and version values come from the persistence layer through @GeneratedValue and @Version. JAXB
 * writes the properties in the propOrder listed on the type.
 */
package z9.om;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.sql.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Version;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import z9.license.Bundle;
import z9.license.Quantifiable;
import z9.meta.annotations.ApiDocumentation;
import z9.meta.annotations.SerializationConditional;
import z9.om.dev.DevPlatform;
import z9.validation.SafeHtml;
import z9.xml.AccountRefAdapter;
import z9.xml.DateAdapter;

/**
 * A sub-license for a specific account.
 */
@ApiDocumentation("A sub-license for a specific account.")
@SerializationConditional(exclude="NO_DATA_UNUSED")
@Entity
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@XmlRootElement(name="AccountLicense", namespace="z9security.com")
@XmlType(
  name="AccountLicense", namespace="z9security.com",
  propOrder = {
      "unid", "version", "comments",
      "account",
      "bundles", "licensedQuantities", "licensedBooleanQuantifiables",
      "licensedDevPlatforms",
      "trialExpirationDate"
  }
)
public class AccountLicense implements Versioned, IntUnique, Commented, AccountLinked
{
  // Generated primary key; null until the entity is first persisted.
  private Integer                       unid;
  // Optimistic-lock counter maintained through @Version; an update made with a stale value is
  // rejected by the persistence provider.
  private Integer                       version;
  private String                        comments;
  private Account                       account;

  private Set<Bundle>                   bundles;
  private Map<Quantifiable, Integer>    licensedQuantities;
  private Set<Quantifiable>             licensedBooleanQuantifiables;
  private Set<DevPlatform>              licensedDevPlatforms;
  private Date                          trialExpirationDate;

  // The collections start empty rather than null, so callers can add to them at once;
  // trialExpirationDate and the scalar fields start null.
  public AccountLicense()
  {
    this.bundles = new HashSet<>();
    this.licensedQuantities = new HashMap<>();
    this.licensedBooleanQuantifiables = new HashSet<>();
    this.licensedDevPlatforms = new HashSet<>();
  }

  // @Id sits on the getter, so JPA uses property access and reads the mapping from getter
  // annotations throughout the class.
  @ApiDocumentation("Unique ID")
  @Override
  @Id
  @GeneratedValue(strategy=GenerationType.AUTO)
  @XmlAttribute
  public Integer getUnid()
  {
    return unid;
  }


  @Override
  public void setUnid(Integer unid)
  {
    this.unid = unid;
  }


  @ApiDocumentation("Version (for optimistic locking)")
  @Override
  @Version
  @XmlAttribute
  public Integer getVersion()
  {
    return version;
  }


  @Override
  public void setVersion(Integer val)
  {
    version = val;
  }


  // Both the column length and the validation cap comments at 500 characters, and the empty string
  // is allowed because min is 0.
  @ApiDocumentation("Comments")
  @Override
  @SafeHtml
  @XmlAttribute
  @Column(length = 500)
  @Size(min=0, max = 500)
  public String getComments()
  {
    return comments;
  }


  @Override
  public void setComments(String comments)
  {
    this.comments = comments;
  }


  // The many-to-one is lazy, so the Account may be a proxy that loads on first use and needs an
  // open session then. In XML it is written as a reference through AccountRefAdapter rather than
  // inline.
  @ApiDocumentation("the Account this AccountLicense is for")
  @Override
  @ManyToOne(fetch = FetchType.LAZY)
  @XmlJavaTypeAdapter(AccountRefAdapter.class)
  public Account getAccount()
  {
    return account;
  }


  @Override
  public void setAccount(Account account)
  {
    this.account = account;
  }


  // Stored in a separate element-collection table; the setter replaces the set instance itself
  // rather than copying into it.
  @ApiDocumentation("License Bundle elements in this AccountLicense")
  @ElementCollection
  public Set<Bundle> getBundles()
  {
    return this.bundles;
  }


  public void setBundles(Set<Bundle> bundles)
  {
    this.bundles = bundles;
  }


  // Each entry maps a Quantifiable to a licensed count; the key column is non-nullable, so an
  // entry with a null key cannot be stored.
  @ApiDocumentation("Licensed quantities (map of Quantifiable to Integer)")
  @MapKeyColumn(nullable = false)
  @ElementCollection
  public Map<Quantifiable, Integer> getLicensedQuantities()
  {
    return this.licensedQuantities;
  }


  public void setLicensedQuantities(Map<Quantifiable, Integer> licensedQuantities)
  {
    this.licensedQuantities = licensedQuantities;
  }


  // Quantifiables recorded as boolean, kept apart from the counted ones in licensedQuantities.
  @ApiDocumentation("Licensed boolean Quantifiable values")
  @ElementCollection
  public Set<Quantifiable> getLicensedBooleanQuantifiables()
  {
    return this.licensedBooleanQuantifiables;
  }


  public void setLicensedBooleanQuantifiables(Set<Quantifiable> licensedBooleanQuantifiables)
  {
    this.licensedBooleanQuantifiables = licensedBooleanQuantifiables;
  }


  @ApiDocumentation("Licensed DevPlatform values")
  @ElementCollection
  public Set<DevPlatform> getLicensedDevPlatforms()
  {
    return licensedDevPlatforms;
  }


  public void setLicensedDevPlatforms(Set<DevPlatform> licensedDevPlatforms)
  {
    this.licensedDevPlatforms = licensedDevPlatforms;
  }


  // A java.sql.Date written as an XML attribute and converted to and from text by DateAdapter; it
  // stays null when no trial date is set.
  @ApiDocumentation("Trial expiration date")
  @XmlAttribute
  @XmlJavaTypeAdapter(value = DateAdapter.class)
  public Date getTrialExpirationDate()
  {
    return trialExpirationDate;
  }


  public void setTrialExpirationDate(Date trialExpirationDate)
  {
    this.trialExpirationDate = trialExpirationDate;
  }
}

// end of class AccountLicense
