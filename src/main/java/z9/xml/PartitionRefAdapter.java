/*
 * Wires PartitionRef's constructor and Partition's empty constructor into BaseRefAdapter, both
 * directions.
 */
package z9.xml;

import z9.om.Partition;

/**
 * Marshals a Partition as its PartitionRef.
 */
public class PartitionRefAdapter extends BaseRefAdapter<PartitionRef, Partition> {
	public PartitionRefAdapter() {
		super(PartitionRef::new, Partition::new);
	}
}
