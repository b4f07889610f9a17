package z9.om.api;

/**
 * Template for creating devices.
 */
public enum DevCreationTemplateType {
	IO_CONTROLLER_ASSA_APERIO,
	DOOR_ASSA_APERIO,
	IO_CONTROLLER_Z9_SPCORE_MDI_DDC2_SECONDARY
}
