/*
 * Embeddable restriction naming a set of accounts, with flags that invert the match and extend it
 * to child accounts. The copy constructor and the single-account constructor each build a fresh
 * HashSet, so they never share a set with their input, while setAccounts stores whatever set it is
 * given. isEmpty treats the restriction as absent only when no accounts are listed and invert is
 * not true.
 */
package z9.om;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Embeddable;
import javax.persistence.ManyToMany;
import javax.persistence.Transient;

import z9.meta.annotations.ApiDocumentation;
import z9.meta.annotations.SerializationConditional;
import z9.meta.annotations.SerializationTransient;
import z9.util.NullSafe;
import z9.xml.AccountRefAdapter;

/**
 * Account-based restriction.
 */
@SerializationConditional(exclude="NO_DATA_UNUSED")
@Embeddable
@XmlType(
    name = "AccountRestriction", namespace = "z9security.com",
    propOrder = {"accounts", "invert", "includeChildren"}
)
public class AccountRestriction
{

  // Account links are held in a join table through @ManyToMany on the getter.
  private Set<Account>      accounts;
  
  // Nullable; isEmpty treats null the same as false.
  private Boolean           invert;
  private Boolean           includeChildren;

  public AccountRestriction()
  {
    this.accounts = new HashSet<>();
  }


  /**
   * Copy constructor.
   * @param src the original
   */
  public AccountRestriction(@NonNull final AccountRestriction src)
  {
    // A new set, so later changes to either restriction's account set do not affect the other,
    // though the Account objects themselves are shared. src.getAccounts() must be non-null or
    // addAll throws.
    this.accounts = new HashSet<>();
    this.accounts.addAll(src.getAccounts());
    this.invert = src.getInvert();
    this.includeChildren = src.getIncludeChildren();
  }

  /**
   * Constructor.
   * @param account the account to which access is to be allowed
   * @param includeChildren if true, include children of account
   */
  public AccountRestriction(@NonNull Account account, @CheckForNull Boolean includeChildren)
  {
    this.accounts = new HashSet<>();
    this.accounts.add(account);
    // Starts non-inverted; includeChildren may stay null.
    this.invert = false;
    this.includeChildren = includeChildren;
  }
  
  
  @ManyToMany
  @XmlJavaTypeAdapter(AccountRefAdapter.class)
  public Set<Account> getAccounts()
  {
    return accounts;
  }


  public void setAccounts(Set<Account> accounts)
  {
    this.accounts = accounts;
  }


  @ApiDocumentation("If true, invert the restriction.")
  @XmlAttribute
  public Boolean getInvert()
  {
    return invert;
  }


  public void setInvert(Boolean invert)
  {
    this.invert = invert;
  }


  @XmlAttribute
  public Boolean getIncludeChildren()
  {
    return includeChildren;
  }


  public void setIncludeChildren(Boolean includeChildren)
  {
    this.includeChildren = includeChildren;
  }

  @Transient
  @XmlTransient
  @SerializationTransient
  public boolean isEmpty()
  {
    // An inverted restriction with no accounts still counts as non-empty. With an empty set,
    // invert=true gives false, and invert=null or false gives true. Any listed account gives
    // false.
    return (accounts == null || accounts.isEmpty()) && !NullSafe.equals(invert, true);
  }
}

// end of class AccountRestriction
