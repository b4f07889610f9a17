package z9.db;

import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.evt.Evt;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtCredHolderRef;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;

/**
 * Builds an Evt, filling its references from the objects it is about.
 */
public class EvtBuilder {

	private final Evt evt = new Evt();

	public EvtBuilder(EvtCode evtCode) {
		evt.setEvtCode(evtCode);
	}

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

	public Evt getEvt() {
		return evt;
	}
}
