/*
 * Carries one device action as an XML message: the action type is written as an attribute, and the
 * target device and the action's parameters as child elements. The no-argument constructor and the
 * setters serve unmarshalling. The three-argument constructor fills every field at once and checks
 * nothing, so null arguments stay null.
 */
package z9.om.mq;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Embedded;

import z9.om.dev.actions.DevActionParams;
import z9.om.dev.actions.DevActionType;
import z9.om.evt.EvtDevRef;

/**
 * A device action, sent to the task that drives the device.
 */
@XmlRootElement(name = "DevActionMqMsg", namespace = "z9security.com")
@XmlType(name = "DevActionMqMsg", namespace = "z9security.com")
public class DevActionMqMsg {
	private DevActionType devActionType;
	private EvtDevRef dev;
	private DevActionParams args;

	public DevActionMqMsg() {
	}

	public DevActionMqMsg(DevActionType devActionType, EvtDevRef dev, DevActionParams args) {
		this.devActionType = devActionType;
		this.dev = dev;
		this.args = args;
	}

	@XmlAttribute
	public DevActionType getDevActionType() { return devActionType; }
	public void setDevActionType(DevActionType devActionType) { this.devActionType = devActionType; }

	@XmlElement
	public EvtDevRef getDev() { return dev; }
	public void setDev(EvtDevRef dev) { this.dev = dev; }

	/**
	 * Written as a child element, so it can hold structured parameters rather than a single
	 * attribute value.
	 */
	@XmlElement
	@Embedded
	public DevActionParams getArgs() { return args; }
	public void setArgs(DevActionParams args) { this.args = args; }
}
