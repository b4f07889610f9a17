/*
 * Works out once, at class initialization, which device platforms have info, then answers lookups
 * from that fixed result. load turns each DevPlatform constant into a holder class name, creates
 * whatever holder exists and stores its info in an EnumMap. devPlatforms then adds CORE to those
 * keys to form the set of available platforms. Neither collection changes after initialization.
 */
package z9.platform;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

import z9.obfuscation.Obfuscate;
import z9.om.dev.DevPlatform;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * The device platforms of this program. CORE, the daemon's own, is always one; each other platform is
 * one when its DevPlatformInfoHolder is found by name (see DevPlatformInfoHolder).
 */
@Obfuscate
public final class DevPlatformMgr {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(DevPlatformMgr.class, "z9.platform", "DevPlatformMgr");

	/**
	 * Must stay declared before DEV_PLATFORMS, because devPlatforms reads this map during static
	 * initialization. The logger must be declared above both, since load may log.
	 */
	private static final Map<DevPlatform, DevPlatformInfo> DEV_PLATFORM_INFOS = load();
	private static final Set<DevPlatform> DEV_PLATFORMS = devPlatforms();

	private DevPlatformMgr() {
	}

	private static Map<DevPlatform, DevPlatformInfo> load() {
		final Map<DevPlatform, DevPlatformInfo> result = new EnumMap<>(DevPlatform.class);
		for (DevPlatform p : DevPlatform.values()) {
			// Each underscore-separated word keeps its first character and has the rest
			// lowercased, and the words are joined with no separator. For example, CORE becomes
			// z9.platform.CoreDevPlatformInfoHolder.
			final StringBuilder name = new StringBuilder(DevPlatformMgr.class.getPackageName()).append('.');
			for (String word : p.name().split("_")) {
				name.append(word.charAt(0)).append(word.substring(1).toLowerCase());
			}
			try {
				final Class<?> c = Class.forName(name.append("DevPlatformInfoHolder").toString());
				// The holder needs an accessible no-argument constructor. A class of that name
				// that is not a DevPlatformInfoHolder throws ClassCastException, which is not
				// caught here and so fails the initialization of this class.
				result.put(p, ((DevPlatformInfoHolder) c.getDeclaredConstructor().newInstance()).getInstance());
			} catch (ClassNotFoundException e) {
				// no info for this platform
			} catch (ReflectiveOperationException e) {
				// Any other reflective failure, such as a constructor that throws or cannot be
				// accessed, is logged. The platform is then left out, as if it had no holder.
				logger.error("Cannot load " + name + ": " + e, e);
			}
		}
		return result;
	}

	private static Set<DevPlatform> devPlatforms() {
		// CORE is in the set even when no holder was found for it. So verifyDevPlatformsContains
		// accepts CORE, while getDevPlatformInfo may still return null for it.
		final Set<DevPlatform> result = EnumSet.of(DevPlatform.CORE);
		result.addAll(DEV_PLATFORM_INFOS.keySet());
		return Collections.unmodifiableSet(result);
	}

	/** The platform's info, or null when it has none. */
	@CheckForNull
	public static DevPlatformInfo getDevPlatformInfo(@NonNull DevPlatform devPlatform) {
		return DEV_PLATFORM_INFOS.get(devPlatform);
	}

	/** Throws IllegalStateException when devPlatform is not one of this program's platforms. */
	public static void verifyDevPlatformsContains(@NonNull DevPlatform devPlatform) {
		if (!DEV_PLATFORMS.contains(devPlatform)) {
			throw new IllegalStateException("Dev platform " + devPlatform + " is not available; available: " + DEV_PLATFORMS);
		}
	}
}
