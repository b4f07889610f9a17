/*
 * Wires NodeRef's constructor and Node's empty constructor into BaseRefAdapter.
 */
package z9.xml;

import z9.om.Node;

/**
 * Marshals a Node as its NodeRef.
 */
public class NodeRefAdapter extends BaseRefAdapter<NodeRef, Node> {
	public NodeRefAdapter() {
		super(NodeRef::new, Node::new);
	}
}
