/*
 * Entity linking one Dev to an embedded DevState and a string tag. The device is written to XML
 * through DevRefAdapter, the tag as an attribute, and the state as a nested element whose aspects
 * are attributes. devState starts as an empty DevState, so getDevState does not return null unless
 * a setter stores null.
 */
package z9.om.dev.state;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.BaseEntity;
import z9.om.dev.Dev;
import z9.xml.DevRefAdapter;

/**
 * The current state of a device; its tag changes with every change of state.
 */
@Entity
@XmlType(name = "DevStateRecord", namespace = "z9security.com")
public class DevStateRecord extends BaseEntity {
	private Dev dev;
	private String tag;
	private DevState devState = new DevState();

	@ManyToOne
	@XmlJavaTypeAdapter(DevRefAdapter.class)
	public Dev getDev() { return dev; }
	public void setDev(Dev dev) { this.dev = dev; }

	@XmlAttribute
	public String getTag() { return tag; }
	/**
	 * Only changes through this setter; setDevState leaves the tag untouched.
	 */
	public void setTag(String tag) { this.tag = tag; }

	@Embedded
	@XmlElement
	public DevState getDevState() { return devState; }
	public void setDevState(DevState devState) { this.devState = devState; }
}
