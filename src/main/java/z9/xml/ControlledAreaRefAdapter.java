/*
 * Wires ControlledAreaRef's constructor and ControlledArea's empty constructor into BaseRefAdapter
 * for both directions.
 */
package z9.xml;

import z9.om.dev.types.ControlledArea;

/**
 * Marshals a ControlledArea as its ControlledAreaRef.
 */
public class ControlledAreaRefAdapter extends BaseRefAdapter<ControlledAreaRef, ControlledArea> {
	public ControlledAreaRefAdapter() {
		super(ControlledAreaRef::new, ControlledArea::new);
	}
}
