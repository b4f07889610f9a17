/*
 * Reason codes for the keep-name marker; UNSPECIFIED is its default when none is given.
 */
package z9.obfuscation;

/**
 * Why a name is kept: read from outside the program, named in more than one way, looked up by
 * reflection, serialized by name, or not said.
 */
public enum NoObfuscateReason {
	EXTERNAL,
	MULTIPLE,
	REFLECTION,
	SERIALIZATION,
	UNSPECIFIED
}
