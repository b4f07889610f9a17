/*
 * Collects the given action types into an EnumSet, dropping duplicates; the getter returns that
 * set itself, so changes made through it alter this object.
 */
package z9.platform;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import z9.om.dev.actions.DevActionType;

/**
 * The device actions a platform offers.
 */
public final class DevActionCapabilities {
	private final Set<DevActionType> devActionTypes = EnumSet.noneOf(DevActionType.class);

	public DevActionCapabilities(DevActionType[] devActionTypes) {
		this.devActionTypes.addAll(Arrays.asList(devActionTypes));
	}

	public Set<DevActionType> getDevActionTypes() {
		return devActionTypes;
	}
}
