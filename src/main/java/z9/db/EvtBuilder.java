package z9.db;

import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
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

	public Evt getEvt() {
		return evt;
	}
}
