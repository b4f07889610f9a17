package z9.om.evt;

/**
 * How serious an Evt is.
 */
public enum EvtSeverity {
	INFO,
	WARNING,
	CRITICAL
}
