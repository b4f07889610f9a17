/*
 * Holds the platforms and the boolean quantifiables that an account licence grants, each as an
 * EnumSet.
 */
package z9.webapp.auth;

import java.util.EnumSet;
import java.util.Set;

import z9.license.Quantifiable;
import z9.om.dev.DevPlatform;

/**
 * An account licence's grants, as a web session keeps them.
 */
public class SerializableAccountLicense {
	/**
	 * EnumSets start empty and keep their members in enum order.
	 */
	private final Set<DevPlatform> licensedDevPlatforms = EnumSet.noneOf(DevPlatform.class);
	private final Set<Quantifiable> licensedBooleanQuantifiables = EnumSet.noneOf(Quantifiable.class);

	/**
	 * Returns the live set rather than a copy, so callers fill the grants by adding to it.
	 */
	public Set<DevPlatform> getLicensedDevPlatforms() { return licensedDevPlatforms; }

	public Set<Quantifiable> getLicensedBooleanQuantifiables() { return licensedBooleanQuantifiables; }
}
