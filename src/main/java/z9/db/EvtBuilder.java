/*
 * A fluent builder that fills one Evt with reference objects copied from devices, creds and
 * holders. Each method returns this, and getEvt returns the same instance, so later calls change
 * an evt already handed out. The order of calls matters for the account: dev sets the account ref
 * whenever the device has one, while cred fills it only when it is still empty. Calling dev after
 * cred therefore overwrites the cred's account.
 */
package z9.db;

import z9.meta.ObjectModel;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.types.ControlledArea;
import z9.om.dev.types.Controller;
import z9.om.evt.Evt;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtControlledAreaRef;
import z9.om.evt.EvtControllerRef;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtNodeRef;

/**
 * Builds an Evt, filling its references from the objects it is about.
 */
public class EvtBuilder {

	private final Evt evt = new Evt();

	/**
	 * An evt whose code is set later.
	 */
	public EvtBuilder() {
	}

	public EvtBuilder(EvtCode evtCode) {
		evt.setEvtCode(evtCode);
	}

	/**
	 * The dev, and what it is in: the nearest controlled area and controller among the dev and
	 * its physical parents, its node and its account.
	 */
	public EvtBuilder dev(Dev dev) {
		evt.setEvtDevRef(new EvtDevRef(dev));
		// Walks from the dev up through its physical parents; the dev itself counts. The first
		// ControlledArea and the first Controller found win. Example: if the parent and the
		// grandparent are both Controllers, only the parent is kept.
		for (Dev d = dev; d != null; d = d.getPhysicalParent()) {
			// The instanceof tests run on the de-proxied object, because a lazy proxy need not be
			// an instance of the entity's subclass.
			final Object o = ObjectModel.deProxy(d);
			if ((o instanceof ControlledArea) && (evt.getEvtControlledAreaRef() == null)) {
				final EvtControlledAreaRef ref = new EvtControlledAreaRef();
				ref.setUnid(d.getUnid());
				ref.setName(d.getName());
				evt.setEvtControlledAreaRef(ref);
			}
			if ((o instanceof Controller) && (evt.getEvtControllerRef() == null)) {
				final EvtControllerRef ref = new EvtControllerRef();
				ref.setUnid(d.getUnid());
				ref.setName(d.getName());
				evt.setEvtControllerRef(ref);
			}
		}
		// Node and account come from the dev itself, not its parents; when either is null, that
		// ref stays unset.
		if (dev.getNode() != null) {
			final EvtNodeRef ref = new EvtNodeRef();
			ref.setUnid(dev.getNode().getUnid());
			ref.setName(dev.getNode().getName());
			evt.setEvtNodeRef(ref);
		}
		if (dev.getAccount() != null) {
			evt.setEvtAccountRef(new EvtAccountRef(dev.getAccount()));
		}
		return this;
	}

	/**
	 * Replaces only the dev ref, leaving any area, controller, node and account refs as they were.
	 */
	public EvtBuilder evtDevRef(EvtDevRef evtDevRef) {
		evt.setEvtDevRef(evtDevRef);
		return this;
	}

	public EvtBuilder data(String data) {
		evt.setData(data);
		return this;
	}

	/**
	 * The cred, and its account when the evt has none yet.
	 */
	public EvtBuilder cred(Cred cred) {
		final EvtCredRef ref = new EvtCredRef();
		ref.setUnid(cred.getUnid());
		ref.setName(cred.getName());
		ref.setUsername(cred.getUsername());
		evt.setEvtCredRef(ref);
		if ((evt.getEvtAccountRef() == null) && (cred.getAccount() != null)) {
			evt.setEvtAccountRef(new EvtAccountRef(cred.getAccount()));
		}
		return this;
	}

	public EvtBuilder credHolder(CredHolder credHolder) {
		final EvtCredHolderRef ref = new EvtCredHolderRef();
		ref.setUnid(credHolder.getUnid());
		ref.setName(credHolder.getName());
		evt.setEvtCredHolderRef(ref);
		return this;
	}

	/**
	 * The cred, and its holder when it has one.
	 */
	public EvtBuilder credAndCredHolder(Cred cred) {
		cred(cred);
		if (cred.getCredHolder() != null) {
			credHolder(cred.getCredHolder());
		}
		return this;
	}

	public Evt getEvt() {
		return evt;
	}
}
