package z9.om.policy;

/**
 * How a list of conditions is combined.
 */
public enum CompoundPolicyConditionOperator {
	AND,
	OR
}
