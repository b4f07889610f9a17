package z9.om.custom;

/**
 * Kind of object that carries custom data.
 */
public enum CustomizableType {
	CRED_HOLDER
}
