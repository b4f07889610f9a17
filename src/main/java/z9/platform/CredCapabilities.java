package z9.platform;

/**
 * The credential features a platform offers beyond the common ones: none so far.
 */
public final class CredCapabilities {
}
