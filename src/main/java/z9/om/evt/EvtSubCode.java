package z9.om.evt;

/**
 * Detail of an EvtCode.
 */
public enum EvtSubCode {
	NONE
}
