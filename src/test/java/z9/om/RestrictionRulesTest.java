/*
 * Checks the isEmpty and isNone rules of restriction objects in memory, with no database:
 * emptiness through nested compounds, which restrictions count invert, null sets, emptyIsNone, and
 * a device restriction built from unids alone.
 */
package z9.om;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

import z9.om.dev.SpecificDevRestriction;
import z9.om.dev.state.BypassState;
import z9.om.dev.state.BypassStateRestriction;
import z9.om.dev.state.CompoundDevStateRestriction;
import z9.om.dev.state.DevAspectStateRestriction;
import z9.om.evt.EvtSubCodeRestriction;

class RestrictionRulesTest {

	@Test
	void emptinessRules() {
		// A compound restriction is empty only if everything below it, at any depth, is.
		final CompoundDevStateRestriction root = new CompoundDevStateRestriction();
		final DevAspectStateRestriction aspect = new DevAspectStateRestriction();
		final CompoundDevStateRestriction child = new CompoundDevStateRestriction(aspect);
		root.getCompoundDevStateRestrictions().add(child);
		// Invert on the root alone leaves it empty. Only the bypass states set on the aspect two
		// levels down make it non-empty.
		root.setInvert(true);
		assertTrue(root.isEmpty());
		aspect.getBypassStateRestriction().setBypassStates(Set.of(BypassState.BYPASSED));
		assertFalse(root.isEmpty());

		// State restrictions ignore invert; account and device restrictions do not.
		final BypassStateRestriction bypass = new BypassStateRestriction();
		bypass.setInvert(true);
		assertTrue(bypass.isEmpty());
		final AccountRestriction accounts = new AccountRestriction();
		assertTrue(accounts.isEmpty());
		accounts.setInvert(true);
		assertFalse(accounts.isEmpty());
		// An empty device set makes the restriction non-empty when the constructor's flag is true.
		assertFalse(new SpecificDevRestriction(new java.util.HashSet<>(), true).isEmpty());

		// A null set is empty.
		final LocRestriction locs = new LocRestriction();
		locs.setLocs(null);
		assertTrue(locs.isEmpty());

		// An empty set with emptyIsNone is "none", not empty.
		final EvtSubCodeRestriction subCodes = new EvtSubCodeRestriction();
		assertTrue(subCodes.isEmpty() && !subCodes.isNone());
		subCodes.setEmptyIsNone(true);
		assertTrue(subCodes.isNone() && !subCodes.isEmpty());

		// Devices named by unid only.
		final SpecificDevRestriction byUnid = SpecificDevRestriction.forDevUnids(Set.of(3, 4));
		assertEquals(Set.of(3, 4), byUnid.getDevs().stream().map(d -> d.getUnid()).collect(java.util.stream.Collectors.toSet()));
	}
}
