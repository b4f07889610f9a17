/*
 * Reports one controller's managed and online flags, keyed by the controller's unid, as three XML
 * attributes.
 */
package z9.om.mq;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Whether a controller is managed by this task and online.
 */
@XmlRootElement(name = "ManagedControllerState", namespace = "z9security.com")
@XmlType(name = "ManagedControllerState", namespace = "z9security.com")
public class ManagedControllerState {
	/**
	 * No constructor is declared, so instances start with all three values null and are filled
	 * through the setters.
	 */
	private Integer controllerUnid;
	/**
	 * These are Boolean objects, not primitives, so null (unset, with the attribute left out)
	 * stays distinct from false.
	 */
	private Boolean managed;
	private Boolean online;

	@XmlAttribute
	public Integer getControllerUnid() { return controllerUnid; }
	public void setControllerUnid(Integer controllerUnid) { this.controllerUnid = controllerUnid; }

	@XmlAttribute
	public Boolean getManaged() { return managed; }
	public void setManaged(Boolean managed) { this.managed = managed; }

	@XmlAttribute
	public Boolean getOnline() { return online; }
	public void setOnline(Boolean online) { this.online = online; }
}
