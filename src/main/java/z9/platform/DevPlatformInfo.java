/*
 * Describes one device platform and is filled once through a package-private constructor; the
 * static add puts into and returns the same map, so template entries can be chained. Device types
 * and template factories are copied at construction, while event codes are only wrapped. Getters
 * hand out read-only sets, except through getDevActionCapabilities, whose set stays changeable.
 * Factories are created from stored classes on demand.
 */
package z9.platform;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.types.DoorModeType;
import z9.om.evt.EvtCode;

/**
 * What a device platform offers: its device types, actions, event codes and the templates that
 * create its devices. Built by DevPlatformInfoBuilder.
 */
public final class DevPlatformInfo {
	/**
	 * Values for features a platform lacks: the sets are empty and unmodifiable, the other two are
	 * null.
	 */
	public static final Set<DoorModeType> NO_DOOR_MODE_TYPES = Collections.emptySet();
	// No platform here has command cred policy templates or video capabilities; their types come with one that does.
	public static final Set<?> NO_COMMAND_CRED_POLICY_TEMPLATE_TYPES = Collections.emptySet();
	public static final Object NO_VIDEO_CAPABILITIES = null;
	public static final SoftwareUpdateFileValidatorFactory NO_SOFTWARE_UPDATE_FILE_VALIDATOR_FACTORY = null;

	private final DevPlatform devPlatform;
	private final Set<DevType> devTypes = EnumSet.noneOf(DevType.class);
	private final DevActionCapabilities devActionCapabilities;
	private final Set<EvtCode> evtCodes;
	private final Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> devCreationTemplateDataFactories;

	DevPlatformInfo(DevPlatform devPlatform, DevType[] devTypes, DevActionCapabilities devActionCapabilities, Set<EvtCode> evtCodes,
			Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> devCreationTemplateDataFactories) {
		this.devPlatform = devPlatform;
		// Copied into an EnumSet, so duplicates collapse and later changes to the array do not
		// show.
		this.devTypes.addAll(Arrays.asList(devTypes));
		this.devActionCapabilities = devActionCapabilities;
		// A read-only view, not a copy: changes to the caller's set still show through
		// getEvtCodes.
		this.evtCodes = Collections.unmodifiableSet(evtCodes);
		// Copied, so later puts into the caller's map are not seen; the EnumMap copy needs a
		// non-empty map unless the argument is itself an EnumMap.
		this.devCreationTemplateDataFactories = Collections.unmodifiableMap(new EnumMap<>(devCreationTemplateDataFactories));
	}

	/** Puts the factory class for the template type into map and returns map. */
	public static Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> add(DevCreationTemplateType type,
			Class<? extends DevCreationTemplateDataFactory> factoryClass, Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> map) {
		// Replaces any factory already put for the same type.
		map.put(type, factoryClass);
		return map;
	}

	public DevPlatform getDevPlatform() {
		return devPlatform;
	}

	public Set<DevType> getDevTypes() {
		// A fresh read-only view of the internal set on each call.
		return Collections.unmodifiableSet(devTypes);
	}

	public DevActionCapabilities getDevActionCapabilities() {
		return devActionCapabilities;
	}

	public Set<EvtCode> getEvtCodes() {
		return evtCodes;
	}

	public Set<DevCreationTemplateType> getDevCreationTemplateTypes() {
		return devCreationTemplateDataFactories.keySet();
	}

	/** A new factory for the template type, or null when this platform has no such template. */
	@CheckForNull
	public DevCreationTemplateDataFactory createDevCreationTemplateDataFactory(@NonNull DevCreationTemplateType type) throws ReflectiveOperationException {
		final Class<? extends DevCreationTemplateDataFactory> c = devCreationTemplateDataFactories.get(type);
		// Each call builds a new instance through the class's declared no-argument constructor; a
		// class without one makes this throw NoSuchMethodException.
		return c != null ? c.getDeclaredConstructor().newInstance() : null;
	}
}
