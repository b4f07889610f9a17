/*
 * Copies an Account's identity fields through BaseRef; JAXB uses the empty constructor when it
 * reads.
 */
package z9.xml;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlType;

import z9.om.Account;

/**
 * Reference to an Account.
 */
@XmlType(name = "AccountRef", namespace = "z9security.com")
public class AccountRef extends BaseRef {
	public AccountRef() {
	}

	public AccountRef(@NonNull Account o) {
		super(o);
	}
}
