package z9.om.custom;

/**
 * Kind of custom data field.
 */
public enum CustomDataConfigElementType {
	TEXT
}
