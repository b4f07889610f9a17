package z9.om.dev.types;

/**
 * What a door's privacy button does.
 */
public enum PrivacyButtonFunction {
	PRIVACY
}
