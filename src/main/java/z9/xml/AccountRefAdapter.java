/*
 * Wires AccountRef's constructor and Account's empty constructor into BaseRefAdapter.
 */
package z9.xml;

import z9.om.Account;

/**
 * Marshals an Account as its AccountRef.
 */
public class AccountRefAdapter extends BaseRefAdapter<AccountRef, Account> {
	public AccountRefAdapter() {
		super(AccountRef::new, Account::new);
	}
}
