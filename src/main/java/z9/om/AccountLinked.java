/*
 * Contract for objects that expose a read-write owning Account property.
 */
package z9.om;

/**
 * An object that belongs to an account.
 */
public interface AccountLinked {
	Account getAccount();

	void setAccount(Account account);
}
