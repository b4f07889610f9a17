/*
 * Supplies one platform's DevPlatformInfo to DevPlatformMgr, which builds the holder through its
 * no-argument constructor.
 */
package z9.platform;

/**
 * Holds one platform's DevPlatformInfo. An implementation is named
 * <code>z9.platform.&lt;Platform&gt;DevPlatformInfoHolder</code> (ASSA_APERIO: AssaAperio) and is loaded by
 * DevPlatformMgr by that name.
 */
public interface DevPlatformInfoHolder {
	DevPlatformInfo getInstance();
}
